/*
 * Small stand-in for the outside library "PhotoView" (com.github.chrisbanes.photoview), which is
 * not served on Maven Central here. PhotoView is a plain ImageView (AppCompatImageView): it shows
 * its image, without the library's pinch-zoom and pan.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
