/*
 * Stand-in for com.google.firebase.appindexing.builders.StickerPackBuilder of Firebase App Indexing (served
 * by no registry): builds a "StickerPack" entry; setHasSticker lists its stickers.
 */
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public final class StickerPackBuilder extends IndexableBuilder<StickerPackBuilder> {

    StickerPackBuilder() {
        super("StickerPack");
    }

    public StickerPackBuilder setHasSticker(StickerBuilder... stickers) {
        Indexable[] built = new Indexable[stickers.length];
        for (int i = 0; i < stickers.length; i++) {
            built[i] = stickers[i].build();
        }
        return put("hasSticker", built);
    }
}
