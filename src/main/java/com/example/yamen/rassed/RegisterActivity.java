/*
 * Collects the first part of a registration: family and given names, an optional phone number and
 * four server-filled lists (attribute, domain, governorate, delegation). The choices are stored in
 * GlobalVars static fields, and FinnishRegister is opened for the rest. The attribute, domain and
 * governorate lists are requested in parallel in onCreate, and delegations are requested again on
 * each governorate selection. The domain row starts invisible and is shown only while one
 * particular attribute label is selected; the same label decides whether the domain selection is
 * saved. Back asks for confirmation in a dialog styled with the app's font before finishing.
 */
package com.example.yamen.rassed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.example.yamen.rassed.Common.Common;
import com.example.yamen.rassed.Common.GlobalVars;
import com.example.yamen.rassed.Model.APILabels;
import com.example.yamen.rassed.Remote.IMyAPI;

import es.dmoral.toasty.Toasty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends AppCompatActivity {
    /**
     * API client shared by all list requests; assigned in onCreate before the first request is
     * enqueued.
     */
    IMyAPI mServise ;
    Spinner spi_gouvernorat,spi_delegation,spi_attribut,spi_domaine;
    CircleButton btn_register;
    EditText edt_prenom,edt_nom,edt_tel;
    LinearLayout domaine_layout;
    /**
     * Scales dp by the system display's horizontal dpi over the 160-dpi baseline and rounds, e.g.
     * 10 dp at 320 xdpi gives round(10 * 2.0) = 20 px; the division is in float, so fractional
     * ratios are kept.
     */
    private int convertDpToPx(int dp){
        return Math.round(dp*(Resources.getSystem().getDisplayMetrics().xdpi/ DisplayMetrics.DENSITY_DEFAULT));
    }
    private static final int DIALOG_ALERT = 10;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.general_actionbar);
        // The back icon in the custom bar routes through onBackPressed, so it shows the same
        // leave-confirmation dialog as the system back button.
        ImageView backIcon = getSupportActionBar().getCustomView().findViewById(R.id.back_icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));


        mServise = Common.getAPI();

        edt_prenom = findViewById(R.id.edt_prenom);
        edt_nom = findViewById(R.id.edt_nom);
        edt_tel = findViewById(R.id.edt_tel);


        spi_gouvernorat = findViewById(R.id.spi_gouvernorat);
        spi_delegation = findViewById(R.id.spi_delegation);
        spi_attribut = findViewById(R.id.spi_attribut);
        spi_domaine = findViewById(R.id.spi_domaine);

        btn_register = findViewById(R.id.btn_register);

        domaine_layout = findViewById(R.id.domaine_layout);
        // INVISIBLE rather than GONE keeps the row's space in the layout, so showing it later does
        // not shift the fields around it.
        domaine_layout.setVisibility(View.INVISIBLE);

        // Until this response arrives spi_attribut has no adapter, so no selection is reported and
        // the domain row stays hidden.
        mServise.getAttributs("").enqueue(new Callback<APILabels>() {
            @Override
            public void onResponse(Call<APILabels> call, Response<APILabels> response) {

                try{
                    // A missing body makes getLabels() throw; the catch turns that into a toast of
                    // the exception message and leaves the spinner empty.
                    APILabels result = response.body();

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(RegisterActivity.this,
                            R.layout.spinner_item,
                            result.getLabels());
                    // attach adapter to spinner
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spi_attribut.setAdapter(adapter);
                }catch (Exception ex){
                    Toast.makeText(RegisterActivity.this,ex.getMessage(),Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(Call<APILabels> call, Throwable t) {
                Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();

            }
        });

        // The callbacks above run on the main thread after onCreate returns, so this listener is
        // already attached when the attribute adapter is set and its first selection is reported.
        spi_attribut.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // An exact match on the label text sent by the server; any other label, including
                // one spaced differently, hides the domain row.
                if(spi_attribut.getSelectedItem().toString().equals("مسؤول محلي")){
                    domaine_layout.setVisibility(View.VISIBLE);
                }else{
                    domaine_layout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // The domain list loads whatever the attribute is, so it is already filled if the row is
        // shown later.
        mServise.getDomaines("").enqueue(new Callback<APILabels>() {
            @Override
            public void onResponse(Call<APILabels> call, Response<APILabels> response) {

                try{
                    APILabels result = response.body();

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(RegisterActivity.this,
                            R.layout.spinner_item,
                            result.getLabels());
                    // attach adapter to spinner
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spi_domaine.setAdapter(adapter);
                }catch (Exception ex){
                    Toast.makeText(RegisterActivity.this,ex.getMessage(),Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(Call<APILabels> call, Throwable t) {
                Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();

            }
        });




        mServise.getGouvernorats("").enqueue(new Callback<APILabels>() {
            @Override
            public void onResponse(Call<APILabels> call, Response<APILabels> response) {

                try{
                    APILabels result = response.body();

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(RegisterActivity.this,
                            R.layout.spinner_item,
                            result.getLabels());
                    // attach adapter to spinner
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spi_gouvernorat.setAdapter(adapter);
                }catch (Exception ex){
                    Toast.makeText(RegisterActivity.this,ex.getMessage(),Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(Call<APILabels> call, Throwable t) {
                Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();

            }
        });

        // Each governorate selection refetches the delegations, and the response replaces
        // spi_delegation's adapter, so the previous delegation choice is lost.
        spi_gouvernorat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The governorate's label text is the value sent to the server to pick its
                // delegations.
                mServise.getDelegations(spi_gouvernorat.getSelectedItem().toString()).enqueue(new Callback<APILabels>() {
                    @Override
                    public void onResponse(Call<APILabels> call, Response<APILabels> response) {
                        try{
                            APILabels result = response.body();

                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(RegisterActivity.this,
                                    R.layout.spinner_item,
                                    result.getLabels());
                            // attach adapter to spinner
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spi_delegation.setAdapter(adapter);
                        }catch (Exception ex){
                            Toast.makeText(RegisterActivity.this,ex.getMessage(),Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<APILabels> call, Throwable t) {
                        // On failure the delegation spinner keeps its previous list, which may
                        // belong to an earlier governorate, or stays empty if none loaded yet.
                        Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();

                    }
                });
            }

            // A cleared selection triggers nothing; the delegation list keeps its last contents.
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Checks and saving happen only on click, and nothing is written to GlobalVars unless
        // every required field passes, so a rejected tap leaves the earlier values in place.
        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The family and given names are required, and so is a selection in each list
                // (a failed list request leaves its spinner empty). The phone field is optional.
                if(edt_nom.getText().length()>0 && edt_prenom.getText().length()>0 && spi_attribut.getSelectedItem() != null
                        && spi_gouvernorat.getSelectedItem() != null && spi_delegation.getSelectedItem() != null
                        && (spi_domaine.getSelectedItem() != null || domaine_layout.getVisibility() != View.VISIBLE)){


                    // The domain part of the check above demands a domain only while its row is
                    // visible; with the row hidden, an empty domain list still lets the form
                    // through.
                    GlobalVars.nom = edt_nom.getText().toString();
                    GlobalVars.prenom = edt_prenom.getText().toString();
                    // The phone is parsed only when something was typed; otherwise GlobalVars.tel
                    // keeps whatever value it already held.
                    if(edt_tel.getText().length() > 0   ){
                        GlobalVars.tel = Integer.parseInt(edt_tel.getText().toString());
                    }

                    GlobalVars.attribut = spi_attribut.getSelectedItem().toString();
                    GlobalVars.gouvernorat = spi_gouvernorat.getSelectedItem().toString();
                    GlobalVars.delegation = spi_delegation.getSelectedItem().toString();
                    // This reads the same current attribute as the visibility listener, so when
                    // this branch runs the row is visible and the check above already required a
                    // non-null domain; other attributes store a single space as the domain.
                    if(spi_attribut.getSelectedItem().toString().equals("مسؤول محلي")){
                        GlobalVars.domaine = spi_domaine.getSelectedItem().toString();
                    }else{
                        GlobalVars.domaine = " ";
                    }


                    // This activity is not finished, so going back from FinnishRegister returns
                    // here with the fields still filled in.
                    startActivity(new Intent(RegisterActivity.this,FinnishRegister.class));
                }else{
                    Toasty.warning(getApplicationContext(), "عليك إدخال كل المعطيات التي عليها علامة (*)", Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    /**
     * super is not called, so back never closes the screen directly; only the dialog's positive
     * button finishes it, and the negative button just dismisses the dialog.
     */
    @Override
    public void onBackPressed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("هل تريد المغادرة؟");
        builder.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        })
                .setNegativeButton("لا", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // show() must come first: the dialog's message and button views exist only once it is
        // shown, so the lookups below would return null before it.
        final AlertDialog dialog = builder.create();
        dialog.show();

        TextView textView = dialog.findViewById(android.R.id.message);
        // button1 and button2 are the positive and negative buttons set on the builder above.
        Button b = dialog.findViewById(android.R.id.button1);
        Button b2 = dialog.findViewById(android.R.id.button2);

        // The bundled font resource is applied to the message and both buttons, so the whole
        // dialog uses the app's typeface.
        Typeface typeface = ResourcesCompat.getFont(this, R.font.itc);
        textView.setTypeface(typeface);
        b.setTypeface(typeface);
        b2.setTypeface(typeface);


    }
}
