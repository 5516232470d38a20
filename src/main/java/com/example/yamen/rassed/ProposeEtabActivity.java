/*
 * Lets a signed-in user propose a new establishment: the screen fills three dropdowns from the
 * remote API, ties the delegation list to the chosen governorate, and on send posts the typed name
 * with the three selections and the user's identity held in GlobalVars. The type and governorate
 * requests start together in onCreate and may finish in either order. Each success replaces its
 * spinner's adapter, and each failure only shows a toast, which leaves that spinner empty. Each
 * governorate selection starts a new delegation request. A successful proposal and the back action
 * both close this screen and open HomeActivity.
 */
package com.example.yamen.rassed;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.example.yamen.rassed.Common.Common;
import com.example.yamen.rassed.Common.GlobalVars;
import com.example.yamen.rassed.Model.APILabels;
import com.example.yamen.rassed.Model.APIValidation;
import com.example.yamen.rassed.Remote.IMyAPI;

import es.dmoral.toasty.Toasty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProposeEtabActivity extends AppCompatActivity {
    Spinner sp_gouv,sp_dele,sp_typeetab;
    CircleButton send_button;
    EditText edt_etab;
    /**
     * API client from Common.getAPI(), shared by every list request and the send callback; it is
     * assigned in onCreate before any request is enqueued.
     */
    IMyAPI mServise ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_propose_etab);


        // The custom bar layout replaces the default title, and its back icon goes through
        // onBackPressed, so the bar icon and the system back button end the screen the same way.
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

        sp_gouv = findViewById(R.id.sp_gouv);
        sp_dele = findViewById(R.id.sp_dele);
        sp_typeetab = findViewById(R.id.sp_typeetab);
        send_button = findViewById(R.id.send_button);
        edt_etab = findViewById(R.id.edt_etab);


        mServise = Common.getAPI();

        // The call is asynchronous and onCreate returns before the list arrives; until then the
        // type spinner has no adapter, so getSelectedItem() returns null, which the send check
        // relies on.
        mServise.getTypesEtab("").enqueue(new Callback<APILabels>() {
            @Override
            public void onResponse(Call<APILabels> call, Response<APILabels> response) {

                try{
                    // A missing body, for example on an error status, makes getLabels() throw; the
                    // catch shows the exception message as a toast instead of crashing.
                    APILabels result = response.body();

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(ProposeEtabActivity.this,
                            R.layout.spinner_item,
                            result.getLabels());
                    // attach adapter to spinner
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sp_typeetab.setAdapter(adapter);
                }catch (Exception ex){
                    Toast.makeText(ProposeEtabActivity.this,ex.getMessage(),Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(Call<APILabels> call, Throwable t) {
                // A network or conversion failure only shows the connection message, with no
                // retry, so this spinner stays empty until the screen is opened again.
                Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();

            }
        });

        mServise.getGouvernorats("").enqueue(new Callback<APILabels>() {
            @Override
            public void onResponse(Call<APILabels> call, Response<APILabels> response) {

                try{
                    APILabels result = response.body();

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(ProposeEtabActivity.this,
                            R.layout.spinner_item,
                            result.getLabels());
                    // attach adapter to spinner
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sp_gouv.setAdapter(adapter);
                }catch (Exception ex){
                    Toast.makeText(ProposeEtabActivity.this,ex.getMessage(),Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(Call<APILabels> call, Throwable t) {
                Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();

            }
        });

        // The delegation list depends on the governorate: each selection enqueues a new delegation
        // request, and its response swaps sp_dele's adapter, which drops the previous delegation
        // choice.
        sp_gouv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The selected label text itself, not a position or id, is the value sent to the
                // server.
                mServise.getDelegations(sp_gouv.getSelectedItem().toString()).enqueue(new Callback<APILabels>() {
                    @Override
                    public void onResponse(Call<APILabels> call, Response<APILabels> response) {
                        try{
                            APILabels result = response.body();

                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(ProposeEtabActivity.this,
                                    R.layout.spinner_item,
                                    result.getLabels());
                            // attach adapter to spinner
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            sp_dele.setAdapter(adapter);
                        }catch (Exception ex){
                            Toast.makeText(ProposeEtabActivity.this,ex.getMessage(),Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<APILabels> call, Throwable t) {
                        Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();

                    }
                });
            }

            // Nothing is done when the selection clears, so the delegation list keeps its last
            // contents.
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The three spinner selections are sent as they stand; a spinner left empty by a
                // failed list request stops the send with the connection message.
                if (sp_gouv.getSelectedItem() == null || sp_dele.getSelectedItem() == null || sp_typeetab.getSelectedItem() == null) {
                    Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
                    return;
                }
                // Only the name's length is checked, without trimming, so a single space counts as
                // a name.
                if(edt_etab.getText().length()>0){
                // Arguments go in this order: email, given and family name joined by one space
                // (given "A" and family "B" give "A B"), governorate, delegation, typed name,
                // type.
                mServise.proposeEtablissement(GlobalVars.email,GlobalVars.prenom+" "+GlobalVars.nom,sp_gouv.getSelectedItem().toString(),sp_dele.getSelectedItem().toString(),edt_etab.getText().toString(),sp_typeetab.getSelectedItem().toString()).enqueue(new Callback<APIValidation>() {
                    @Override
                    public void onResponse(Call<APIValidation> call, Response<APIValidation> response) {
                        APIValidation rep = response.body();
                        // Only a true result gets feedback and navigation; a false result keeps
                        // the user on the form with no message.
                        if(rep.isResult()){

                            Toasty.success(ProposeEtabActivity.this, rep.getMessage(), Toast.LENGTH_LONG).show();
                            // Finishing removes this form from the back stack, so going back from
                            // the home screen does not show it again.
                            finish();
                            startActivity(new Intent(ProposeEtabActivity.this,HomeActivity.class));
                        }

                    }

                    @Override
                    public void onFailure(Call<APIValidation> call, Throwable t) {
                        Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();

                    }
                });
                }else{
                    Toasty.warning(ProposeEtabActivity.this, "عليك إدخال إسم المؤسسة التربوية المقترحة", Toast.LENGTH_LONG).show();
                }

            }
        });

    }
    /**
     * Back ends this screen and explicitly starts HomeActivity, so leaving lands on a fresh home
     * screen rather than on whatever was beneath this one.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();
        startActivity(new Intent(ProposeEtabActivity.this,HomeActivity.class));
    }
}
