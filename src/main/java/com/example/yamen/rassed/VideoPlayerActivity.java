/*
 * Plays one video, given as a URI string in the "link" extra, in a looping JzvdStd player whose
 * thumbnail comes from GlobalNotification.ThumbnailLink. The fullscreen button is hidden and
 * shrunk, and the player and its progress bar are forced to left-to-right layout. The lifecycle
 * methods pause, resume and release the player through Jzvd's static calls.
 */
package com.example.yamen.rassed;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import cn.jzvd.JZDataSource;
import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.example.yamen.rassed.Common.GlobalNotification;

public class VideoPlayerActivity extends AppCompatActivity {

    JzvdStd vv_video_player;
    JZDataSource jzDataSource = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.general_actionbar);

        ImageView backIcon = getSupportActionBar().getCustomView().findViewById(R.id.back_icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        String link = getIntent().getStringExtra("link");

        vv_video_player = findViewById(R.id.vv_video_player);

        Uri video = Uri.parse(link);
        jzDataSource = new JZDataSource(video);
        jzDataSource.title = "";
        jzDataSource.looping = true;
        // Playback starts from the first URL of the data source.
        jzDataSource.currentUrlIndex = 0;
        vv_video_player.setUp(jzDataSource, Jzvd.SCREEN_NORMAL);

        vv_video_player.thumbImageView.setImageURI(Uri.parse(GlobalNotification.ThumbnailLink));

        // The progress bar and player keep left-to-right order even when the app runs in a
        // right-to-left layout.
        vv_video_player.progressBar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        vv_video_player.fullscreenButton.setVisibility(View.INVISIBLE);
        // Setting the width and height to 0 as well as hiding the button makes it take no room,
        // which INVISIBLE alone does not.
        vv_video_player.fullscreenButton.getLayoutParams().width = 0;
        vv_video_player.fullscreenButton.getLayoutParams().height = 0;
        vv_video_player.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }

    // The shared player pauses while the screen is away, plays on when it returns, and is
    // released when the screen goes.
    @Override
    protected void onPause() {
        super.onPause();
        Jzvd.goOnPlayOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Jzvd.goOnPlayOnResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Jzvd.releaseAllVideos();
    }

    /**
     * Releases the player before finishing, without the default back handling.
     */
    @Override
    public void onBackPressed() {
        Jzvd.releaseAllVideos();
        finish();
    }
}
