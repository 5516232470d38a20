/*
 * Shows video files as a three-column grid of square cells, each with a checkbox, bound to the
 * caller's FlowerData list. Each bind sizes the cell, stores the file path in the image view's
 * tag, and starts a DownloadImagesTask. That task builds a small thumbnail off the main thread and
 * sets it only if the view still carries the same path. Tapping the image flips the checkbox and
 * writes the new state into the list item, which the caller reads back.
 */
package com.example.yamen.rassed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

public class BrowserVideoAdapter extends RecyclerView.Adapter<BrowserVideoAdapter.BrowserViewHolder> {
    static int nbchecked=0;
    private Context mContext;
    /**
     * Stored as given, without a copy. Check changes are written into these items.
     */
    private List<FlowerData> mFlowerList;



    public BrowserVideoAdapter(Context mContext, List<FlowerData> FlowerList) {
        this.mContext = mContext;
        this.mFlowerList = FlowerList;
    }




    @Override
    public BrowserViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View mView  = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recyclerview_item_row,viewGroup,false);
        BrowserViewHolder mViewHolder = new BrowserViewHolder(mView);
        return mViewHolder;
    }


    //convert dp to pixels using the screen's horizontal density
    private int convertDpToPx(int pixel){
        // Uses xdpi, the screen's physical horizontal density, over the 160 baseline. For example,
        // at xdpi 320, 4 dp becomes 8 px.
        int px = Math.round(pixel * (Resources.getSystem().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }
    //convert pixels to dp using the screen's horizontal density
    private int convertPxToDp(int pixel){
        int dp = Math.round(pixel / (Resources.getSystem().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));

        return dp;
    }



    @Override
    public void onBindViewHolder(final BrowserViewHolder browserViewHolder, final int i) {
        // Example: 720 px wide at a factor of 2 gives a cell side of 720/3 - 8 = 232 px.
        int wi = mContext.getResources().getDisplayMetrics().widthPixels;
        // screen width divided by 3 for 3 columns,
        // minus a margin so that exactly 3 columns fit


        final int wh = wi/3 - convertDpToPx(4);


        browserViewHolder.layout_image.getLayoutParams().width = wh;
        browserViewHolder.layout_image.getLayoutParams().height = wh;

        // The tag must be set before execute, because doInBackground reads the path from it. It
        // also marks which video this view shows now.
        browserViewHolder.image.setTag(mFlowerList.get(i).getPath());
        // load the video thumbnail off the main thread
        DownloadImagesTask download = new DownloadImagesTask();
        // A new task runs on each bind, including rebinds of the same item, so the thumbnail is
        // built again each time.
        download.execute(browserViewHolder.image);

        // Has to be set on every bind, because a recycled holder still shows the previous item's
        // check state.
        browserViewHolder.checkbox.setChecked(mFlowerList.get(i).isChecked());


        browserViewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                browserViewHolder.checkbox.setChecked(!browserViewHolder.checkbox.isChecked());
                // Keeping the state in the item lets it survive recycling and lets the list's
                // owner see it.
                mFlowerList.get(i).setChecked(browserViewHolder.checkbox.isChecked());
            }
        });


    }


    @Override
    public int getItemCount() {
        return mFlowerList.size();
    }

    class BrowserViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        CheckBox checkbox;
        RelativeLayout layout_image;
        public BrowserViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.ivImage);
            checkbox = itemView.findViewById(R.id.checkbox);
            layout_image = itemView.findViewById(R.id.layout_image);

        }
    }



    class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap> {

        /**
         * Both fields are filled in doInBackground and read in onPostExecute to match the result
         * to the view.
         */
        ImageView imageView = null;
        String path;
        @Override
        protected Bitmap doInBackground(ImageView... imageViews) {
            this.imageView = imageViews[0];
            path = imageView.getTag().toString();
            return download_Image(path);
        }


        @Override
        protected void onPostExecute(Bitmap result) {
            // The result may be null when no thumbnail could be made, which leaves the view with
            // no image. A view rebound to another video meanwhile keeps that video's thumbnail.
            if (path.equals(imageView.getTag()))
                imageView.setImageBitmap(result);
        }



        private Bitmap download_Image(String path) {

            // MICRO_KIND asks for the smallest thumbnail kind, which keeps decoding cheap for a
            // dense grid.
            Bitmap bm = ThumbnailUtils.createVideoThumbnail(path,
                    MediaStore.Video.Thumbnails.MICRO_KIND);


            return bm;

        }

    }

}
