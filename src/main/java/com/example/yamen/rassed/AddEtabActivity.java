/*
 * Fills four chained spinners from the server and posts the user's choice. onCreate sets up the
 * custom action bar and the listeners, then requests the sp_gouv and sp_typeetab lists. A
 * selection in sp_gouv loads sp_dele, and a selection in sp_dele or sp_typeetab reloads sp_etab
 * from all three current selections. The round button sends the chosen labels with the user id,
 * and a true result closes this screen and opens HomeActivity. Every request is an asynchronous
 * Retrofit call through mServise, so a spinner fills only when its own response comes back.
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
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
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

public class AddEtabActivity extends AppCompatActivity {


    /**
     * Set once in onCreate from Common.getAPI(). Every set* method and addEtablissement send their
     * requests through it.
     */
    IMyAPI mServise;

    CircleButton button;

    /**
     * sp_gouv and sp_typeetab load at start. sp_dele depends on sp_gouv, and sp_etab depends on
     * sp_gouv, sp_dele and sp_typeetab. Each response replaces the spinner's whole adapter.
     */
    Spinner sp_gouv,sp_dele,sp_etab,sp_typeetab;



    TextView btn_new_etab;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_etab);
        // The custom layout replaces the default title bar. back_icon is looked up inside that
        // custom view, so setCustomView must run before the lookup.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled( true );
        getSupportActionBar().setCustomView(R.layout.general_actionbar);
        ImageView backIcon = getSupportActionBar().getCustomView().findViewById( R.id.back_icon );
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through this class's onBackPressed, so the back icon also opens
                // HomeActivity instead of only closing this screen.
                onBackPressed();
            }
        });
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        sp_gouv = findViewById(R.id.sp_gouv);
        sp_dele = findViewById(R.id.sp_dele);
        sp_etab = findViewById(R.id.sp_etab);
        sp_typeetab = findViewById(R.id.sp_typeetab);
        button =findViewById(R.id.button);
        btn_new_etab =findViewById(R.id.btn_new_etab);


        btn_new_etab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Finishing first removes this screen from the back stack, so going back from
                // ProposeEtabActivity does not return here.
                finish();
                startActivity(new Intent(AddEtabActivity.this,ProposeEtabActivity.class));
            }
        });



        // Must be assigned before the two calls below, because they send their requests at once.
        mServise = Common.getAPI();
        setGouvernorat();
        setTypeetab();

        // A spinner also reports a selection when an adapter is first attached. Loading sp_gouv's
        // list therefore triggers the first setDelegation without any tap from the user.
        sp_gouv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Replacing sp_dele's adapter fires sp_dele's own listener in turn, which chains
                // on to setEtablissement.
                setDelegation();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sp_dele.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The sp_etab query uses the sp_dele selection, so any change there needs a fresh
                // list.
                setEtablissement();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sp_typeetab.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The sp_typeetab selection is also part of the sp_etab query, so changing it
                // reloads the list as well.
                setEtablissement();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

       button.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               addEtablissement();
           }
       });


    }

    /**
     * Sends the user id with the selected labels as text, not ids. A spinner left empty by a
     * failed list request stops the send with the connection message.
     */
    void addEtablissement(){
        // sp_typeetab is not part of the request, so it is not checked here.
        if (sp_etab.getSelectedItem() == null || sp_dele.getSelectedItem() == null || sp_gouv.getSelectedItem() == null) {
            Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
            return;
        }
        mServise.setEtablissementToUser(GlobalVars.id,sp_etab.getSelectedItem().toString(),
                sp_dele.getSelectedItem().toString(),sp_gouv.getSelectedItem().toString())
                .enqueue(new Callback<APIValidation>() {
                    @Override
                    public void onResponse(Call<APIValidation> call, Response<APIValidation> response) {

                        // Only a true result leaves the screen. A false result shows nothing and
                        // keeps the form as it is.
                        if(response.body().isResult()){
                            Toasty.info(AddEtabActivity.this,response.body().getMessage(),Toast.LENGTH_LONG).show();
                            // Finishing before starting HomeActivity keeps back from home from
                            // reopening this form.
                            finish();
                            startActivity(new Intent(AddEtabActivity.this,HomeActivity.class));
                        }

                    }

                    @Override
                    public void onFailure(Call<APIValidation> call, Throwable t) {

                        Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم",Toast.LENGTH_LONG,true).show();


                    }
                });
    }

    void setGouvernorat(){

        // Attaching the adapter here fires sp_gouv's listener, which starts the sp_dele request.
        mServise.getGouvernorats("").enqueue(new Callback<APILabels>() {
            @Override
            public void onResponse(Call<APILabels> call, Response<APILabels> response) {

                // A missing label list leaves the spinner as it was and says so.
                try{
                    APILabels  result = response.body();
                ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(AddEtabActivity.this,R.layout.spinner_item,result.getLabels());
                adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sp_gouv.setAdapter(adapter1);

                }catch (Exception e){
                    Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
                }


            }

            @Override
            public void onFailure(Call<APILabels> call, Throwable t) {
                // On a network failure sp_gouv stays empty, and the null check in addEtablissement
                // then blocks sending.
                Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
            }
        });
    }

    void setTypeetab(){

        mServise.getTypesEtab("").enqueue(new Callback<APILabels>() {
            @Override
            public void onResponse(Call<APILabels> call, Response<APILabels> response) {

                // Errors are dropped without a message. sp_typeetab then stays empty, and
                // setEtablissement sends nothing while its selection is null.
                try{
                    APILabels  result = response.body();
                    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(AddEtabActivity.this,R.layout.spinner_item,result.getLabels());
                    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sp_typeetab.setAdapter(adapter1);

                }catch (Exception e){

                }


            }

            @Override
            public void onFailure(Call<APILabels> call, Throwable t) {

            }
        });
    }

    void setDelegation(){
        // Only sp_gouv's selection listener calls this, so sp_gouv has a selected item at that
        // point.
        mServise.getDelegations(sp_gouv.getSelectedItem().toString()).enqueue(new Callback<APILabels>() {
            @Override
            public void onResponse(Call<APILabels> call, Response<APILabels> response) {

                try{
                    APILabels  result = response.body();
                    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(AddEtabActivity.this,R.layout.spinner_item,result.getLabels());
                    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sp_dele.setAdapter(adapter1);


                }catch (Exception e){

                }
            }

            @Override
            public void onFailure(Call<APILabels> call, Throwable t) {

            }
        });
    }

    void setEtablissement(){


        // sp_gouv and sp_typeetab load in parallel, so the first trigger can come before every
        // list has arrived. In that case no request goes out, and a later selection triggers the
        // load again.
        if (sp_gouv.getSelectedItem()!=null&&sp_dele.getSelectedItem()!=null&&sp_typeetab.getSelectedItem()!=null){

            mServise.getEtablissements(sp_gouv.getSelectedItem().toString(),sp_dele.getSelectedItem().toString(),
                    sp_typeetab.getSelectedItem().toString() ).enqueue(new Callback<APILabels>() {
                @Override
                public void onResponse(Call<APILabels> call, Response<APILabels> response) {

                    try{
                        APILabels  result = response.body();
                        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(AddEtabActivity.this,R.layout.spinner_item,result.getLabels());
                        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        sp_etab.setAdapter(adapter1);


                    }catch (Exception e){

                        // A one-item blank list replaces any list left from an earlier choice, so
                        // entries that no longer match the selections cannot be picked.
                        String[] s = {" "};
                        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(AddEtabActivity.this,R.layout.spinner_item,s);
                        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        sp_etab.setAdapter(adapter1);

                    }
                }

                @Override
                public void onFailure(Call<APILabels> call, Throwable t) {


                    // The same blank list is used on a network failure, to clear the old entries
                    // in the same way.
                    String[] s = {" "};
                    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(AddEtabActivity.this,R.layout.spinner_item,s);
                    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sp_etab.setAdapter(adapter1);

                }
            });
        }



    }

    @Override
    public void onBackPressed() {
        // Back always opens a new HomeActivity and drops this screen, whichever screen opened it.
        finish();
        startActivity(new Intent(this,HomeActivity.class));
    }


}
