/*
 * Small stand-in for the outside library Google Mobile Vision (com.google.android.gms.vision);
 * the only served version (19.0.0) is built on AndroidX, whose classes clash with support
 * library 28. Face detection is not rebuilt: a Frame only holds the bitmap it was built from.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {

    private final Bitmap bitmap;

    private Frame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Builds a Frame around a bitmap. */
    public static class Builder {

        private Bitmap bitmap;

        public Builder() {
        }

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            return new Frame(bitmap);
        }
    }
}
