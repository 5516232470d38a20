/*
 * Binds a list of NotificationCard items to notification_card views and opens the detail screen
 * when a card is tapped. For each position, onBindViewHolder sets the state icon and text, then
 * calls nbPhotos, which counts the non-empty media links and refills the shared pictures list in
 * the order photo1 to photo4, then thumbnail. The count picks one layout branch: the first picture
 * fills the card width, the rest become 40 dp squares, and unused squares shrink to zero. A tap
 * copies the card's fields into GlobalNotification before starting NotifDetailActivity, which
 * reads them.
 */
package com.example.yamen.rassed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.yamen.rassed.Common.GlobalNotification;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Vector;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {

    List<NotificationCard> notificationCards;
    int wh = 0;
    Context context = null;
    /**
     * Written by nbPhotos and read right after it in onBindViewHolder; each call replaces the
     * list, so it only holds the links of the position counted last.
     */
    List<String> pictures;

    /**
     * context must be an Activity: onBindViewHolder casts it to read the display size, and
     * convertDpToPx reads its resources.
     */
    public NotificationAdapter(List<NotificationCard> notificationCards, Context context) {
        this.notificationCards = notificationCards;
        this.context = context;
    }

    /**
     * Scales by display density and truncates toward zero; at density 2.75, 40 dp gives 110 px and
     * 150 dp gives 412 (412.5 cut).
     */
    private int convertDpToPx(int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Looks up the card's child views once per inflated layout, so rebinding a recycled view needs
     * no further findViewById calls.
     */
    public class NotificationHolder extends RecyclerView.ViewHolder {

        TextView card_txt_etablissement, card_txt_message, card_txt_date;
        ImageView etat_img, card_img_photo5, card_img_photo1, card_img_photo2, card_img_photo3, card_img_photo4;
        RelativeLayout card_r_4, card_r_3, card_r_2, card_r_1, card_r_t;
        CardView click_card;
        HorizontalScrollView h_scroll;

        public NotificationHolder(View itemView) {
            super(itemView);

            card_txt_etablissement = itemView.findViewById(R.id.card_txt_etablissement);
            card_txt_message = itemView.findViewById(R.id.card_txt_message);
            card_img_photo5 = itemView.findViewById(R.id.card_img_photo5);
            card_img_photo1 = itemView.findViewById(R.id.card_img_photo1);
            card_img_photo2 = itemView.findViewById(R.id.card_img_photo2);
            card_img_photo3 = itemView.findViewById(R.id.card_img_photo3);
            card_img_photo4 = itemView.findViewById(R.id.card_img_photo4);
            card_txt_date = itemView.findViewById(R.id.card_txt_date);
            card_r_t = itemView.findViewById(R.id.card_r_t);
            click_card = itemView.findViewById(R.id.click_card);
            etat_img=itemView.findViewById(R.id.etat_img);

        }
    }

    @Override
    public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.
                        from(parent.getContext()).
                        inflate(R.layout.notification_card, parent, false);
        return new NotificationHolder(v);
    }

    /**
     * A link counts only if it is longer than one character. Example: photo1, photo3 and thumbnail
     * set gives 3 and pictures [photo1, photo3, thumbnail]. The thumbnail therefore takes the
     * first free slot after the photos and becomes the large image only when no photo exists.
     */
    int nbPhotos(int position) {
        pictures = new Vector<>();
        int nb = 0;
        if (notificationCards.get(position).getPhoto1Link().length() > 1) {
            nb += 1;
            pictures.add(notificationCards.get(position).getPhoto1Link());
        }
        if (notificationCards.get(position).getPhoto2Link().length() > 1) {
            nb += 1;
            pictures.add(notificationCards.get(position).getPhoto2Link());
        }
        if (notificationCards.get(position).getPhoto3Link().length() > 1) {
            nb += 1;
            pictures.add(notificationCards.get(position).getPhoto3Link());
        }
        if (notificationCards.get(position).getPhoto4Link().length() > 1) {
            nb += 1;
            pictures.add(notificationCards.get(position).getPhoto4Link());
        }
        if (notificationCards.get(position).getThumbnailLink().length() > 1) {
            nb += 1;
            pictures.add(notificationCards.get(position).getThumbnailLink());
        }

        return nb;
    }

    @Override
    public void onBindViewHolder(NotificationHolder holder, final int position) {

        // The three checks are independent; an etat other than encours, refuse or fini sets no
        // image, so a recycled view keeps the icon from its earlier binding.
        if(notificationCards.get(position).getEtat().equals("encours")){
            holder.etat_img.setImageResource(R.drawable.etat_waiting);
        }if(notificationCards.get(position).getEtat().equals("refuse")){
            holder.etat_img.setImageResource(R.drawable.etat_rejected);

        }if(notificationCards.get(position).getEtat().equals("fini")){
            holder.etat_img.setImageResource(R.drawable.etat_validate);

        }




        wh = this.convertDpToPx(120);

        holder.card_txt_etablissement.setText(notificationCards.get(position).getEtablissement());
        holder.card_txt_message.setText(notificationCards.get(position).getMessage());
        holder.card_txt_date.setText(notificationCards.get(position).getDate());
        // The screen size is read through the Activity's window, which is why context has to be an
        // Activity.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


        // Target width of the large image is the full screen width less 8 dp; at 1080 px and
        // density 2.75 that is 1080 - 22 = 1058.
        int width = displayMetrics.widthPixels - this.convertDpToPx(8);
        // Fixes the top area at 150 dp, the same height the large image is resized to.
        holder.card_r_t.getLayoutParams().height = this.convertDpToPx(150);
        // Each branch calls nbPhotos again, which rebuilds pictures for this position, and only
        // one of the counts 0 to 5 can match. Because holders are recycled, every branch sets the
        // size of all four small views and the visibility of photo1 instead of relying on layout
        // defaults.
        if (nbPhotos(position) == 5) {
            int w2 = this.convertDpToPx(40);

            // pictures.get(0) is decoded to full width and 150 dp high; centerCrop fills that box
            // and trims the overflow, and noFade shows the bitmap without a fade-in.
            Picasso.get().load(pictures.get(0)).resize(width, this.convertDpToPx(150)).centerCrop().noFade().into(holder.card_img_photo1);
            // The remaining pictures are decoded as 40 dp squares, and their views are resized
            // below to the same 40 dp.
            Picasso.get().load(pictures.get(1)).resize(w2, w2).centerCrop().noFade().into(holder.card_img_photo2);
            Picasso.get().load(pictures.get(2)).resize(w2, w2).centerCrop().noFade().into(holder.card_img_photo3);
            Picasso.get().load(pictures.get(3)).resize(w2, w2).centerCrop().noFade().into(holder.card_img_photo4);
            Picasso.get().load(pictures.get(4)).resize(w2, w2).centerCrop().noFade().into(holder.card_img_photo5);
            holder.card_img_photo1.setVisibility(View.VISIBLE);
            holder.card_img_photo2.getLayoutParams().width = w2;
            holder.card_img_photo2.getLayoutParams().height = w2;
            holder.card_img_photo3.getLayoutParams().width = w2;
            holder.card_img_photo3.getLayoutParams().height = w2;
            holder.card_img_photo4.getLayoutParams().width = w2;
            holder.card_img_photo4.getLayoutParams().height = w2;
            holder.card_img_photo5.getLayoutParams().width = w2;
            holder.card_img_photo5.getLayoutParams().height = w2;
            // Any picture limits the message to one line; the no-picture branch allows three.
            holder.card_txt_message.setMaxLines(1);
        }
        if (nbPhotos(position) == 4) {
            int w2 = this.convertDpToPx(40);

            Picasso.get().load(pictures.get(0)).resize(width, this.convertDpToPx(150)).centerCrop().noFade().into(holder.card_img_photo1);
            Picasso.get().load(pictures.get(1)).resize(w2, w2).centerCrop().noFade().into(holder.card_img_photo2);
            Picasso.get().load(pictures.get(2)).resize(w2, w2).centerCrop().noFade().into(holder.card_img_photo3);
            Picasso.get().load(pictures.get(3)).resize(w2, w2).centerCrop().noFade().into(holder.card_img_photo4);
            holder.card_img_photo1.setVisibility(View.VISIBLE);
            holder.card_img_photo2.getLayoutParams().width = w2;
            holder.card_img_photo2.getLayoutParams().height = w2;
            holder.card_img_photo3.getLayoutParams().width = w2;
            holder.card_img_photo3.getLayoutParams().height = w2;
            holder.card_img_photo4.getLayoutParams().width = w2;
            holder.card_img_photo4.getLayoutParams().height = w2;
            // Width and height of 0 collapse the unused fifth slot.
            holder.card_img_photo5.getLayoutParams().width = 0;
            holder.card_img_photo5.getLayoutParams().height = 0;
            holder.card_txt_message.setMaxLines(1);
        }


        if (nbPhotos(position) == 3) {
            int w2 = this.convertDpToPx(40);

            Picasso.get().load(pictures.get(0)).resize(width, this.convertDpToPx(150)).centerCrop().noFade().into(holder.card_img_photo1);
            Picasso.get().load(pictures.get(1)).resize(w2, w2).centerCrop().noFade().into(holder.card_img_photo2);
            Picasso.get().load(pictures.get(2)).resize(w2, w2).centerCrop().noFade().into(holder.card_img_photo3);
            holder.card_img_photo1.setVisibility(View.VISIBLE);
            holder.card_img_photo2.getLayoutParams().width = w2;
            holder.card_img_photo2.getLayoutParams().height = w2;
            holder.card_img_photo3.getLayoutParams().width = w2;
            holder.card_img_photo3.getLayoutParams().height = w2;
            holder.card_img_photo4.getLayoutParams().width = 0;
            holder.card_img_photo4.getLayoutParams().height = 0;
            holder.card_img_photo5.getLayoutParams().width = 0;
            holder.card_img_photo5.getLayoutParams().height = 0;
            holder.card_txt_message.setMaxLines(1);
        }


        if (nbPhotos(position) == 2) {
            int w2 = this.convertDpToPx(40);

            Picasso.get().load(pictures.get(0)).resize(width, this.convertDpToPx(150)).centerCrop().noFade().into(holder.card_img_photo1);
            Picasso.get().load(pictures.get(1)).resize(w2, w2).centerCrop().noFade().into(holder.card_img_photo2);
            holder.card_img_photo1.setVisibility(View.VISIBLE);
            holder.card_img_photo2.getLayoutParams().width = w2;
            holder.card_img_photo2.getLayoutParams().height = w2;
            holder.card_img_photo3.getLayoutParams().width = 0;
            holder.card_img_photo3.getLayoutParams().height = 0;
            holder.card_img_photo4.getLayoutParams().width = 0;
            holder.card_img_photo4.getLayoutParams().height = 0;
            holder.card_img_photo5.getLayoutParams().width = 0;
            holder.card_img_photo5.getLayoutParams().height = 0;
            holder.card_txt_message.setMaxLines(1);
        }
        if (nbPhotos(position) == 1) {
            int w2 = this.convertDpToPx(40);

            // With one picture, only the large image is loaded, and all four small views collapse.
            Picasso.get().load(pictures.get(0)).resize(width, this.convertDpToPx(150)).centerCrop().noFade().into(holder.card_img_photo1);
            holder.card_img_photo1.setVisibility(View.VISIBLE);
            holder.card_img_photo2.getLayoutParams().width = 0;
            holder.card_img_photo2.getLayoutParams().height = 0;
            holder.card_img_photo3.getLayoutParams().width = 0;
            holder.card_img_photo3.getLayoutParams().height = 0;
            holder.card_img_photo4.getLayoutParams().width = 0;
            holder.card_img_photo4.getLayoutParams().height = 0;
            holder.card_img_photo5.getLayoutParams().width = 0;
            holder.card_img_photo5.getLayoutParams().height = 0;
            holder.card_txt_message.setMaxLines(1);
        }

        if (nbPhotos(position) == 0) {
            // INVISIBLE hides photo1 but, unlike GONE, keeps its place in the layout.
            holder.card_img_photo1.setVisibility(View.INVISIBLE);
            holder.card_img_photo2.getLayoutParams().width = 0;
            holder.card_img_photo2.getLayoutParams().height = 0;
            holder.card_img_photo3.getLayoutParams().width = 0;
            holder.card_img_photo3.getLayoutParams().height = 0;
            holder.card_img_photo4.getLayoutParams().width = 0;
            holder.card_img_photo4.getLayoutParams().height = 0;
            holder.card_img_photo5.getLayoutParams().width = 0;
            holder.card_img_photo5.getLayoutParams().height = 0;
            holder.card_txt_message.setMaxLines(3);
        }

        // When tapped, the listener reads the list at the position captured during this binding.
        holder.click_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies every field that NotifDetailActivity reads in onCreate before starting
                // it. etablissement must carry a second line, because that screen shows it as the
                // place.
                GlobalNotification.date = notificationCards.get(position).getDate();
                GlobalNotification.id = notificationCards.get(position).getId();

                GlobalNotification.etablissement = notificationCards.get(position).getEtablissement();
                GlobalNotification.message = notificationCards.get(position).getMessage();
                GlobalNotification.photo1Link = notificationCards.get(position).getPhoto1Link();
                GlobalNotification.photo2Link = notificationCards.get(position).getPhoto2Link();
                GlobalNotification.photo3Link = notificationCards.get(position).getPhoto3Link();
                GlobalNotification.photo4Link = notificationCards.get(position).getPhoto4Link();
                GlobalNotification.ThumbnailLink = notificationCards.get(position).getThumbnailLink();

                GlobalNotification.type=notificationCards.get(position).getType();
                GlobalNotification.place = notificationCards.get(position).getPlace();
                GlobalNotification.prenom = notificationCards.get(position).getPrenom();
                GlobalNotification.pseudonyme = notificationCards.get(position).getPseudonyme();
                // The one-element array starts NotifDetailActivity alone, from the tapped view's
                // context.
                view.getContext().startActivities(new Intent[]{new Intent(view.getContext(), NotifDetailActivity.class)});
            }
        });


    }


    /**
     * Follows the list passed to the constructor, read at call time.
     */
    @Override
    public int getItemCount() {
        return notificationCards.size();
    }

    public NotificationAdapter(Vector<CommentCard> commentCards) {
    }


}
