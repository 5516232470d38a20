/*
 * Lets the signed-in user edit the profile held in GlobalVars. It reuses the registration layout
 * with a different title, a save icon and the domain row hidden. onCreate fills the text fields
 * from GlobalVars, then requests the attribute and governorate lists from the API, and each
 * response fills its spinner and preselects the stored value. Picking a governorate requests its
 * delegations, and picking the one attribute label that needs a domain shows and fills the domain
 * spinner. Saving copies every field back into GlobalVars and sends them with GlobalVars.id
 * through updateUser.
 */
package com.example.yamen.rassed;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.example.yamen.rassed.Model.APIResponse;
import com.example.yamen.rassed.Remote.IMyAPI;

import es.dmoral.toasty.Toasty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateProfileActivity extends AppCompatActivity {

    /**
     * Hidden at start; only the attribute listener shows it, and only for the one label that needs
     * a domain.
     */
    LinearLayout domaine_layout;
    EditText edt_prenom, edt_nom, edt_tel;
    Spinner spi_attribut, spi_gouvernorat, spi_delegation, spi_domaine;
    CircleButton btn_register;
    TextView tv_title;
    /**
     * Created once in onCreate by Common.getAPI and shared by every request on this screen,
     * including those started later by the spinner listeners.
     */
    IMyAPI mServise;

    /**
     * Scales by the screen's physical horizontal density over the 160 dpi baseline and rounds to
     * the nearest pixel: 10 dp at an xdpi of 320 gives 10 × 2 = 20 px.
     */
    private int convertDpToPx(int dp) {
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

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

        domaine_layout = findViewById(R.id.domaine_layout);
        domaine_layout.setVisibility(View.INVISIBLE);

        tv_title = findViewById(R.id.tv_title);
        tv_title.setText("تغيير معطيات ملفك الشخصي");

        btn_register = findViewById(R.id.btn_register);
        // The register button serves as the save button; only its icon changes.
        btn_register.setImageResource(R.drawable.save);

        edt_prenom = findViewById(R.id.edt_prenom);
        edt_prenom.setText(GlobalVars.prenom);

        edt_nom = findViewById(R.id.edt_nom);
        edt_nom.setText(GlobalVars.nom);

        edt_tel = findViewById(R.id.edt_tel);
        // A tel of 0 counts as no number, so the field stays empty instead of showing "0".
        if (GlobalVars.tel != 0) {
            edt_tel.setText(String.valueOf(GlobalVars.tel));
        }

        spi_attribut = findViewById(R.id.spi_attribut);

        spi_gouvernorat = findViewById(R.id.spi_gouvernorat);

        spi_delegation = findViewById(R.id.spi_delegation);

        spi_domaine = findViewById(R.id.spi_domaine);

        mServise = Common.getAPI();

        // Each list request here builds an adapter over the returned labels and then selects the
        // position of the stored GlobalVars value. The catch turns a missing body or any other
        // exception in that step into a toast with its message.
        mServise.getAttributs("").enqueue(new Callback<APILabels>() {
            @Override
            public void onResponse(Call<APILabels> call, Response<APILabels> response) {
                try {
                    APILabels result = response.body();

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(UpdateProfileActivity.this,
                            R.layout.spinner_item, result.getLabels());
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    spi_attribut.setAdapter(adapter);

                    spi_attribut.setSelection(adapter.getPosition(GlobalVars.attribut));
                } catch (Exception ex) {
                    Toast.makeText(UpdateProfileActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<APILabels> call, Throwable t) {
                // A network or parsing failure leaves this spinner without an adapter, so its
                // selected item is null and the save handler stops.
                Toasty.error(UpdateProfileActivity.this.getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
            }
        });

        mServise.getGouvernorats("").enqueue(new Callback<APILabels>() {
            @Override
            public void onResponse(Call<APILabels> call, Response<APILabels> response) {
                try {
                    APILabels result = response.body();

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(UpdateProfileActivity.this,
                            R.layout.spinner_item, result.getLabels());
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    spi_gouvernorat.setAdapter(adapter);

                    // Filling the governorate spinner makes the governorate listener fire, which
                    // loads the delegations for this governorate. The listener is already
                    // registered, because this callback runs on the main thread after onCreate
                    // returns.
                    spi_gouvernorat.setSelection(adapter.getPosition(GlobalVars.gouvernorat));
                } catch (Exception ex) {
                    Toast.makeText(UpdateProfileActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<APILabels> call, Throwable t) {
                Toasty.error(UpdateProfileActivity.this.getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
            }
        });

        // Runs on every governorate change, including the first selection made when the list
        // loads, and replaces the delegation adapter each time. The stored delegation is
        // preselected only if it is in the new list.
        spi_gouvernorat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mServise.getDelegations(spi_gouvernorat.getSelectedItem().toString()).enqueue(new Callback<APILabels>() {
                    @Override
                    public void onResponse(Call<APILabels> call, Response<APILabels> response) {
                        try {
                            APILabels result = response.body();

                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(UpdateProfileActivity.this,
                                    R.layout.spinner_item, result.getLabels());
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            spi_delegation.setAdapter(adapter);

                            spi_delegation.setSelection(adapter.getPosition(GlobalVars.delegation));
                        } catch (Exception ex) {
                            Toast.makeText(UpdateProfileActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<APILabels> call, Throwable t) {
                        Toasty.error(UpdateProfileActivity.this.getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Also fires when the attribute list first loads, so the domain row matches the stored
        // attribute from the start.
        spi_attribut.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only this exact label needs a domain; any other label goes to the else branch.
                if (spi_attribut.getSelectedItem().toString().equals("مسؤول محلي")) {
                    domaine_layout.setVisibility(View.VISIBLE);
                    mServise.getDomaines("").enqueue(new Callback<APILabels>() {
                        @Override
                        public void onResponse(Call<APILabels> call, Response<APILabels> response) {
                            try {
                                APILabels result = response.body();

                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(UpdateProfileActivity.this,
                                        R.layout.spinner_item, result.getLabels());
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                spi_domaine.setAdapter(adapter);

                                spi_domaine.setSelection(adapter.getPosition(GlobalVars.domaine));
                            } catch (Exception ex) {
                                Toast.makeText(UpdateProfileActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<APILabels> call, Throwable t) {
                            Toasty.error(UpdateProfileActivity.this.getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
                        }
                    });
                } else {
                    // A single blank item keeps spi_domaine's selected item non-null, so the save
                    // check passes and GlobalVars.domaine is saved as " " for attributes without a
                    // domain.
                    String[] array = {" "};
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(UpdateProfileActivity.this,
                            R.layout.spinner_item, array);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    spi_domaine.setAdapter(adapter);
                    domaine_layout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A spinner left empty by a failed list request stops the save with the
                // connection message, before any GlobalVars change.
                if (spi_attribut.getSelectedItem() == null || spi_gouvernorat.getSelectedItem() == null
                        || spi_delegation.getSelectedItem() == null || spi_domaine.getSelectedItem() == null) {
                    Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
                    return;
                }
                // GlobalVars is written before the request, so it holds the edited values whether
                // or not the server accepts them.
                GlobalVars.nom = edt_nom.getText().toString();

                GlobalVars.prenom = edt_prenom.getText().toString();

                // An empty field keeps the previous tel, so clearing the field never removes a
                // stored number. The field takes at most nine digits, which always fit an int.
                if (edt_tel.getText().length() > 0)
                    GlobalVars.tel = Integer.parseInt(edt_tel.getText().toString());

                // Every spinner is read as its displayed label, so the request carries text, not
                // positions.
                GlobalVars.attribut = spi_attribut.getSelectedItem().toString();

                GlobalVars.gouvernorat = spi_gouvernorat.getSelectedItem().toString();

                GlobalVars.delegation = spi_delegation.getSelectedItem().toString();

                GlobalVars.domaine = spi_domaine.getSelectedItem().toString();

                // Update user account
                mServise.updateUser(GlobalVars.nom, GlobalVars.prenom, GlobalVars.attribut,
                        GlobalVars.domaine, GlobalVars.tel, GlobalVars.gouvernorat, GlobalVars.delegation, GlobalVars.id)
                        .enqueue(new Callback<APIResponse>() {
                            @Override
                            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                                APIResponse result = response.body();

                                // If the error message contains the user's email, this screen
                                // closes and MainActivity opens. Any other error only shows the
                                // message and keeps the form open.
                                if (result.isError()) {
                                    Toasty.error(UpdateProfileActivity.this, result.getError_msg(), Toast.LENGTH_LONG).show();
                                    if (result.getError_msg().contains(GlobalVars.email)) {
                                        finish();
                                        startActivity(new Intent(UpdateProfileActivity.this, MainActivity.class));
                                    }
                                } else {
                                    Toasty.success(UpdateProfileActivity.this, "تمّ التحيين بنجاح", Toast.LENGTH_LONG).show();
                                    // Closing this screen as HomeActivity opens means going back
                                    // from HomeActivity does not return to the form.
                                    finish();
                                    startActivity(new Intent(UpdateProfileActivity.this, HomeActivity.class));
                                }
                            }

                            @Override
                            public void onFailure(Call<APIResponse> call, Throwable t) {
                                Toasty.error(UpdateProfileActivity.this.getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
                            }
                        });
            }
        });

    }

    /**
     * Going back closes this screen; the explicit finish runs after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }
}
