/*
 * Small stand-in for the outside library Google Mobile Vision (com.google.android.gms.vision);
 * the only served version (19.0.0) is built on AndroidX, whose classes clash with support
 * library 28. Face detection is not rebuilt: Face is an empty class, as no face is ever found.
 */
package com.google.android.gms.vision.face;

public class Face {
}
