/*
 * Lets the user pick a video file stored on the device and hands its path back to the calling
 * activity. onCreate collects video paths from two folders on external storage into videos, wraps
 * each in an unchecked FlowerData, and shows them in a three-column grid through
 * BrowserVideoAdapter. That adapter receives mFlowerList, whose checked flags the OK button reads
 * to build the result.
 */
package com.example.yamen.rassed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import at.markushi.ui.CircleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoBrowserActivity extends AppCompatActivity {

    FlowerData mFlowerData;
    List<FlowerData> mFlowerList;
    RecyclerView mRecyclerView;

    /**
     * Filled only by getVideosPath; onCreate resets it before the scans so each scan appends to an
     * empty list.
     */
    ArrayList<String> videos = new ArrayList<>();
    CircleButton btn_ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_browser);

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

        btn_ok = findViewById(R.id.btn_ok);

        mRecyclerView = findViewById(R.id.recyclerview);
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(this, 3);
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        mFlowerList = new ArrayList<>();

        videos = new ArrayList<>();
        // The speedvideos folder is scanned first, so its files come before those found under
        // DCIM.
        getVideosPath(Environment.getExternalStorageDirectory().toString() + "/ONSR/speedvideos");
        getVideosPath(Environment.getExternalStorageDirectory().toString() + "/DCIM");

        for (int i = 0; i < videos.size(); i++) {
            mFlowerData = new FlowerData(videos.get(i), false);
            mFlowerList.add(mFlowerData);
        }

        BrowserVideoAdapter myAdapter = new BrowserVideoAdapter(this, mFlowerList);
        mRecyclerView.setAdapter(myAdapter);

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> selected = new ArrayList<>();
                Intent resultIntent = new Intent();

                for (int i = 0; i < mFlowerList.size(); i++) {
                    if (mFlowerList.get(i).isChecked())
                        selected.add(mFlowerList.get(i).getPath());
                }

                // Only the first checked path in list order is returned. With nothing checked the
                // result is still RESULT_OK but carries no "vid" extra, so the caller has to test
                // for it.
                if (selected.size() > 0) {
                    resultIntent.putExtra("vid", selected.get(0));
                }

                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    /**
     * Walks the tree depth-first, adding files whose lowercased name ends in 3gp, avi or mp4 and
     * descending into subfolders. Hidden files and folders are skipped at every level, and a path
     * that is not a folder adds nothing.
     */
    public void getVideosPath(String path) {

        File f = new File(path);
        // Recursively collects visible video files under the given directory
        if (f.isDirectory() && !f.isHidden()) {
            File[] files = f.listFiles();
            // listFiles returns null when the folder cannot be read, which ends the scan of that
            // branch only.
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                if (!files[i].isDirectory() && !files[i].isHidden()) {
                    String[] okFileExtensions = new String[]{"3gp", "avi", "mp4"};
                    for (String extension : okFileExtensions) {
                        if (files[i].getName().toLowerCase().endsWith(extension)) {

                            videos.add(files[i].getAbsolutePath());
                        }
                    }
                } else if (!files[i].isHidden()) {
                    getVideosPath(files[i].getAbsolutePath());
                }
            }
        }
    }

    /**
     * Finishing without setResult leaves the caller with RESULT_CANCELED and no path.
     */
    @Override
    public void onBackPressed() {
        this.finish();
    }
}
