/*
 * Binds ImgCard items to wide cards. Each card shows a Picasso thumbnail and either a photo or a
 * video button, chosen by the card's type. Tapping the photo button opens ImageViewerActivity with
 * the card's link. Tapping the video button opens VideoPlayerActivity with that link shortened by
 * four characters. Card size is recomputed on every bind from the system screen width.
 */
package com.example.yamen.rassed;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import java.util.List;

public class ImgAdapter extends RecyclerView.Adapter<ImgAdapter.ImgHolder> {
    List<ImgCard> imgCards;
    public ImgAdapter(List<ImgCard> imgCards) {
        this.imgCards = imgCards;
    }
    public ImgAdapter() {
    }
    /**
     * Scales by xdpi over the 160-dpi baseline, rounded. At xdpi 320, 10 dp gives 20 px.
     */
    private int convertDpToPx(int dp){
        return Math.round(dp*(Resources.getSystem().getDisplayMetrics().xdpi/ DisplayMetrics.DENSITY_DEFAULT));
    }
    /**
     * The field is overwritten on every bind and then used for both the layout size and the
     * Picasso target.
     */
    int wh=0;

    @Override
    public ImgHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.img_card, parent, false);
        return (new ImgHolder(view));
    }

    @Override
    public void onBindViewHolder(final ImgHolder holder, final int position) {
        // The card width is the full screen width minus 10 dp. For example, 1080 − 20 = 1060.
        wh = Resources.getSystem().getDisplayMetrics().widthPixels-convertDpToPx(10);

        // The height is half the width, using integer division: 1060/4 = 265, and 265×2 = 530.
        holder.relativ_layout.getLayoutParams().height=wh/4*2;
        holder.relativ_layout.getLayoutParams().width=wh;

        String link;

        link = imgCards.get(position).link;

        // centerCrop fills the whole wh × height box and trims whatever overflows, so every
        // thumbnail has the same shape.
        Picasso.get().load(link).error(R.drawable.error).resize(wh, wh/4*2).centerCrop().noFade().into(holder.img_img);

        // A type other than "v" or "i" leaves both buttons as the recycled holder last had them.
        if("v".equals(imgCards.get(position).gettype())){
            holder.photo_yes.setVisibility(View.INVISIBLE);
            holder.video_yes.setVisibility(View.VISIBLE);
        }
        if("i".equals(imgCards.get(position).gettype())){
            holder.photo_yes.setVisibility(View.VISIBLE);
            holder.video_yes.setVisibility(View.INVISIBLE);
        }


        // Listeners are set again on each bind, and each captures the position it was bound with.
        holder.photo_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(holder.itemView.getContext(),ImageViewerActivity.class);
                intent.putExtra("link",imgCards.get(position).link);
                holder.itemView.getContext().startActivity(intent);

            }
        });

        holder.video_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The substring below throws StringIndexOutOfBoundsException for a link shorter
                // than four characters.
                Intent intent=new Intent(holder.itemView.getContext(),VideoPlayerActivity.class);
                // The video link is the thumbnail link without its 4-character extension
                intent.putExtra("link",imgCards.get(position).link.substring(0,imgCards.get(position).link.length()-4));
                holder.itemView.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return imgCards.size();
    }

    /**
     * Looks up the card's views once per inflated item, so binds reuse them instead of searching
     * the layout again.
     */
    public class ImgHolder extends RecyclerView.ViewHolder {
        ImageView img_img;
        CardView video_yes;
        CardView photo_yes;
        RelativeLayout relativ_layout;

        public ImgHolder(View itemView) {
            super(itemView);
            img_img = itemView.findViewById(R.id.img_img);
            video_yes=itemView.findViewById(R.id.video_yes);
            photo_yes=itemView.findViewById(R.id.photo_yes);
            relativ_layout=itemView.findViewById(R.id.relativ_layout);
        }
    }
}
