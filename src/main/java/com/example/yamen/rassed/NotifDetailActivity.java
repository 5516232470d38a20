/*
 * Shows the detail screen for the notification whose data NotificationAdapter's click listener
 * copies into GlobalNotification's static fields. onCreate fills the text views from those fields,
 * builds the static imgCards list for a vertical RecyclerView, and starts polling the comment
 * count. The count is fetched by nbComments, which runs once directly and then through a
 * self-reposting Runnable every five seconds on a Handler. onBackPressed and onDestroy remove that
 * Runnable so no poll fires after the screen closes.
 */
package com.example.yamen.rassed;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.markushi.ui.CircleButton;

import com.example.yamen.rassed.Common.Common;
import com.example.yamen.rassed.Common.GlobalNotification;
import com.example.yamen.rassed.Model.APIComments;
import com.example.yamen.rassed.Remote.IMyAPI;

import java.util.Vector;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotifDetailActivity extends AppCompatActivity {

    TextView tv_name, tv_date, tv_etab, tv_place, tv_sujet, tv_comment, tv_nb_comments;
    RecyclerView img_recyclerView;
    /**
     * Static, so one list is shared by every instance of this activity; onCreate clears it before
     * refilling.
     */
    static Vector<ImgCard> imgCards = new Vector<>();
    CircleButton btn_comments;
    IMyAPI mServise;
    Handler handler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notif_detail);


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


        tv_name = findViewById(R.id.tv_name);
        tv_name.setText(GlobalNotification.pseudonyme);

        tv_date = findViewById(R.id.tv_date);
        tv_date.setText(GlobalNotification.date);

        tv_etab = findViewById(R.id.tv_etab);
        // etablissement is expected to hold at least two newline-separated lines: the first is
        // shown as the establishment and the second as the place, so with no newline the index 1
        // lookup below throws.
        tv_etab.setText(GlobalNotification.etablissement.split("\n")[0]);

        tv_place = findViewById(R.id.tv_place);
        tv_place.setText(GlobalNotification.etablissement.split("\n")[1]);

        tv_sujet = findViewById(R.id.tv_sujet);
        // The subject is a fixed prefix, then type and place, joined by single spaces.
        tv_sujet.setText("حول "+GlobalNotification.type+" "+GlobalNotification.place);

        tv_comment = findViewById(R.id.tv_comment);
        tv_comment.setText(GlobalNotification.message);



        img_recyclerView = findViewById(R.id.img_recyclerView);
        img_recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(NotifDetailActivity.this, LinearLayoutManager.VERTICAL, false);

        img_recyclerView.setLayoutManager(layoutManager);

            // Cleared first so a second opening does not append to the cards of the previous
            // notification. Links of length 0 or 1 are skipped; the thumbnail is added first with
            // tag "v" and each photo after it with tag "i".
            imgCards.clear();
            if(GlobalNotification.ThumbnailLink.length()>1) imgCards.add(new ImgCard(GlobalNotification.ThumbnailLink,"v"));
            if(GlobalNotification.photo1Link.length()>1) imgCards.add(new ImgCard(GlobalNotification.photo1Link,"i"));
            if(GlobalNotification.photo2Link.length()>1)imgCards.add(new ImgCard(GlobalNotification.photo2Link,"i"));
            if(GlobalNotification.photo3Link.length()>1)imgCards.add(new ImgCard(GlobalNotification.photo3Link,"i"));
            if(GlobalNotification.photo4Link.length()>1)imgCards.add(new ImgCard(GlobalNotification.photo4Link,"i"));
            img_recyclerView.setAdapter(new ImgAdapter(imgCards));

        //get comments

        btn_comments = findViewById(R.id.btn_comments);
        tv_nb_comments =findViewById(R.id.tv_nb_comments);

        mServise = Common.getAPI();

        // First count request; the posted runnable below sends another one right away and then one
        // every five seconds.
        nbComments();




        btn_comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing leads to onDestroy, which removes the polling callback;
                // GlobalNotification keeps its values for the next screen.
                NotifDetailActivity.this.finish();
                startActivity(new Intent(NotifDetailActivity.this, CommentsActivity.class));
            }
        });

        // A Handler built here binds to the main thread's looper, so runnableCode and its text
        // updates run on the UI thread.
        handler = new Handler();
        handler.post(runnableCode);
    }

    /**
     * Reposts itself after each run, so polling continues until removeCallbacks in onBackPressed
     * or onDestroy.
     */
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            // Refresh the comment count on the main thread
            nbComments();

            // Repeat this runnable again after 5 seconds
            handler.postDelayed(runnableCode, 5000);
        }
    };

    /**
     * Requests the comments for GlobalNotification.id and shows their count with at least two
     * digits: 7 comments gives "07" and 12 gives "12". A null body, an error flag or a network
     * failure all show "00".
     */
    void nbComments(){
        mServise.getComments(GlobalNotification.id).enqueue(new Callback<APIComments>() {
            @Override
            public void onResponse(Call<APIComments> call, Response<APIComments> response) {

                if(response.body() != null && !response.body().isError()){
                    if(response.body().getComments().length > 9){
                        tv_nb_comments.setText(String.valueOf(response.body().getComments().length));
                    }else{
                        tv_nb_comments.setText("0"+String.valueOf(response.body().getComments().length));}
                }else{
                    tv_nb_comments.setText("00");
                }
            }

            @Override
            public void onFailure(Call<APIComments> call, Throwable t) {
                tv_nb_comments.setText("00");
            }
        });

    }

    /**
     * Removes the polling callback before finishing, without calling the superclass method.
     */
    @Override
    public void onBackPressed() {
        handler.removeCallbacks(runnableCode);
        finish();
    }

    /**
     * Also covers exits that do not pass through onBackPressed, so no poll is queued once the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(runnableCode);
        super.onDestroy();
    }
}
