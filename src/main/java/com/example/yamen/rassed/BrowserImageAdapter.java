/*
 * Shows image files as a three-column grid of square cells, each with a checkbox, bound to the
 * caller's FlowerData list. Each bind sizes the cell, loads the file through Picasso cropped to
 * that square, and copies the item's checked flag to the checkbox. Tapping the image flips the
 * checkbox and writes the new state into the list item, so the caller reads the selection from the
 * list it passed in.
 */
package com.example.yamen.rassed;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class BrowserImageAdapter  extends RecyclerView.Adapter<BrowserImageAdapter.BrowserViewHolder>{
    static int nbchecked=0;
    private Context mContext;
    /**
     * Stored as given, without a copy. Check changes are written into these items.
     */
    private List<FlowerData> mFlowerList;

    public BrowserImageAdapter(Context mContext, List<FlowerData> FlowerList) {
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
        // Uses xdpi, the screen's physical horizontal density, with DENSITY_DEFAULT being 160. For
        // example, at xdpi 320 the factor is 2, so 4 dp becomes 8 px.
        int px = Math.round(pixel * (Resources.getSystem().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }
    //convert pixels to dp using the screen's horizontal density
    private int convertPxToDp(int pixel){
        // Inverse of convertDpToPx: at xdpi 320, 8 px becomes 4 dp.
        int dp = Math.round(pixel / (Resources.getSystem().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));

        return dp;
    }



    @Override
    public void onBindViewHolder(final BrowserViewHolder browserViewHolder, final int i) {
        // Example: a width of 1080 px with a factor of 2 gives a cell side of 1080/3 - 8 = 352 px.
        int wi = mContext.getResources().getDisplayMetrics().widthPixels;
        // screen width divided by 3 for 3 columns,
        // minus a margin so that exactly 3 columns fit

        final int wh = wi/3 - convertDpToPx(4);


        // Setting both sides to the same value makes the cell square. A recycled view gets its
        // size set again on each bind.
        browserViewHolder.layout_image.getLayoutParams().width = wh;
        browserViewHolder.layout_image.getLayoutParams().height = wh;
        // Resizing to the cell size keeps the decoded bitmap small. Files that fail to load show
        // the error drawable instead.
        Picasso.get().load(new File(mFlowerList.get(i).getPath())).error(R.drawable.error).resize(wh, wh).centerCrop().noFade().into(browserViewHolder.image);

        // Has to be set on every bind, because a recycled holder still shows the previous item's
        // state.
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



}
