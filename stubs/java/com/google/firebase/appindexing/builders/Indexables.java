/*
 * Stand-in for com.google.firebase.appindexing.builders.Indexables of Firebase App Indexing (served by no
 * registry): the factory of the builders the stickers code uses.
 */
package com.google.firebase.appindexing.builders;

public final class Indexables {

    private Indexables() {
    }

    public static StickerBuilder stickerBuilder() {
        return new StickerBuilder();
    }

    public static StickerPackBuilder stickerPackBuilder() {
        return new StickerPackBuilder();
    }
}
