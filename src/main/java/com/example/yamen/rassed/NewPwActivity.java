/*
 * Builds a white action bar from general_actionbar whose back icon acts as Back. On save it checks
 * the two fields before updatePw runs. updatePw encrypts the new password with AesCipher under the
 * same fixed key as sign-in and sends it with GlobalVars.id, so a user must already be signed in.
 * On success the screen closes; after a refusal or a failed call it stays open with a toast.
 */
package com.example.yamen.rassed;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.example.yamen.rassed.Common.Common;
import com.example.yamen.rassed.Common.GlobalVars;
import com.example.yamen.rassed.Cryptography.AesCipher;
import com.example.yamen.rassed.Model.APIResponse;
import com.example.yamen.rassed.Remote.IMyAPI;

import es.dmoral.toasty.Toasty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Changes the signed-in user's password. The new password is typed twice and checked as
 * FinnishRegister checks it; once the server stores it, GlobalVars.pw and the stored "pw" follow.
 */
public class NewPwActivity extends AppCompatActivity {

    EditText edt_pw, edt_pw_conf;
    CircleButton btn_save;
    /**
     * Taken from Common.getAPI() in onCreate; updateUserPw is the only call made with it.
     */
    IMyAPI mServise;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_pw);
        // Shows only the custom view and drops the default title, so general_actionbar fills the
        // whole bar.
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
        mServise = Common.getAPI();
        edt_pw = findViewById(R.id.edt_pw);
        edt_pw_conf = findViewById(R.id.edt_pw_conf);
        btn_save = findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the first field is tested for emptiness; an empty confirmation then fails
                // the equality test below.
                if (edt_pw.getText().length() > 0) {
                    if (edt_pw.getText().toString().equals(edt_pw_conf.getText().toString())) {
                        updatePw(edt_pw.getText().toString());
                    } else {
                        // On a mismatch both fields are cleared, so the pair is typed again, not
                        // just one side.
                        edt_pw.setText("");
                        edt_pw_conf.setText("");
                        edt_pw.requestFocus();
                        Toasty.error(NewPwActivity.this, "هناك خطأ في كلمة العبور", Toast.LENGTH_LONG).show();
                    }
                } else {
                    edt_pw.requestFocus();
                    Toasty.warning(NewPwActivity.this, "أدخل كلمة العبور", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void updatePw(final String pw) {
        AesCipher encrypted = AesCipher.encrypt("YOUR_AES_KEY_PLACEHOLDER", pw);
        // The account is identified by GlobalVars.id alone; the old password is not sent.
        mServise.updateUserPw(GlobalVars.id, encrypted.getData()).enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                APIResponse result = response.body();
                if (result.isError()) {
                    Toasty.error(NewPwActivity.this, result.getError_msg(), Toast.LENGTH_LONG).show();
                } else {
                    // Updated only after the server accepts, in the plain form sign-in stores, so
                    // a later restore of the account uses the new password.
                    GlobalVars.pw = pw;
                    getSharedPreferences("UserInfo", MODE_PRIVATE).edit().putString("pw", pw).apply();
                    Toasty.success(NewPwActivity.this, "تمّ تغيير كلمة العبور بنجاح", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                // Also reached on an HTTP error status, which RetrofitClient raises as an
                // IOException; the screen stays open so the user can try again.
                Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
            }
        });
    }
}
