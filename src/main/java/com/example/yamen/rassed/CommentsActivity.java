/*
 * Shows the comments of the item whose id is in GlobalNotification.id, reloads them every five
 * seconds, and posts new ones. loadComments refills a static Vector from the response and attaches
 * a new CommentAdapter over it. A Handler runnable calls loadComments and reposts itself, and a
 * successful send also reloads at once. The runnable is removed on back and on destroy; otherwise
 * polling would continue after the screen is gone.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.example.yamen.rassed.Common.Common;
import com.example.yamen.rassed.Common.GlobalNotification;
import com.example.yamen.rassed.Common.GlobalVars;
import com.example.yamen.rassed.Model.APIComments;
import com.example.yamen.rassed.Model.APIValidation;
import com.example.yamen.rassed.Remote.IMyAPI;

import es.dmoral.toasty.Toasty;

import java.util.Vector;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentsActivity extends AppCompatActivity {



    RecyclerView recyclerView;

    /**
     * Static, so it is shared across instances of this screen. loadComments clears and refills it
     * in place instead of making a new list.
     */
    static Vector<CommentCard> commentCards = new Vector<>();

    CircleButton btn_send_comment;

    IMyAPI mServise;


    EditText txt_comment;

    Handler handler;

    /**
     * First runs right away from handler.post in onCreate, then every 5000 ms until
     * removeCallbacks stops it.
     */
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            // reload the comments every 5 seconds
            loadComments();
            handler.postDelayed(this, 5000);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled( true );
        getSupportActionBar().setCustomView(R.layout.general_actionbar);
        ImageView backIcon = getSupportActionBar().getCustomView().findViewById( R.id.back_icon );
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));


        mServise = Common.getAPI();

        recyclerView = findViewById(R.id.recyclerView_comments);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        loadComments();

        txt_comment = findViewById(R.id.txt_comment);

        btn_send_comment = findViewById(R.id.btn_sent_comment);

        btn_send_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Empty text sends nothing. Text made only of spaces has a length above zero and
                // is sent.
                if(txt_comment.getText().length()>0){
                    // GlobalNotification.id selects which item's thread the comment joins, and
                    // GlobalVars.id is sent as the author.
                    mServise.addComment(GlobalNotification.id,GlobalVars.id,txt_comment.getText().toString()).
                            enqueue(new Callback<APIValidation>() {
                        @Override
                        public void onResponse(Call<APIValidation> call, Response<APIValidation> response) {

                            if(response.body().isResult()){
                                // The box is cleared only on a true result, so text that was not
                                // accepted stays for another try.
                                txt_comment.setText("");

                                loadComments();
                            }

                        }

                        @Override
                        public void onFailure(Call<APIValidation> call, Throwable t) {
                            Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
                        }
                    });
                }


            }
        });


        // A Handler built with no arguments uses the current thread's looper, here the main
        // thread, so loadComments starts from the UI thread.
        handler = new Handler();
        handler.post(runnableCode);



    }

    void loadComments(){
        mServise.getComments(GlobalNotification.id).enqueue(new Callback<APIComments>() {
            @Override
            public void onResponse(Call<APIComments> call, Response<APIComments> response) {

                // A response flagged as an error leaves the current list and adapter as they were.
                if(!response.body().isError()){

                    // Clearing before refilling keeps comments from piling up across the
                    // five-second reloads.
                    commentCards.clear();

                    for(int i=0;i<response.body().getComments().length;i++){
                        commentCards.add(new CommentCard(response.body().getComments()[i].getPrenom()
                        ,response.body().getComments()[i].getTexte()));
                    }

                    // A new adapter on each reload rebuilds every row from the refilled Vector.
                    recyclerView.setAdapter(new CommentAdapter(commentCards));
                }



            }

            @Override
            public void onFailure(Call<APIComments> call, Throwable t) {

            }
        });
    }


    @Override
    public void onBackPressed() {
        // Polling must stop before leaving; otherwise the runnable would keep firing for a screen
        // that is gone.
        handler.removeCallbacks(runnableCode);
        finish();
        startActivity(new Intent(this,NotifDetailActivity.class));
        super.onBackPressed();
    }



    @Override
    protected void onDestroy() {
        // Covers exits other than back, such as the system destroying the screen.
        handler.removeCallbacks(runnableCode);
        super.onDestroy();

    }
}
