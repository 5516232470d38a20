/*
 * Collects optional report filters on one screen and hands them back to the calling activity as
 * string extras. onCreate fills each spinner from the server through IMyAPI, putting a blank entry
 * first. The spinners are linked in a cascade: picking a governorate reloads the delegations, and
 * picking a delegation or an establishment type reloads the establishments. The date comes from a
 * DatePickerDialog and is shown as text in tv_date. The filter button packs every choice into the
 * result, with a single space standing for "none", and finishes; going back finishes with
 * RESULT_CANCELED instead.
 */
package com.example.yamen.rassed;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.example.yamen.rassed.Common.Common;
import com.example.yamen.rassed.Model.APILabels;
import com.example.yamen.rassed.Remote.IMyAPI;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FilterActivity extends AppCompatActivity {

    CircleButton btn_filter;
    Spinner spi_gouvernorat,spi_delegation,spi_etablissement,spi_type,spi_place,spi_typeetab;
    TextView tv_date;

    /**
     * Assigned from Common.getAPI() in onCreate; every list request in this screen goes through
     * it.
     */
    IMyAPI mServise;
    /**
     * Assigned in onCreate after the tv_date click listener is registered. This works because the
     * field is only read when the user taps the date, which can only happen after onCreate has
     * finished.
     */
    DatePickerDialog.OnDateSetListener mDateSetListener;


    /**
     * Reads the default display's size into a Point and returns its x value in pixels;
     * getDisplayHeightPx does the same and returns y.
     */
    int getDisplayWidthPx(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }
    int getDisplayHeightPx(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        // The custom action bar replaces the standard title. Its back icon calls onBackPressed, so
        // it gives the same canceled result as the system back button.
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

        btn_filter = findViewById(R.id.btn_filter);
        spi_gouvernorat = findViewById(R.id.spi_gouvernorat);
        spi_delegation = findViewById(R.id.spi_delegation);
        spi_etablissement = findViewById(R.id.spi_etablissement);
        spi_type = findViewById(R.id.spi_type_probleme);
        spi_place = findViewById(R.id.spi_place_probleme);
        spi_typeetab = findViewById(R.id.spi_typeetab);
        tv_date = findViewById(R.id.tv_date);

        // A single space, not an empty string, is the "no value" marker used throughout this
        // screen. The filter button sends tv_date's text unchanged, so an unpicked date arrives as
        // " ".
        tv_date.setText(" ");
        tv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker always opens on the current date, not on a date chosen earlier.
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(FilterActivity.this,R.style.DialogTheme,mDateSetListener,year,month,day);
                dialog.setCancelable(true);
                // Cancelling the picker clears the date, so backing out of the dialog also drops
                // any earlier choice.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        tv_date.setText(" ");
                    }
                });
                dialog.show();
            }
        });
        mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months are zero-based
                month=month+1;
                // Produces year-month-day with no zero padding. For example, picker month 2 and
                // day 7 become the year, then 3, then 7, joined by hyphens.
                tv_date.setText(String.valueOf(year)+"-"+String.valueOf(month)+"-"+String.valueOf(day));
            }
        };
        //gouvernorat
        mServise.getGouvernorats("").enqueue(new Callback<APILabels>() {
            @Override
            public void onResponse(Call<APILabels> call, Response<APILabels> response) {
                // This is the pattern every list below follows. A blank " " is put first, so
                // labels [A, B] become [" ", A, B] and position 0 means "no filter". When the
                // response is not 2xx, Retrofit gives a null body, so getLabels throws and control
                // drops into the catch. Once the adapter is set, the spinner selects position 0 on
                // layout, which fires its OnItemSelectedListener and starts the delegation load.
                try{
                    APILabels result = response.body();
                    String[] s = {" "};
                    String[] labels = result.getLabels();
                    List<String> list1 = new ArrayList<>(Arrays.asList(s));
                    list1.addAll(Arrays.asList(labels));
                    labels = list1.toArray(new String[0]);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(FilterActivity.this, R.layout.spinner_item, labels);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spi_gouvernorat.setAdapter(adapter);
                }catch (Exception e){

                }

            }

            @Override
            public void onFailure(Call<APILabels> call, Throwable t) {
                // This only shows a toast. The spinner then never gets an adapter, its selection
                // stays null, and the filter button sends " " for it.
                Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
            }
        });
        spi_gouvernorat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The selection is read from the spinner rather than from the position argument.
                // Picking the blank entry still sends a request, with " " as the governorate.
                mServise.getDelegations(spi_gouvernorat.getSelectedItem().toString()).enqueue(new Callback<APILabels>() {
                    @Override
                    public void onResponse(Call<APILabels> call, Response<APILabels> response) {
                        try{APILabels result = response.body();
                            String[] s = {" "};
                            String[] labels = result.getLabels();
                            List<String> list1 = new ArrayList<>(Arrays.asList(s));
                            list1.addAll(Arrays.asList(labels));
                            labels = list1.toArray(new String[0]);
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(FilterActivity.this, R.layout.spinner_item, labels);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spi_delegation.setAdapter(adapter);
                        }catch (Exception e){
                            // the previous governorate's delegations are no longer offered
                            spi_delegation.setAdapter(new ArrayAdapter<String>(FilterActivity.this, R.layout.spinner_item, new String[]{" "}));
                            Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
                        }

                    }

                    @Override
                    public void onFailure(Call<APILabels> call, Throwable t) {
                        // On a network failure the delegation spinner keeps the list it had
                        // before, unlike the catch branch above, which empties it.
                        Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        //delegation
        spi_delegation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Establishments are filtered by governorate, delegation and establishment type.
                // The type falls back to " " because its list is filled by a separate request and
                // may have no adapter yet.
                mServise.getEtablissements(spi_gouvernorat.getSelectedItem().toString(),spi_delegation.getSelectedItem().toString(),spi_typeetab.getSelectedItem()==null?" ":spi_typeetab.getSelectedItem().toString()).enqueue(new Callback<APILabels>() {
                    @Override
                    public void onResponse(Call<APILabels> call, Response<APILabels> response) {
                        try{APILabels result = response.body();
                            String[] s = {" "};
                            String[] labels = result.getLabels();
                            List<String> list1 = new ArrayList<>(Arrays.asList(s));
                            list1.addAll(Arrays.asList(labels));
                            labels = list1.toArray(new String[0]);
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(FilterActivity.this, R.layout.spinner_item, labels);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spi_etablissement.setAdapter(adapter);
                        }catch (Exception e){
                            // the previous delegation's establishments are no longer offered
                            spi_etablissement.setAdapter(new ArrayAdapter<String>(FilterActivity.this, R.layout.spinner_item, new String[]{" "}));
                            Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
                        }

                    }

                    @Override
                    public void onFailure(Call<APILabels> call, Throwable t) {
                        // As with delegations, a network failure leaves the previous establishment
                        // list in place.
                        Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        //typeetab
        mServise.getTypesEtab("").enqueue(new Callback<APILabels>() {
            @Override
            public void onResponse(Call<APILabels> call, Response<APILabels> response) {
                // The type list loads independently of the governorate cascade, so it may arrive
                // before or after the delegations.
                try{
                    APILabels result = response.body();
                    String[] s = {" "};
                    String[] labels = result.getLabels();
                    List<String> list1 = new ArrayList<>(Arrays.asList(s));
                    list1.addAll(Arrays.asList(labels));
                    labels = list1.toArray(new String[0]);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(FilterActivity.this, R.layout.spinner_item, labels);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spi_typeetab.setAdapter(adapter);
                }catch (Exception e){

                }

            }

            @Override
            public void onFailure(Call<APILabels> call, Throwable t) {
                Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
            }
        });
        //typeetab
        spi_typeetab.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // All three spinners must already have adapters, because getSelectedItem returns
                // null while a spinner has none. Without this guard, a type list that arrives
                // before the governorate or delegation list would throw on toString.
                if(spi_gouvernorat.getSelectedItem()!=null && spi_delegation.getSelectedItem()!=null && spi_typeetab.getSelectedItem()!=null)
                {
                    mServise.getEtablissements(spi_gouvernorat.getSelectedItem().toString(),spi_delegation.getSelectedItem().toString(),spi_typeetab.getSelectedItem().toString()).enqueue(new Callback<APILabels>() {
                        @Override
                        public void onResponse(Call<APILabels> call, Response<APILabels> response) {
                            try{
                                APILabels result = response.body();
                                String[] s = {" "};
                                String[] labels = result.getLabels();
                                List<String> list1 = new ArrayList<>(Arrays.asList(s));
                                list1.addAll(Arrays.asList(labels));
                                labels = list1.toArray(new String[0]);
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(FilterActivity.this, R.layout.spinner_item, labels);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spi_etablissement.setAdapter(adapter);
                            }catch (Exception e){
                                // A bad response resets the establishments to only the blank entry
                                // and shows no toast.
                                String[] s = {" "};
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(FilterActivity.this, R.layout.spinner_item, s);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spi_etablissement.setAdapter(adapter);
                            }

                        }

                        @Override
                        public void onFailure(Call<APILabels> call, Throwable t) {
                            // A network failure does the same silently, unlike the other failure
                            // callbacks in this screen, which show a toast.
                            String[] s = {" "};
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(FilterActivity.this, R.layout.spinner_item, s);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spi_etablissement.setAdapter(adapter);
                        }
                    });
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        //typeprobleme
        mServise.getTypeProbleme("").enqueue(new Callback<APILabels>() {
            @Override
            public void onResponse(Call<APILabels> call, Response<APILabels> response) {
                try{
                    APILabels result = response.body();
                    String[] s = {" "};
                    String[] labels = result.getLabels();
                    List<String> list1 = new ArrayList<>(Arrays.asList(s));
                    list1.addAll(Arrays.asList(labels));
                    labels = list1.toArray(new String[0]);
                    // The type and place spinners use spinner_items_2 for their closed view; the
                    // others use spinner_item.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(FilterActivity.this, R.layout.spinner_items_2, labels);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spi_type.setAdapter(adapter);
                }catch (Exception e){

                }

            }

            @Override
            public void onFailure(Call<APILabels> call, Throwable t) {
                Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
            }
        });
        //placeprobleme
        mServise.getPlaceProbleme("").enqueue(new Callback<APILabels>() {
            @Override
            public void onResponse(Call<APILabels> call, Response<APILabels> response) {
                try{
                    APILabels result = response.body();
                    String[] s = {" "};
                    String[] labels = result.getLabels();
                    List<String> list1 = new ArrayList<>(Arrays.asList(s));
                    list1.addAll(Arrays.asList(labels));
                    labels = list1.toArray(new String[0]);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(FilterActivity.this, R.layout.spinner_items_2, labels);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spi_place.setAdapter(adapter);
                }catch (Exception e){

                }


            }

            @Override
            public void onFailure(Call<APILabels> call, Throwable t) {
                Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
            }
        });

        //btn_filter
        btn_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Seven keys are sent: date, gouv, dele, etab, typeetab, type and place. Each key
                // is set on every click, so the receiver never finds an extra missing.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("date",tv_date.getText().toString());
                // A null selection means the spinner never got an adapter, because its request
                // failed or has not been answered yet. It is sent as " ", the same marker as the
                // blank entry.
                if(spi_gouvernorat.getSelectedItem()!=null) {
                    resultIntent.putExtra("gouv",spi_gouvernorat.getSelectedItem().toString());
                }
                else{
                    resultIntent.putExtra("gouv"," ");
                }
                if(spi_delegation.getSelectedItem()!=null) {
                    resultIntent.putExtra("dele",spi_delegation.getSelectedItem().toString());
                }
                else
                {
                    resultIntent.putExtra("dele"," ");
                }
                if(spi_etablissement.getSelectedItem()!=null) {
                    resultIntent.putExtra("etab",spi_etablissement.getSelectedItem().toString());
                }
                else{
                    resultIntent.putExtra("etab"," ");
                }
                if(spi_typeetab.getSelectedItem()!=null) {
                    resultIntent.putExtra("typeetab",spi_typeetab.getSelectedItem().toString());
                }
                else{
                    resultIntent.putExtra("typeetab"," ");
                }
                if(spi_type.getSelectedItem()!=null) {
                    resultIntent.putExtra("type",spi_type.getSelectedItem().toString());
                }
                else{
                    resultIntent.putExtra("type"," ");
                }
                if(spi_place.getSelectedItem()!=null) {
                    resultIntent.putExtra("place",spi_place.getSelectedItem().toString());
                }
                else{
                    resultIntent.putExtra("place"," ");
                }
                // RESULT_OK is set only here; every other way out of this screen goes through
                // onBackPressed.
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Returns an empty Intent with RESULT_CANCELED, so the caller should not read any filter
        // extras. The screen ends through finish rather than the superclass back handling.
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, resultIntent);
        finish();
    }
}
