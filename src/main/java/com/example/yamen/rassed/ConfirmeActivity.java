package com.example.yamen.rassed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import at.markushi.ui.CircleButton;

/**
 * Opened from the "report sent" notification: says the report was sent and leads to the home
 * list, where it now shows.
 */
public class ConfirmeActivity extends AppCompatActivity {

    CircleButton btn_home;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirme);
        btn_home = findViewById(R.id.btn_home);
        btn_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                startActivity(new Intent(ConfirmeActivity.this, HomeActivity.class));
            }
        });
    }
}
