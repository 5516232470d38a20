/*
 * Shows a single image, named by the "link" intent extra, in a zoomable PhotoView loaded through
 * Picasso. It uses the same white custom action bar and back icon as ImageBrowserActivity.
 */
package com.example.yamen.rassed;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

public class ImageViewerActivity extends AppCompatActivity {
    PhotoView img_img_viewer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.general_actionbar);
        ImageView backIcon = getSupportActionBar().getCustomView().findViewById(R.id.back_icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        Intent intent=getIntent();
        String link=intent.getStringExtra("link");

        img_img_viewer=findViewById(R.id.img_img_viewer);

        Point size = new Point();

        // The default display size in pixels is written into size.
        getWindowManager().getDefaultDisplay().getSize(size);

        // The decode target is twice the screen in each dimension, which leaves extra detail when
        // PhotoView zooms in. A 1080×1920 screen gives 2160×3840.
        int width = size.x * 2;
        int height = size.y * 2;

        // centerInside scales the image to fit within width×height while keeping its aspect ratio.
        // If the load fails, R.drawable.error is shown, and noFade shows the result without a
        // fade-in.
        Picasso.get().load(link).error(R.drawable.error).resize(width, height).centerInside().noFade().into(img_img_viewer);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
