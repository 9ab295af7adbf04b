/*
 * Stand-in for com.google.firebase.appindexing.builders.StickerBuilder of Firebase App Indexing (served by
 * no registry): builds a "Sticker" entry; setIsPartOf names the sticker pack it belongs to.
 */
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public final class StickerBuilder extends IndexableBuilder<StickerBuilder> {

    StickerBuilder() {
        super("Sticker");
    }

    public StickerBuilder setIsPartOf(StickerPackBuilder stickerPack) {
        return put("isPartOf", new Indexable[]{stickerPack.build()});
    }
}
