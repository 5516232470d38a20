/*
 * Shows the terms of use in a WebView loaded from a remote page. Accepting closes this screen and
 * opens RegisterActivity. Declining or going back closes it and returns to whichever screen
 * started it.
 */
package com.example.yamen.rassed;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import mehdi.sakout.fancybuttons.FancyButton;

public class ConditionUseActivity extends AppCompatActivity {


    WebView tv_conditions;

    FancyButton btn_accept,btn_decline;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consition_use);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled( true );
        getSupportActionBar().setCustomView(R.layout.general_actionbar);
        ImageView backIcon = getSupportActionBar().getCustomView().findViewById( R.id.back_icon );
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not overridden here, so this simply closes the screen like decline does.
                onBackPressed();
            }
        });
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));




        btn_accept = findViewById(R.id.bt_accept);
        btn_decline = findViewById(R.id.bt_decline);

        btn_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Finishing first removes this screen from the back stack, so back from
                // registration does not show the terms again.
                finish();
                startActivity(new Intent(ConditionUseActivity.this,RegisterActivity.class));

            }
        });
        btn_decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 // Only closes the screen; no registration screen is opened.
                 finish();

            }
        });


        tv_conditions = findViewById(R.id.tv_conditions);
        // The page is fetched from the network each time the screen opens, so the terms appear
        // only with a connection.
        tv_conditions.loadUrl("https://app.example/rassed/conditions.html");

    }
}
