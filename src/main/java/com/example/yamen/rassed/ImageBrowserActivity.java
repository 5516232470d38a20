/*
 * Lets the user pick images from two folders on external storage and returns up to four of the
 * chosen paths to the activity that started it. onCreate sets up a white custom action bar with a
 * back icon. It then scans ONSR/speedphotos and then DCIM through getImagesPath, which appends
 * matches to images. Each path is wrapped in a FlowerData and the list is shown by
 * BrowserImageAdapter in a grid. The OK button reads back the checked entries from that same list,
 * puts them in the result intent and finishes; the back paths finish without setting a result.
 */
package com.example.yamen.rassed;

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

public class ImageBrowserActivity extends AppCompatActivity {

    RecyclerView mRecyclerView;

    /**
     * The adapter and the OK handler both use this one list, and the handler reads isChecked()
     * from these entries in scan order.
     */
    List<FlowerData> mFlowerList;

    FlowerData mFlowerData;

    ArrayList<String> images = new ArrayList<>();

    CircleButton btn_ok;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_browser);

        // The standard title is replaced by the general_actionbar layout, whose back_icon is wired
        // below to onBackPressed.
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

        btn_ok=findViewById(R.id.btn_ok);

        mRecyclerView = findViewById(R.id.recyclerview);

        // The grid has three columns, so a scan that finds 7 images fills three rows (3, 3, 1).
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(this, 3);

        mRecyclerView.setLayoutManager(mGridLayoutManager);

        mFlowerList = new ArrayList<>();
        images=new ArrayList<>();
        // The call order matters: paths under speedphotos end up ahead of DCIM paths in images,
        // and so ahead of them in the result keys.
        getImagesPath(Environment.getExternalStorageDirectory().toString()+"/ONSR/speedphotos");
        getImagesPath(Environment.getExternalStorageDirectory().toString()+"/DCIM");
        for(int i=0;i<images.size();i++){
            // Each entry is built with false as its second argument, and list index i matches
            // images index i.
            mFlowerData=new FlowerData(images.get(i),false);
            mFlowerList.add(mFlowerData);
        }

        BrowserImageAdapter myAdapter = new BrowserImageAdapter(this, mFlowerList);

        mRecyclerView.setAdapter(myAdapter);


        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                List<String>paths=new ArrayList<>();

                Intent resultIntent=new Intent();

                // Selected paths are collected in list order, not in the order the user tapped
                // them.
                for(int i=0;i<mFlowerList.size();i++){
                    if(mFlowerList.get(i).isChecked()){
                        paths.add(mFlowerList.get(i).getPath());
                    }

                }

                // At most one of these branches runs, so N selected paths fill im1..imN up to
                // four. For example, 6 checked gives im1–im4 from the first four, and 0 checked
                // gives an intent with no extras.
                if(paths.size()>=4){
                    resultIntent.putExtra("im1",paths.get(0));
                    resultIntent.putExtra("im2",paths.get(1));
                    resultIntent.putExtra("im3",paths.get(2));
                    resultIntent.putExtra("im4",paths.get(3));
                }
                if(paths.size()==3){
                    resultIntent.putExtra("im1",paths.get(0));
                    resultIntent.putExtra("im2",paths.get(1));
                    resultIntent.putExtra("im3",paths.get(2));
                }
                if(paths.size()==2){
                    resultIntent.putExtra("im1",paths.get(0));
                    resultIntent.putExtra("im2",paths.get(1));
                }
                if(paths.size()==1){
                    resultIntent.putExtra("im1",paths.get(0));
                }

                // RESULT_OK is sent even when nothing was selected, so the caller has to handle
                // absent im keys.
                setResult(RESULT_OK,resultIntent);
                finish();

            }
        });
    }

    // Recursively collects image files from non-hidden directories into images
    public void getImagesPath( final String path) {
        File directory = new File(path);

        // A start path that is hidden or not a directory adds nothing. listFiles returns null when
        // the directory can't be read, and the scan stops there.
        if (directory.isDirectory() && !directory.isHidden()) {
            File[] filesAndDirs = directory.listFiles();
            if (filesAndDirs == null) {
                return;
            }
            for (int i=0;i<filesAndDirs.length;i++) {

                // The walk is depth-first: a subfolder's images are added before the folder's
                // later entries. File.listFiles promises no particular order.
                if (filesAndDirs[i].isDirectory()) {
                    if(!filesAndDirs[i].isHidden()){
                    getImagesPath(filesAndDirs[i].getAbsolutePath());}
                } else {

                    if(!filesAndDirs[i].isHidden()){
                        // The suffix test runs on the lowercased name. "Photo.JPEG" becomes
                        // "photo.jpeg" and matches only "jpeg", not "jpg", so each file is added
                        // at most once.
                        String[] extensions= {"jpg","png","gif","jpeg"};
                        for (String extension:extensions){

                            if (filesAndDirs[i].getName().toLowerCase().endsWith(extension)) {
                                images.add(filesAndDirs[i].getAbsolutePath());
                            }

                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing without setResult gives the caller RESULT_CANCELED, unlike the OK button.
        finish();
    }
}
