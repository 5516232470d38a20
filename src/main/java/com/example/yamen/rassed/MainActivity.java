/*
 * Both buttons check that the fields are filled before any request goes out. loginUser encrypts
 * the password with AesCipher under a fixed key and enqueues the sign-in, while getPW sends the
 * e-mail alone. In each callback the answer's flag chooses between an error toast and the success
 * path. Network failures and HTTP error statuses both end in onFailure with the same connection
 * toast.
 */
package com.example.yamen.rassed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.example.yamen.rassed.Common.Common;
import com.example.yamen.rassed.Common.GlobalVars;
import com.example.yamen.rassed.Cryptography.AesCipher;
import com.example.yamen.rassed.Model.APIResponse;
import com.example.yamen.rassed.Model.APIValidation;
import com.example.yamen.rassed.Remote.IMyAPI;

import es.dmoral.toasty.Toasty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign-in screen, the launcher. A successful sign-in fills GlobalVars, keeps the account in the
 * SharedPreferences "UserInfo" (read back by HomeActivity.restoreAccountFromPhone) and opens
 * HomeActivity. It also leads to registration and to the forgotten-password mail.
 */
public class MainActivity extends AppCompatActivity {

    EditText edt_mail, edt_pw;
    CircleButton btn_login;
    TextView tv_register, tv_forgot_pw;
    /**
     * Built once in onCreate and shared by both requests.
     */
    IMyAPI mServise;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mServise = Common.getAPI();

        edt_mail = findViewById(R.id.edt_mail);
        edt_pw = findViewById(R.id.edt_pw);
        btn_login = findViewById(R.id.btn_login);
        tv_register = findViewById(R.id.tv_register);
        tv_forgot_pw = findViewById(R.id.tv_forgot_pw);

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The e-mail is checked first, so with both fields empty only the e-mail warning
                // shows and the e-mail field takes focus.
                if (edt_mail.getText().length() > 0) {
                    if (edt_pw.getText().length() > 0) {
                        loginUser(edt_mail.getText().toString(), edt_pw.getText().toString());
                    } else {
                        edt_pw.requestFocus();
                        Toasty.warning(MainActivity.this, "أدخل كلمة العبور", Toast.LENGTH_LONG).show();
                    }
                } else {
                    edt_mail.requestFocus();
                    Toasty.warning(MainActivity.this, "أدخل البريد الإلكتروني", Toast.LENGTH_LONG).show();
                }
            }
        });

        tv_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registration starts at the terms screen; this screen stays underneath in the
                // back stack.
                startActivity(new Intent(MainActivity.this, ConditionUseActivity.class));
            }
        });

        tv_forgot_pw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the e-mail is needed here; the password field is not read.
                if (edt_mail.getText().length() > 0) {
                    getPW(edt_mail.getText().toString());
                } else {
                    edt_mail.requestFocus();
                    Toasty.warning(MainActivity.this, "أدخل البريد الإلكتروني", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void loginUser(final String email, final String pw) {
        // AesCipher draws a new random IV on every call, so the same password gives a different
        // string on each sign-in, and the server must decrypt it rather than compare strings.
        AesCipher encrypted = AesCipher.encrypt("YOUR_AES_KEY_PLACEHOLDER", pw);
        mServise.loginUser(email, encrypted.getData()).enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                APIResponse result = response.body();
                // A refused sign-in shows the server's own error_msg unchanged; both fields keep
                // their text so the user can retry.
                if (result.isError()) {
                    Toasty.error(MainActivity.this, result.getError_msg(), Toast.LENGTH_LONG).show();
                } else {
                    GlobalVars.id = result.getId();
                    GlobalVars.email = result.getEmail();
                    GlobalVars.tel = result.getTel();
                    GlobalVars.nom = result.getNom();
                    GlobalVars.prenom = result.getPrenom();
                    GlobalVars.attribut = result.getAttribut();
                    GlobalVars.gouvernorat = result.getGouvernorat();
                    GlobalVars.delegation = result.getDelegation();
                    GlobalVars.domaine = result.getDomaine();
                    GlobalVars.date_creation = result.getDate_creation();
                    // The plain password, not its encrypted form, is kept here and in the prefs
                    // below, the same form NewPwActivity writes after a change.
                    GlobalVars.pw = pw;

                    // The keys must match the ones HomeActivity reads back, and "login" true marks
                    // an account to restore. apply() writes in the background, so the start below
                    // does not wait for the disk.
                    SharedPreferences.Editor editor = getSharedPreferences("UserInfo", MODE_PRIVATE).edit();
                    editor.putBoolean("login", true);
                    editor.putInt("id", GlobalVars.id);
                    editor.putString("email", GlobalVars.email);
                    editor.putInt("tel", GlobalVars.tel);
                    editor.putString("nom", GlobalVars.nom);
                    editor.putString("prenom", GlobalVars.prenom);
                    editor.putString("attribut", GlobalVars.attribut);
                    editor.putString("gouvernorat", GlobalVars.gouvernorat);
                    editor.putString("delegation", GlobalVars.delegation);
                    editor.putString("domaine", GlobalVars.domaine);
                    editor.putString("date_creation", GlobalVars.date_creation);
                    editor.putString("pw", GlobalVars.pw);
                    editor.apply();

                    // Finishing before the start leaves HomeActivity alone on the stack, so Back
                    // from home does not return to sign-in.
                    finish();
                    startActivity(new Intent(MainActivity.this, HomeActivity.class));
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                // Reached both when there is no connection and on any HTTP error status, which
                // RetrofitClient turns into an IOException.
                Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
            }
        });
    }

    private void getPW(String email) {
        mServise.getPW(email).enqueue(new Callback<APIValidation>() {
            @Override
            public void onResponse(Call<APIValidation> call, Response<APIValidation> response) {
                // Success and refusal differ only in the toast's style; the server's message is
                // shown in either case.
                if (response.body().isResult()) {
                    Toasty.success(MainActivity.this, response.body().getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    Toasty.error(MainActivity.this, response.body().getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<APIValidation> call, Throwable t) {
                Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
            }
        });
    }
}
