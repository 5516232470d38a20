/*
 * Last step of user registration. It checks the e-mail and password fields, stores them in
 * GlobalVars, then sends them to the server through IMyAPI.registerUser together with other fields
 * read from GlobalVars. The password is encrypted with AesCipher before it is sent. On success, or
 * on a server error whose message contains the e-mail, the screen closes and MainActivity opens;
 * other errors keep the user here.
 */
package com.example.yamen.rassed;

import android.content.Intent;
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

public class FinnishRegister extends AppCompatActivity {

    EditText edt_mail,edt_pw,edt_pw_conf;
    CircleButton btn_finnish_register;
    IMyAPI mServise;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finnish_register);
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
        mServise= Common.getAPI();
        edt_mail = findViewById(R.id.edt_mail);
        edt_pw = findViewById(R.id.edt_pw);
        edt_pw_conf = findViewById(R.id.edt_pw_conf);
        btn_finnish_register = findViewById(R.id.btn_finnish_register);
        btn_finnish_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order: e-mail not empty, password not empty, then password
                // equal to its confirmation. The first check that fails focuses its field and
                // shows a toast.
                if(edt_mail.getText().length()>0)
                {
                    if(edt_pw.getText().length()>0)
                    {
                        // This is an exact String comparison, so case and spaces must match.
                        if(edt_pw.getText().toString().equals(edt_pw_conf.getText().toString())) {
                            // The e-mail is stored before the request because onResponse compares
                            // the server's error message against GlobalVars.email.
                            GlobalVars.email=edt_mail.getText().toString();
                            GlobalVars.pw=edt_pw.getText().toString();
                            RegisterUser(edt_mail.getText().toString(),edt_pw.getText().toString());
                        }
                        else
                        {
                            // On a mismatch both fields are cleared, so the user has to type the
                            // password twice again.
                            edt_pw.setText("");
                            edt_pw_conf.setText("");
                            edt_pw.requestFocus();
                            Toasty.error(FinnishRegister.this, "هناك خطأ في كلمة العبور", Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        edt_pw.requestFocus();
                        Toasty.warning(FinnishRegister.this, "أدخل كلمة العبور", Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    edt_mail.requestFocus();
                    Toasty.warning(FinnishRegister.this, "أدخل البريد الإلكتروني", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    private void RegisterUser(String email,String pw) {
        // The server receives getData() of the encrypted result instead of the typed password; the
        // plain password stays in GlobalVars.pw.
        AesCipher encrypted = AesCipher.encrypt("YOUR_AES_KEY_PLACEHOLDER", pw);
        String pwe = encrypted.getData();
        // The e-mail and encrypted password come from the arguments; every other field is read
        // from GlobalVars at the moment of the call.
        mServise.registerUser(GlobalVars.nom,GlobalVars.prenom,GlobalVars.attribut,GlobalVars.domaine,email,pwe,GlobalVars.tel,GlobalVars.gouvernorat,GlobalVars.delegation).enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                APIResponse result = response.body();
                if(result.isError())
                {
                    Toasty.error(FinnishRegister.this, result.getError_msg(), Toast.LENGTH_LONG).show();
                    // An error message that contains the entered e-mail sends the user to
                    // MainActivity, just as success does. Any other error keeps this screen so the
                    // fields can be corrected and sent again.
                    if(result.getError_msg().contains(GlobalVars.email)) {
                        finish();
                        startActivity(new Intent(FinnishRegister.this, MainActivity.class));
                    }
                }
                else
                {
                    Toasty.success(FinnishRegister.this, "تمّ التسجيل بنجاح", Toast.LENGTH_LONG).show();
                    // finish removes this screen from the back stack, so pressing back from
                    // MainActivity does not return here.
                    finish();
                    startActivity(new Intent(FinnishRegister.this, MainActivity.class));
                }

            }
            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                // On a network failure only a toast is shown; the fields keep their text, so the
                // user can press the button again.
                Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
            }
        });
    }
}
