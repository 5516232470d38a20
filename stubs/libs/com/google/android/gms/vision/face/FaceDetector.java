/*
 * Small stand-in for the outside library Google Mobile Vision (com.google.android.gms.vision);
 * the only served version (19.0.0) is built on AndroidX, whose classes clash with support
 * library 28. Face detection is NOT rebuilt: the Builder records its settings, detect() always
 * returns an empty SparseArray and isOperational() is false (like a device whose detector is
 * not available).
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {

    public static final int ALL_LANDMARKS = 1;
    public static final int ALL_CLASSIFICATIONS = 1;
    public static final int FAST_MODE = 0;

    private FaceDetector() {
    }

    /** Finds no faces: face detection is not part of this stand-in. */
    public SparseArray<Face> detect(Frame frame) {
        return new SparseArray<Face>();
    }

    /** Always false: there is no detector behind this stand-in. */
    public boolean isOperational() {
        return false;
    }

    /** Builds a FaceDetector; the settings are accepted and have no effect. */
    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
