/*
 * Shows the signed-in user's notification feed as cards in a pull-to-refresh list, with a
 * navigation drawer and an arc menu for filtering, sending a notification and capturing photos or
 * video. Three loaders each refill the shared static notificationCards vector from a Retrofit
 * response and install a new NotificationAdapter, and whatRefresh records which loader ran so that
 * refresh and Back repeat or reset that view. Filter criteria come back from FilterActivity
 * through onActivityResult and are kept in fields for later refreshes. Sending first checks
 * nb_etab, fetched in onCreate, then lists the user's establishments in a dialog; capture goes
 * through EasyPermissions to the system camera.
 */
package com.example.yamen.rassed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.baoyz.widget.PullRefreshLayout;
import com.example.yamen.rassed.Common.Common;
import com.example.yamen.rassed.Common.GlobalVars;
import com.example.yamen.rassed.Model.APICount;
import com.example.yamen.rassed.Model.APIEtablissements;
import com.example.yamen.rassed.Model.APINotification;
import com.example.yamen.rassed.Remote.IMyAPI;
import com.sa90.materialarcmenu.ArcMenu;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import mehdi.sakout.fancybuttons.FancyButton;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * View references and the last filter criteria are instance fields, while cp, notificationCards,
 * etabCards, whatRefresh, index, keyPhoto and keyVideo are static, so they outlive one activity
 * instance and are shared by every HomeActivity.
 */
public class HomeActivity extends AppCompatActivity {
    static int cp = 0;
    private DrawerLayout mDrawerLayout;

    /**
     * Backing list for the feed. It is cleared on each server answer, successful or flagged as an
     * error, and the same Vector instance is handed to every new NotificationAdapter.
     */
    static Vector<NotificationCard> notificationCards = new Vector<>();
    /**
     * Establishment rows for the send dialog, rebuilt by loadEtabs before each EtabAdapter is
     * created.
     */
    static Vector<EtabCard> etabCards = new Vector<>();
    private ActionBarDrawerToggle mToggle;
    TextView name_user;
    TextView email_user;
    RecyclerView recyclerView;
    RecyclerView recyclerView1;
    IMyAPI mServise;
    FancyButton bt_add_etab;
    FancyButton bt_add_jard;
    ImageView img_add_etab;
    ImageView img_add_jard;
    FloatingActionButton btn_video;
    FloatingActionButton btn_photo;
    ProgressDialog progressDialog;
    /**
     * Which list is on screen: 0 for the full feed from load, 1 for the user's own notifications
     * from loadByUser, 2 for the filtered list from LoadByFormulaire. It is set before the
     * matching request starts and read by pull-to-refresh and onBackPressed.
     */
    static int whatRefresh = 0;
    CardView card_add_jard;
    CardView card_add;
    MenuItem menu_refresh;
    PullRefreshLayout refreshLayout;
    // filter criteria
    String date_notification, gouvernorat, delegation, etablissement, typeEtab, type_p, place_p;
    /**
     * Counter appended to capture file names so that two files made within the same second still
     * get different names; it only grows, and being static it carries across activity instances.
     */
    private static int index = 0;
    static boolean keyPhoto = false;
    static boolean keyVideo = false;
    ArcMenu arcmenu;
    FloatingActionButton btn_mynotifications;
    FloatingActionButton btn_filter;
    WebView web_about;
    /**
     * Count of establishments linked to the user, -1 until the count request in onCreate answers.
     * Only the value 0 triggers the prompt to add one; -1 and any positive count both open the
     * establishment dialog.
     */
    int nb_etab = -1;
    /**
     * Builds the screen in this order: custom action bar with an about icon, drawer toggle,
     * refresh and drawer listeners, the filter button, the establishment count request, the send
     * button, the list, the drawer header, the first full load, and the capture buttons. The
     * arcmenu field is looked up after the send and filter listeners are attached, which works
     * because click listeners only fire after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Reset because whatRefresh is static and could still hold the filter or my-notifications
        // mode left by an earlier instance.
        whatRefresh = 0 ;
        // DISPLAY_SHOW_CUSTOM replaces the title area with home_actionbar, whose about icon is
        // looked up from the custom view and opens the about dialog.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.home_actionbar);
        ImageView aboutIcon = getSupportActionBar().getCustomView().findViewById(R.id.about_icon);
        aboutIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCustomDialog();
            }
        });

        mDrawerLayout = findViewById(R.id.mDrawerLayout);
        // The open and close strings are the accessibility descriptions of the toggle; syncState
        // then aligns the drawer icon with the drawer's current state, and onOptionsItemSelected
        // later lets the toggle consume the home button.
        mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close);
        mDrawerLayout.addDrawerListener(mToggle);
        mToggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // pull to refresh
        refreshLayout = findViewById(R.id.refreshLayout);
        // Pull-to-refresh repeats whichever list is current, without a blocking progress dialog
        // because the layout's own spinner is already visible; mode 2 reuses the criteria stored
        // by onActivityResult.
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(whatRefresh == 0)
                    load(false);
                if(whatRefresh == 1)
                    loadByUser(false);
                if(whatRefresh == 2)
                    LoadByFormulaire();
            }
        });


        NavigationView navigationView = findViewById(R.id.mNavigationView);
        // Each drawer item is tested in its own if rather than an else chain; whichever matches,
        // the drawer is closed afterwards and the selection is reported as handled.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                // Full feed with a blocking progress dialog.
                if (item.getItemId() == R.id.menu_refresh) {
                    whatRefresh = 0;
                    load(true);
                }
                // Only the notifications created by the signed-in user, again with a blocking
                // dialog.
                if(item.getItemId() == R.id.menu_myNotis){
                    whatRefresh = 1;
                    loadByUser(true);
                }

                // whatRefresh becomes 2 before the filter screen opens; if the user cancels there,
                // onActivityResult puts it back to 0 and reloads the full feed.
                if (item.getItemId() == R.id.menu_filtre) {
                    whatRefresh = 2;
                    Intent intent = new Intent(HomeActivity.this, FilterActivity.class);
                    startActivityForResult(intent, 1980);
                }
                // Same gate as the arc menu's send button: when the profile has no establishment,
                // the user is asked in an Arabic dialog whether to add one, otherwise the
                // establishment dialog opens.
                if (item.getItemId() == R.id.menu_addNotif) {
                    if(nb_etab == 0){
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(HomeActivity.this);
                        builder1.setMessage("حتى ترسل إشعارا عليك إضافة مؤسسة تربوية في ملفك." + "\n" + " هل ترغب في ذلك؟");
                        builder1.setPositiveButton(
                                "نعم",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // finish runs before startActivity, so this screen leaves
                                        // the back stack and AddEtabActivity takes its place.
                                        finish();
                                        startActivity(new Intent(HomeActivity.this, AddEtabActivity.class));
                                    }
                                });
                        builder1.setNegativeButton(
                                "لا",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog alert11 = builder1.create();
                        // The message and button views of an AlertDialog exist only after show, so
                        // the itc font is applied to them afterwards.
                        alert11.show();

                        TextView textView = alert11.findViewById(android.R.id.message);
                        Button b = alert11.findViewById(android.R.id.button1);
                        Button b1 = alert11.findViewById(android.R.id.button2);
                        Typeface face = ResourcesCompat.getFont(HomeActivity.this, R.font.itc);
                        textView.setTypeface(face);
                        b.setTypeface(face);
                        b1.setTypeface(face);
                    }
                    else {
                        showCustomDialog1();
                    }

                }
                if (item.getItemId() == R.id.menu_edit) {
                    startActivity(new Intent(HomeActivity.this, UpdateProfileActivity.class));
                }
                if (item.getItemId() == R.id.menu_new_pw) {
                    startActivity(new Intent(HomeActivity.this, NewPwActivity.class));
                }
                if (item.getItemId() == R.id.menu_disconnect) {
                  // Setting the id to -1 signs out in memory; the home screen is finished so that
                  // Back from MainActivity does not return here.
                  GlobalVars.id = -1;
                    finish();
                  startActivity(new Intent(HomeActivity.this, MainActivity.class));
                }

                mDrawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }
        });


        // filter

        btn_filter = findViewById(R.id.btn_filter);
        // Closes the arc menu, marks filter mode and opens the filter screen with request code
        // 1980, the code onActivityResult checks.
        btn_filter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                arcmenu.toggleMenu();
                whatRefresh = 2;
                Intent intent = new Intent(HomeActivity.this, FilterActivity.class);
                startActivityForResult(intent, 1980);
            }
        }
        );

        // number of establishments of the user

        mServise = Common.getAPI();

        // Asynchronous count of the user's establishments; until this callback runs, nb_etab stays
        // at its initial -1.
        mServise.nbEtabByUser(GlobalVars.id).enqueue(new Callback<APICount>(){
            @Override
            public void onResponse(Call<APICount> call, Response<APICount> response) {
                // The stored count decides, in both send paths, between the add-establishment
                // prompt and the establishment dialog.
                nb_etab = response.body().getCount();
            }

            @Override
            public void onFailure(Call<APICount> call, Throwable t) {
                // A transport failure leaves nb_etab at -1 and only shows an Arabic error toast.
                Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
            }
        });

        // add a notification
        btn_mynotifications = findViewById(R.id.btn_mynotifications);
        // Send-notification button in the arc menu; it repeats the logic of the drawer's
        // menu_addNotif branch.
        btn_mynotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                arcmenu.toggleMenu();
                // Zero establishments leads to the yes or no prompt; any other value, including
                // the -1 still waiting for the server, goes to showCustomDialog1.
                if(nb_etab == 0){
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(HomeActivity.this);
                    builder1.setMessage("حتى ترسل إشعارا عليك إضافة مؤسسة تربوية في ملفك." + "\n" + " هل ترغب في ذلك؟");
                    builder1.setPositiveButton(
                            "نعم",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // As in the drawer branch, this screen is finished first so
                                    // AddEtabActivity replaces it on the back stack.
                                    finish();
                                    startActivity(new Intent(HomeActivity.this, AddEtabActivity.class));
                                }
                            });
                    builder1.setNegativeButton(
                            "لا",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alert11 = builder1.create();
                    // The font is set after show because the dialog's internal views are created
                    // then.
                    alert11.show();

                    TextView textView = alert11.findViewById(android.R.id.message);
                    Button b = alert11.findViewById(android.R.id.button1);
                    Button b1 = alert11.findViewById(android.R.id.button2);
                    Typeface face = ResourcesCompat.getFont(HomeActivity.this, R.font.itc);
                    textView.setTypeface(face);
                    b.setTypeface(face);
                    b1.setTypeface(face);
                }
                else {
                    showCustomDialog1();
                }
            }
        });



        // Fixed size lets the RecyclerView skip re-measuring itself when its contents change;
        // items are stacked vertically by the linear layout manager.
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Header view 0 of the drawer holds the user's name and e-mail, read from GlobalVars.
        name_user = navigationView.getHeaderView(0).findViewById(R.id.name_user);
        name_user.setText(GlobalVars.prenom + " " + GlobalVars.nom);

        email_user = navigationView.getHeaderView(0).findViewById(R.id.email_user);
        email_user.setText(GlobalVars.email);


        // First full load with a blocking dialog; whatRefresh was already reset to 0 above.
        load(true);
        arcmenu = findViewById(R.id.arcmenu);
        // go to camera
        btn_photo = findViewById(R.id.btn_photo);
        btn_photo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Each capture button closes the arc menu first so it is not left open when the
                // camera returns.
                arcmenu.toggleMenu();
                TakePhoto();
            }
        }
        );

        btn_video = findViewById(R.id.btn_video);
        btn_video.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                arcmenu.toggleMenu();
                RecordVideo();
            }
        }
        );



            // A launching intent carrying a keyPhoto or keyVideo extra goes straight to the
            // camera, but only after restoreAccountFromPhone has put the saved account back into
            // GlobalVars. Only the presence of the extra is checked, not its value, and keyPhoto
            // wins if both are present.
            Intent intentaction = getIntent();
            if(intentaction.hasExtra("keyPhoto")){
               if(restoreAccountFromPhone())
                   TakePhoto();
            } else if(intentaction.hasExtra("keyVideo")){
                if(restoreAccountFromPhone())
                    RecordVideo();
            }


    }

    /**
     * Copies the account saved in the private UserInfo preferences into GlobalVars. Returns true
     * only when a login entry exists and GlobalVars.id is not negative; with no login entry it
     * finishes this screen, opens MainActivity and returns false. Missing keys fall back to 0 for
     * id and tel and to an empty string for the text fields.
     */
    private boolean restoreAccountFromPhone() {
        SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        if(settings.contains("login")) {
            // A negative in-memory id, such as the -1 set on disconnect, returns false without
            // copying anything, so the caller does not open the camera.
            if(GlobalVars.id>=0) {
                GlobalVars.id = settings.getInt("id", 0);
                GlobalVars.attribut = settings.getString("attribut", "");
                GlobalVars.date_creation = settings.getString("date_creation", "");
                GlobalVars.delegation = settings.getString("delegation", "");
                GlobalVars.gouvernorat = settings.getString("gouvernorat", "");
                GlobalVars.email = settings.getString("email", "");
                GlobalVars.domaine = settings.getString("domaine", "");
                GlobalVars.nom = settings.getString("nom", "");
                GlobalVars.prenom = settings.getString("prenom", "");
                GlobalVars.tel = settings.getInt("tel", 0);
                GlobalVars.pw = settings.getString("pw", "");
                return true;


            } else
            return false;
        } else {
            finish();
            startActivity(new Intent(HomeActivity.this, MainActivity.class));
            return false;
        }
    }



    /**
     * Lets the drawer toggle handle the home button; every other item falls through to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the full notification list, rebuilds notificationCards and installs a new
     * NotificationAdapter. withProgress decides whether a blocking spinner is shown and later
     * dismissed; the pull-to-refresh spinner is stopped in each callback branch so a pull started
     * by the user ends with the answer.
     */
    void load(boolean withProgress) {
        if (withProgress) {
            progressDialog = new ProgressDialog(HomeActivity.this);
            progressDialog.setMessage("التحميل جار ...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // The message view exists only after show, so the itc font is applied afterwards.
            TextView textView = progressDialog.findViewById(android.R.id.message);
            Typeface face = ResourcesCompat.getFont(HomeActivity.this, R.font.itc);
            textView.setTypeface(face);
        }

        // The empty string argument asks the server for the unfiltered list. Retrofit runs these
        // callbacks on the main thread, so the views can be changed directly inside them.
        mServise.getListeNotificationDesc("").enqueue(new Callback<APINotification>() {

            @Override
            public void onResponse(Call<APINotification> call, final Response<APINotification> res_) {

                // The server's own error flag is handled by the else branch, which empties the
                // list and shows the server's message; transport failures go to onFailure instead.
                if (!res_.body().isError()) {
                    notificationCards.clear();
                    APINotification res = res_.body();
                    final int searchLength = res.getNotification().length;

                    if (searchLength == 0 && withProgress)
                        progressDialog.dismiss();
                    for (int i = 0; i < searchLength; i++) {
                        // Card label: the establishment name, a newline, then the delegation and
                        // the governorate, each preceded by its Arabic label word.
                        String label = res.getNotification()[i].getEtablissement() + '\n' + "معتمدية " + res.getNotification()[i].getDelegation() + " ولاية " + res.getNotification()[i].getGouvernorat();
                        // A single space marks a missing medium. Names of length 0 or 1 keep that
                        // placeholder; longer names become full addresses under the server's
                        // uploads folder. For video the stored name gets a .png suffix, so a video
                        // named clip7 gives the card an address ending in clip7.png.
                        String v_path = " ";
                        if (res.getNotification()[i].getVideo().length() > 1)
                            v_path = "http://app.example/rassed/uploads/" + res.getNotification()[i].getVideo() + ".png";

                        // Photo names are appended as stored, with no suffix; the same length rule
                        // applies to each of the four photos.
                        String i1_path = " ";
                        if (res.getNotification()[i].getPhoto1().length() > 1)
                            i1_path = "http://app.example/rassed/uploads/" + res.getNotification()[i].getPhoto1();

                        String i2_path = " ";
                        if (res.getNotification()[i].getPhoto2().length() > 1)
                            i2_path = "http://app.example/rassed/uploads/" + res.getNotification()[i].getPhoto2();

                        String i3_path = " ";
                        if (res.getNotification()[i].getPhoto3().length() > 1)
                            i3_path = "http://app.example/rassed/uploads/" + res.getNotification()[i].getPhoto3();

                        String i4_path = " ";
                        if (res.getNotification()[i].getPhoto4().length() > 1)
                            i4_path = "http://app.example/rassed/uploads/" + res.getNotification()[i].getPhoto4();

                        // Argument order must match the NotificationCard constructor: id, label,
                        // text, video path, four photo paths, creation date, type_p, place_p,
                        // first name, pseudonym and etat.
                        notificationCards.add(new NotificationCard(res.getNotification()[i].getId(), label, res.getNotification()[i].getTexte(),
                                v_path, i1_path, i2_path, i3_path, i4_path, res.getNotification()[i].getDate_creation(), res.getNotification()[i].getType_p(),
                                res.getNotification()[i].getPlace_p(), res.getNotification()[i].getPrenom(), res.getNotification()[i].getPseudonyme(),
                                res.getNotification()[i].getEtat()));
                    }

                    // A new adapter is built on every load rather than notifying the existing one,
                    // so the whole list is rebound from notificationCards.
                    recyclerView.setAdapter(new NotificationAdapter(notificationCards, HomeActivity.this));
                    if (withProgress)
                        progressDialog.dismiss();
                    refreshLayout.setRefreshing(false);

                } else {
                    // On a server-side error the list is emptied on screen before the server's
                    // message is shown.
                    notificationCards.clear();
                    recyclerView.setAdapter(new NotificationAdapter(notificationCards, HomeActivity.this));
                    if (withProgress)
                        progressDialog.dismiss();
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(HomeActivity.this, res_.body().getError_msg(), Toast.LENGTH_LONG).show();


                }
            }

            // Network or parsing failure: the previous cards stay on screen, the spinners stop and
            // a generic Arabic error toast appears.
            @Override
            public void onFailure(Call<APINotification> call, Throwable t) {
                if (withProgress)
                    progressDialog.dismiss();
                refreshLayout.setRefreshing(false);
                Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
            }
        });
    }

    /**
     * Same flow as load, but asks only for notifications created by GlobalVars.id, with
     * showProgress in the role of withProgress. Here the refresh spinner is stopped both before
     * the loop and after the adapter is set.
     */
    void loadByUser(boolean showProgress) {
        if (showProgress) {
            progressDialog = new ProgressDialog(HomeActivity.this);
            progressDialog.setMessage("التحميل جار ...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            TextView textView = progressDialog.findViewById(android.R.id.message);
            Typeface face = ResourcesCompat.getFont(HomeActivity.this, R.font.itc);
            textView.setTypeface(face);
        }


        // Keyed by the signed-in user's id; the card building below is identical to load.
        mServise.getListeNotificationDescByUser(GlobalVars.id).enqueue(new Callback<APINotification>() {

            @Override
            public void onResponse(Call<APINotification> call, final Response<APINotification> res_) {

                if (!res_.body().isError()) {
                    notificationCards.clear();
                    APINotification res = res_.body();
                    final int searchLength = res.getNotification().length;

                    if (searchLength == 0 && showProgress)
                        progressDialog.dismiss();
                    refreshLayout.setRefreshing(false);
                    for (int i = 0; i < searchLength; i++) {
                        // Same label layout as the full feed: establishment, newline, delegation
                        // and governorate.
                        String label = res.getNotification()[i].getEtablissement() + '\n' + "معتمدية " + res.getNotification()[i].getDelegation() + " ولاية " + res.getNotification()[i].getGouvernorat();
                        // Same placeholder rule: a name of length 0 or 1 leaves a single space, a
                        // video name gains .png.
                        String v_path = " ";
                        if (res.getNotification()[i].getVideo().length() > 1)
                            v_path = "http://app.example/rassed/uploads/" + res.getNotification()[i].getVideo() + ".png";

                        String i1_path = " ";
                        if (res.getNotification()[i].getPhoto1().length() > 1)
                            i1_path = "http://app.example/rassed/uploads/" + res.getNotification()[i].getPhoto1();

                        String i2_path = " ";
                        if (res.getNotification()[i].getPhoto2().length() > 1)
                            i2_path = "http://app.example/rassed/uploads/" + res.getNotification()[i].getPhoto2();

                        String i3_path = " ";
                        if (res.getNotification()[i].getPhoto3().length() > 1)
                            i3_path = "http://app.example/rassed/uploads/" + res.getNotification()[i].getPhoto3();

                        String i4_path = " ";
                        if (res.getNotification()[i].getPhoto4().length() > 1)
                            i4_path = "http://app.example/rassed/uploads/" + res.getNotification()[i].getPhoto4();
                        notificationCards.add(new NotificationCard(res.getNotification()[i].getId(), label, res.getNotification()[i].getTexte(),
                                v_path, i1_path, i2_path, i3_path, i4_path, res.getNotification()[i].getDate_creation(), res.getNotification()[i].getType_p(),
                                res.getNotification()[i].getPlace_p(), res.getNotification()[i].getPrenom(), res.getNotification()[i].getPseudonyme(),
                                res.getNotification()[i].getEtat()));
                    }

                    // New adapter over the shared vector, then the refresh spinner stops and the
                    // dialog, if any, is dismissed.
                    recyclerView.setAdapter(new NotificationAdapter(notificationCards, HomeActivity.this));
                    refreshLayout.setRefreshing(false);

                    if (showProgress)
                        progressDialog.dismiss();

                } else {
                    notificationCards.clear();
                    recyclerView.setAdapter(new NotificationAdapter(notificationCards, HomeActivity.this));
                    if (showProgress)
                        progressDialog.dismiss();
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(HomeActivity.this, res_.body().getError_msg(), Toast.LENGTH_LONG).show();
                }
            }

            // On failure the last shown list is kept; only the spinners stop and the error toast
            // appears.
            @Override
            public void onFailure(Call<APINotification> call, Throwable t) {
                if (showProgress)
                    progressDialog.dismiss();
                refreshLayout.setRefreshing(false);
                Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
            }
        });
    }

    /**
     * Repeats the last filter with the criteria fields stored by onActivityResult. In this
     * activity it is reached only from pull-to-refresh in mode 2, so it shows no blocking dialog
     * and relies on the refresh spinner.
     */
    void LoadByFormulaire(){


        // Argument order matters: typeEtab goes last, after type_p and place_p, which differs from
        // the order in which the fields are read from the filter result.
        mServise.getListeNotificationDescByFilter(GlobalVars.id, date_notification, gouvernorat, delegation, etablissement, type_p, place_p, typeEtab).enqueue(new Callback<APINotification>(){
            @Override
            public void onResponse(Call<APINotification> call, final Response<APINotification> res_) {

                if (!res_.body().isError()) {
                    notificationCards.clear();
                    APINotification res = res_.body();
                    final int searchLength = res.getNotification().length;

                    for (int i = 0; i < searchLength; i++)
                    {
                        // Card construction here follows the same rules as load: label layout,
                        // single-space placeholders and the .png suffix for video.
                        String label = res.getNotification()[i].getEtablissement() + '\n' + "معتمدية " + res.getNotification()[i].getDelegation() + " ولاية " + res.getNotification()[i].getGouvernorat();
                        String v_path = " ";
                        if (res.getNotification()[i].getVideo().length() > 1)
                            v_path = "http://app.example/rassed/uploads/" + res.getNotification()[i].getVideo() + ".png";

                        String i1_path = " ";
                        if (res.getNotification()[i].getPhoto1().length() > 1)
                            i1_path = "http://app.example/rassed/uploads/" + res.getNotification()[i].getPhoto1();

                        String i2_path = " ";
                        if (res.getNotification()[i].getPhoto2().length() > 1)
                            i2_path = "http://app.example/rassed/uploads/" + res.getNotification()[i].getPhoto2();

                        String i3_path = " ";
                        if (res.getNotification()[i].getPhoto3().length() > 1)
                            i3_path = "http://app.example/rassed/uploads/" + res.getNotification()[i].getPhoto3();

                        String i4_path = " ";
                        if (res.getNotification()[i].getPhoto4().length() > 1)
                            i4_path = "http://app.example/rassed/uploads/" + res.getNotification()[i].getPhoto4();

                        notificationCards.add(new NotificationCard(res.getNotification()[i].getId(), label, res.getNotification()[i].getTexte(),
                                v_path, i1_path, i2_path, i3_path, i4_path, res.getNotification()[i].getDate_creation(), res.getNotification()[i].getType_p(),
                                res.getNotification()[i].getPlace_p(), res.getNotification()[i].getPrenom(), res.getNotification()[i].getPseudonyme(),
                                res.getNotification()[i].getEtat()));
                    }

                    recyclerView.setAdapter(new NotificationAdapter(notificationCards, HomeActivity.this));
                    // The refresh spinner is the only indicator to stop, since no progress dialog
                    // was opened.
                    refreshLayout.setRefreshing(false);

                } else {
                    notificationCards.clear();
                    // A server-side error empties the list and shows the server's message.
                    recyclerView.setAdapter(new NotificationAdapter(notificationCards, HomeActivity.this));
                    Toast.makeText(HomeActivity.this, res_.body().getError_msg(), Toast.LENGTH_LONG).show();
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<APINotification> call, Throwable t) {
                refreshLayout.setRefreshing(false);
                Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
            }
        });
    }

    //filter
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the filter screen's request code 1980 is handled here. A cancelled filter goes back
        // to the full feed with whatRefresh 0; an OK result stores the seven criteria and runs the
        // filtered query at once, leaving whatRefresh at the 2 set when the filter opened.
        if (requestCode == 1980) {
            if (resultCode == Activity.RESULT_CANCELED) {
                whatRefresh = 0;
                load(true);
            }
            // data is read only on RESULT_OK; getStringExtra returns null for any extra the filter
            // screen did not put.
            if (resultCode == Activity.RESULT_OK) {
                progressDialog = new ProgressDialog(HomeActivity.this);
                progressDialog.setMessage("التحميل جار ...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                // Font applied after show, as in the other progress dialogs.
                TextView textView = progressDialog.findViewById(android.R.id.message);
                Typeface face = ResourcesCompat.getFont(HomeActivity.this, R.font.itc);
                textView.setTypeface(face);
                // These fields outlive this call and are reused by LoadByFormulaire on each later
                // pull-to-refresh.
                date_notification = data.getStringExtra("date");
                gouvernorat = data.getStringExtra("gouv");
                delegation = data.getStringExtra("dele");
                etablissement = data.getStringExtra("etab");
                typeEtab = data.getStringExtra("typeetab");
                type_p = data.getStringExtra("type");
                place_p = data.getStringExtra("place");
                // Same request LoadByFormulaire sends, but with a blocking dialog instead of the
                // refresh spinner.
                mServise.getListeNotificationDescByFilter(GlobalVars.id, date_notification, gouvernorat, delegation, etablissement, type_p, place_p, typeEtab).enqueue(new Callback<APINotification>() {
                    @Override
                    public void onResponse(Call<APINotification> call, Response<APINotification> res_) {
                        if (!res_.body().isError()) {
                            notificationCards.clear();
                            APINotification res = res_.body();
                            final int searchLength = res.getNotification().length;

                            if (searchLength == 0)
                                progressDialog.dismiss();

                            for (int i = 0; i < searchLength; i++) {
                                // Card building follows the same rules as load: label layout,
                                // single-space placeholders and the .png suffix for video.
                                String label = res.getNotification()[i].getEtablissement() + '\n' + "معتمدية " + res.getNotification()[i].getDelegation() + " ولاية " + res.getNotification()[i].getGouvernorat();
                                String v_path = " ";
                                if (res.getNotification()[i].getVideo().length() > 1)
                                    v_path = "http://app.example/rassed/uploads/" + res.getNotification()[i].getVideo() + ".png";

                                String i1_path = " ";
                                if (res.getNotification()[i].getPhoto1().length() > 1)
                                    i1_path = "http://app.example/rassed/uploads/" + res.getNotification()[i].getPhoto1();

                                String i2_path = " ";
                                if (res.getNotification()[i].getPhoto2().length() > 1)
                                    i2_path = "http://app.example/rassed/uploads/" + res.getNotification()[i].getPhoto2();

                                String i3_path = " ";
                                if (res.getNotification()[i].getPhoto3().length() > 1)
                                    i3_path = "http://app.example/rassed/uploads/" + res.getNotification()[i].getPhoto3();

                                String i4_path = " ";
                                if (res.getNotification()[i].getPhoto4().length() > 1)
                                    i4_path = "http://app.example/rassed/uploads/" + res.getNotification()[i].getPhoto4();

                                notificationCards.add(new NotificationCard(res.getNotification()[i].getId(), label, res.getNotification()[i].getTexte(),
                                        v_path, i1_path, i2_path, i3_path, i4_path, res.getNotification()[i].getDate_creation(), res.getNotification()[i].getType_p(),
                                        res.getNotification()[i].getPlace_p(), res.getNotification()[i].getPrenom(), res.getNotification()[i].getPseudonyme(),
                                        res.getNotification()[i].getEtat()));
                            }

                            // The dialog is dismissed after the adapter is set, so the filtered
                            // list is in place when it disappears.
                            recyclerView.setAdapter(new NotificationAdapter(notificationCards, HomeActivity.this));
                            progressDialog.dismiss();

                        } else {
                            notificationCards.clear();
                            recyclerView.setAdapter(new NotificationAdapter(notificationCards, HomeActivity.this));
                            progressDialog.dismiss();
                            Toast.makeText(HomeActivity.this, res_.body().getError_msg(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<APINotification> call, Throwable t) {
                        // On failure the previous list stays and only the error toast is shown.
                        progressDialog.dismiss();
                        Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
                    }
                });

            }
        }
    }



    // back closes the drawer or the menu, or returns to the full list before leaving
    @Override
    public void onBackPressed() {
        // Back unwinds one layer per press: first an open drawer, then an open arc menu, then a
        // my-notifications or filtered list, which reloads the full feed. Only on the full feed
        // with nothing open does Back reach the default handling and leave the activity.
        if(mDrawerLayout.isDrawerOpen(GravityCompat.START)){
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if(arcmenu.isMenuOpened()){
            arcmenu.toggleMenu();
        }
        else if(whatRefresh != 0){
            whatRefresh = 0;
            load(true);
        }
        else
            super.onBackPressed();

    }
    // about dialog
    private void showCustomDialog() {

        // The layout is inflated against the content view only to get its layout parameters; false
        // keeps it from being attached there, because the dialog becomes its parent.
        ViewGroup viewGroup = findViewById(android.R.id.content);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.about_dialog, viewGroup, false);

        // The inflated view is set as the whole dialog content before create.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        //setting the view of the builder to our custom view that we already inflated
        builder.setView(dialogView);

        //finally creating the alert dialog and displaying it
        final AlertDialog alertDialog = builder.create();
        // A transparent window background means only the inflated layout's own drawing is visible,
        // without the default dialog frame; the window exists once create has run.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The circle OK button is the only control that closes the dialog from inside its layout.
        CircleButton btn_ok = dialogView.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.dismiss();
            }
        });

        web_about = dialogView.findViewById(R.id.web_about);
        // The about page starts loading into the WebView just before the dialog is shown; the view
        // is kept in the web_about field.
        web_about.loadUrl("https://app.example/rassed/about.html");

        alertDialog.show();

    }

    /**
     * Send-notification dialog: shows a spinner, builds the dialog around etab_dialog without
     * showing it, wires the two add-establishment controls, optionally hides the add card, then
     * hands the dialog to loadEtabs. loadEtabs shows the dialog only after the establishments
     * arrive and dismisses the spinner kept in the shared progressDialog field.
     */
    private void showCustomDialog1() {

        progressDialog = new ProgressDialog(HomeActivity.this);
        progressDialog.setMessage("إعداد قائمة المؤسسات...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        TextView textView = progressDialog.findViewById(android.R.id.message);
        Typeface face = ResourcesCompat.getFont(HomeActivity.this, R.font.itc);
        textView.setTypeface(face);


        ViewGroup viewGroup = findViewById(android.R.id.content);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.etab_dialog, viewGroup, false);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        //setting the view of the builder to our custom view that we already inflated
        builder.setView(dialogView);

        //creating the alert dialog; it is shown once the establishments are loaded
        final AlertDialog alertDialog = builder.create();

        // recyclerView1 is a field so that loadEtabs, running later in a callback, can set its
        // adapter.
        recyclerView1 = dialogView.findViewById(R.id.recyclerView_etabs);
        recyclerView1.setHasFixedSize(true);
        recyclerView1.setLayoutManager(new LinearLayoutManager(dialogView.getContext()));

        bt_add_etab = dialogView.findViewById(R.id.bt_add_etab);
        img_add_etab = dialogView.findViewById(R.id.img_add_etab);

        // The button and its image both lead to AddEtabActivity, closing the dialog and finishing
        // this screen first.
        bt_add_etab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();


                finish();
                startActivity(new Intent(HomeActivity.this, AddEtabActivity.class));

            }
        });

        img_add_etab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();


                finish();
                startActivity(new Intent(HomeActivity.this, AddEtabActivity.class));
            }
        });


        // For two specific attribut values the add card is hidden; setting its height to 0 as well
        // collapses the space that INVISIBLE alone would keep in the layout.
        if(GlobalVars.attribut.equals("تلميذ") || GlobalVars.attribut.equals("إطار تربوي")) {
            card_add = dialogView.findViewById(R.id.card_add);
            card_add.setVisibility(View.INVISIBLE);
            card_add.getLayoutParams().height = 0;
        }
        loadEtabs(alertDialog);


    }

    /**
     * Fetches the user's establishments, rebuilds etabCards, binds an EtabAdapter that also
     * receives the dialog, then dismisses the spinner and shows the dialog. On a server error or a
     * transport failure the dialog is not shown; only a toast appears.
     */
    void loadEtabs(final AlertDialog alertDialog){
        mServise.getEtablissementsByUser(GlobalVars.id).enqueue(new Callback<APIEtablissements>(){
            @Override
            public void onResponse(Call<APIEtablissements> call, Response<APIEtablissements> response) {
                if(!response.body().isError()) {
                    etabCards.clear();
                    // The list is rebuilt from scratch each time, keeping id, label, governorate
                    // and delegation for every establishment.
                    for (int i = 0; i < response.body().getEtablissements().length; i++) {
                        etabCards.add(new EtabCard(response.body().getEtablissements()[i].getId(), response.body().getEtablissements()[i].getLabel(),
                                response.body().getEtablissements()[i].getGouvernorat(), response.body().getEtablissements()[i].getDelegation()));
                    }
                    // alertDialog is passed to EtabAdapter along with the cards and the activity.
                    recyclerView1.setAdapter(new EtabAdapter(etabCards, HomeActivity.this, alertDialog));
                    progressDialog.dismiss();
                    // The dialog appears only here, after its list is bound, so the user never
                    // sees it empty while loading.
                    alertDialog.show();
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(HomeActivity.this, response.body().getError_msg(), Toast.LENGTH_LONG).show();
                }
                }


            @Override
            public void onFailure(Call<APIEtablissements> call, Throwable t) {
                progressDialog.dismiss();
                Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
            }
        });
    }


    // camera intent request codes
    private final int VIDEO_REQUEST_CODE = 100;
    /**
     * Request codes for the camera intents; they differ from the filter code 1980 that
     * onActivityResult checks.
     */
    private final int PHOTO_REQUEST_CODE = 200;
    /**
     * Chooses the target file for a capture under external storage: ONSR/speedvideos for type 0
     * and ONSR/speedphotos for any other type, creating the folders when missing. The name is the
     * current time as yyyyMMdd_HHmmss, an underscore and index, then .mp4 or .jpg; with index 3 a
     * photo name ends in _3.jpg and the next file gets _4. Only the path is chosen here; the
     * camera app writes the file.
     */
    public File getFilePath(int type) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String currentDateandTime = sdf.format(new Date());
        if (type == 0) {
            File folder2 = new File(new File(Environment.getExternalStorageDirectory(),
                    "ONSR"),
                    "speedvideos");
            if (!folder2.exists()) {
                // mkdirs creates ONSR and the subfolder in one call when neither exists yet.
                folder2.mkdirs();

            }

            File video_file = new File(folder2, (currentDateandTime + "_" + String.valueOf(index) + ".mp4"));
            index++;
            return video_file;
        } else {
            File folder2 = new File(new File(Environment.getExternalStorageDirectory(),
                    "ONSR"),
                    "speedphotos");
            if (!folder2.exists()) {
                folder2.mkdirs();
            }


            File image_file = new File(folder2, (currentDateandTime + "_" + String.valueOf(index) + ".jpg"));
            index++;
            return image_file;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarding the result lets EasyPermissions call the @AfterPermissionGranted method whose
        // code matches, so TakePhoto or RecordVideo runs again once all requested permissions are
        // granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Needs CAMERA and WRITE_EXTERNAL_STORAGE. With both granted it starts the system image
     * capture with an output URI; otherwise it asks for them with an Arabic rationale under code
     * 113, and the annotation re-invokes this method after they are granted.
     */
    @AfterPermissionGranted(113)
    private void TakePhoto() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {

            Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Asks the camera app for portrait orientation; whether it honours the extra depends
            // on that app.
            camera_intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION , ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            File image_file = getFilePath(1);
            Uri image_uri;
            // From API 24 the URI comes from the app's FileProvider, whose authority is the
            // package name plus .provider; earlier versions pass a plain file URI.
            if(Build.VERSION.SDK_INT>=24) {
                image_uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", image_file);

            }
            else {
                image_uri = Uri.fromFile(image_file);
            }
            // EXTRA_OUTPUT makes the camera app write the full picture to image_file instead of
            // returning only a thumbnail.
            camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, image_uri);
            camera_intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            // The result returns through onActivityResult with code 200.
            startActivityForResult(camera_intent, PHOTO_REQUEST_CODE);

        } else {
            EasyPermissions.requestPermissions(this, "يحتاج الراصد المدرسي إلى الكاميرا حتى يعمل جيدا", 113, perms);
        }

    }

    /**
     * Same permission flow as TakePhoto under code 112; starts video capture writing to a new .mp4
     * file from getFilePath(0).
     */
    @AfterPermissionGranted(112)
    private void RecordVideo() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            Intent camera_intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

            File video_file = getFilePath(0);
            Uri video_uri;
            // API 24+ rejects file:// URIs passed to other apps, so a FileProvider URI is used there
            if(Build.VERSION.SDK_INT>=24) {
                video_uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", video_file);

            }
            else {
                video_uri = Uri.fromFile(video_file);
            }

            camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, video_uri);

            // EXTRA_VIDEO_QUALITY 1 requests high quality, 0 would request low.
            camera_intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

            camera_intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION , ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // EXTRA_DURATION_LIMIT is in seconds, so recordings are capped at 30 seconds.
            camera_intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);

            // The result returns through onActivityResult with code 100.
            startActivityForResult(camera_intent, VIDEO_REQUEST_CODE);

        } else {
            EasyPermissions.requestPermissions(this, "يحتاج الراصد المدرسي إلى الكاميرا حتى يعمل جيدا", 112, perms);
        }


    }
}
