/*
 * Builds and submits a problem report. The user picks a place and a type from lists fetched from
 * the server, attaches up to four photos and one video from the camera or the browser activities,
 * and may add text and a GPS fix. Everything then goes to SendService as intent extras, and
 * HomeActivity opens. Attachments live in static Uri fields that all handlers share; numPhoto
 * counts filled photo slots, and each slot change is followed by redrawing the tiles and calling
 * verifButtons. getLocation starts a one-second GPS poll plus location updates that stop at the
 * first fix, and permissions go through EasyPermissions, whose annotated methods run again once
 * granted.
 */
package com.example.yamen.rassed;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.example.yamen.rassed.Common.Common;
import com.example.yamen.rassed.Common.GlobalVars;
import com.example.yamen.rassed.Model.APILabels;
import com.example.yamen.rassed.Remote.IMyAPI;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.squareup.picasso.Picasso;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Request codes for onActivityResult: PICK_IMAGE and PICK_VIDEO for the browser activities,
     * VIDEO_REQUEST_CODE and PHOTO_REQUEST_CODE for the camera. All four differ, so each result
     * matches exactly one of the separate if blocks there.
     */
    public static final int PICK_IMAGE = 1;
    public static final int PICK_VIDEO = 2;
    private final int VIDEO_REQUEST_CODE = 100;
    private final int PHOTO_REQUEST_CODE = 200;
    static String videoName = " ";
    CircleButton btn_delete_img;
    CircleButton btn_delete_img1;
    CircleButton btn_delete_img2;
    CircleButton btn_delete_img3;
    CircleButton btn_delete_video;
    FancyButton btn_add;
    FancyButton btn_gps;
    FancyButton btn_record;
    FancyButton btn_photo;
    FancyButton btn_up_video;
    FancyButton btn_up_photo;
    ImageView i_image;
    ImageView i_image1;
    ImageView i_image2;
    ImageView i_image3;
    CircleButton btn_send;
    ProgressDialog progressDialog;
    /**
     * Retrofit API client from Common.getAPI; onCreate uses it for the two label requests that
     * fill the spinners.
     */
    IMyAPI mServise;
    EditText edt_message;
    Spinner spi_place;
    Spinner spi_type;
    TextView tv_lon;
    TextView tv_lat;
    ProgressBar gpsProgress;
    RelativeLayout im1_layout;
    RelativeLayout im2_layout;
    RelativeLayout im3_layout;
    RelativeLayout im4_layout;
    RelativeLayout btn_layout;
    RelativeLayout video_layout;
    ImageView v_video;
    CardView photoCardView;
    /**
     * Created anew by each getLocation call and null until the first one, which is why onDestroy
     * checks it before removing the poll.
     */
    Handler handler;
    /**
     * Count of filled photo slots, from 0 to 4. TakePhoto uses it to choose the slot to fill, and
     * both photo actions refuse at 4. Being static, it outlives the activity instance, so
     * onCreate, onDestroy and the leave dialog reset it.
     */
    private static int numPhoto = 0;
    /**
     * Photo slots 0 to 3 and the video slot. They are static, so they keep their values across
     * activity instances: onCreate clears them, and onRestoreInstanceState, which runs after
     * onCreate, fills them again from the saved bundle.
     */
    private static Uri image_uri = null;
    private static Uri image_uri1 = null;
    private static Uri image_uri2 = null;
    private static Uri image_uri3 = null;
    private static Uri video_uri = null;
    /**
     * Suffix that getFilePath adds to each generated file name and increments per call, so two
     * files named in the same second still differ, for example ending in _0 and _1.
     */
    private static int index = 0;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * True while the last poll found the GPS provider enabled; onResume uses it to show the
     * progress bar again.
     */
    private static boolean gps = false;
    FaceDetector faceDetector;
    /**
     * Id passed in the launching intent under etab_id, 0 if absent, and forwarded unchanged to
     * SendService.
     */
    int etab_id = 0;
    /**
     * Name sent as the pseudo extra; the dialog shown on send sets it either to GlobalVars.prenom
     * or to a fixed anonymous label.
     */
    String pseudonyme = " ";
    /**
     * Side length in pixels of each square tile, set in onCreate; every Picasso load resizes to wh
     * by wh so thumbnails fill their tiles.
     */
    int wh = 0;

    /**
     * Returns the display width in pixels as reported by Display.getSize; onCreate splits it into
     * three tile columns.
     */
    int getDisplayWidthPx() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Converts dp to pixels using the horizontal dpi divided by DENSITY_DEFAULT, which is 160. At
     * an xdpi of 480, 28 dp becomes 28 × 3 = 84 px.
     */
    private int convertDpToPx(int dp) {
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Inverse of convertDpToPx with the same factor, rounded: at an xdpi of 480, 84 px gives 28
     * dp.
     */
    private int convertPxToDp(int px) {
        return Math.round(px / (Resources.getSystem().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any of the findViewById calls below, or they would find no
        // views.
        setContentView(R.layout.activity_notification);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // A custom action bar layout replaces the default one; its back icon calls onBackPressed,
        // so it shows the same leave confirmation as the system back key.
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

        etab_id = getIntent().getIntExtra("etab_id", 0);

        // Detector built once per instance and reused by detectFaces, in fast mode with all
        // landmarks and classifications.
        faceDetector = new FaceDetector.Builder(getApplicationContext()).setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .setTrackingEnabled(true)
                .setMode(FaceDetector.FAST_MODE)
                .build();

        // Static slots may still hold values from an earlier instance, so they are cleared here.
        // When the activity is recreated, onRestoreInstanceState runs afterwards and restores them
        // from the bundle.
        image_uri3 = null;
        image_uri2 = null;
        image_uri1 = null;
        image_uri = null;
        video_uri = null;
        index = 0;
        numPhoto = 0;

        mServise = Common.getAPI();

        spi_type = findViewById(R.id.spi_type);
        spi_place = findViewById(R.id.spi_place);
        btn_add = findViewById(R.id.btn_add);

        btn_delete_video = findViewById(R.id.btn_delete_video);
        // Every delete button starts hidden; verifButtons later shows the ones whose slot holds a
        // URI.
        btn_delete_video.setVisibility(View.INVISIBLE);
        btn_delete_img = findViewById(R.id.btn_delete_img);
        btn_delete_img.setVisibility(View.INVISIBLE);
        btn_delete_img1 = findViewById(R.id.btn_delete_img1);
        btn_delete_img1.setVisibility(View.INVISIBLE);
        btn_delete_img2 = findViewById(R.id.btn_delete_img2);
        btn_delete_img2.setVisibility(View.INVISIBLE);
        btn_delete_img3 = findViewById(R.id.btn_delete_img3);
        btn_delete_img3.setVisibility(View.INVISIBLE);

        btn_send = findViewById(R.id.btn_send);
        v_video = findViewById(R.id.v_video);
        i_image = findViewById(R.id.i_image);
        i_image1 = findViewById(R.id.i_image1);
        i_image2 = findViewById(R.id.i_image2);
        i_image3 = findViewById(R.id.i_image3);

        edt_message = findViewById(R.id.edt_message);

        im1_layout = findViewById(R.id.im1_layout);
        im2_layout = findViewById(R.id.im2_layout);
        im3_layout = findViewById(R.id.im3_layout);
        im4_layout = findViewById(R.id.im4_layout);
        video_layout = findViewById(R.id.video_layout);
        btn_layout = findViewById(R.id.btn_layout);

        // Tile size: a 28 dp margin is subtracted from the display width and the rest is split
        // into three. At 1080 px wide and an xdpi of 480, the margin is 84 px, so wh = (1080 − 84)
        // / 3 = 332 px.
        int pxmarge = convertDpToPx(28);
        int rest = getDisplayWidthPx() - pxmarge;
        wh = rest / 3;
        im1_layout.getLayoutParams().height = wh;
        im1_layout.getLayoutParams().width = wh;
        im2_layout.getLayoutParams().height = wh;
        im2_layout.getLayoutParams().width = wh;
        im3_layout.getLayoutParams().height = wh;
        im3_layout.getLayoutParams().width = wh;
        im4_layout.getLayoutParams().height = wh;
        im4_layout.getLayoutParams().width = wh;
        video_layout.getLayoutParams().width = wh;
        video_layout.getLayoutParams().height = wh;
        btn_layout.getLayoutParams().width = wh;
        btn_layout.getLayoutParams().height = wh;

        btn_delete_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation only opens when a video is attached, so tapping the button on
                // an empty slot does nothing.
                if (video_uri != null) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(NotificationActivity.this);
                    builder.setMessage("هل تريد حذف الومضة؟");
                    builder.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming clears the slot and puts the error drawable back as the
                            // placeholder tile; only the URI is dropped, no file is deleted.
                            video_uri = null;
                            Picasso.get().load(R.drawable.error)
                                    .error(R.drawable.error).resize(wh, wh)
                                    .centerCrop()
                                    .noFade()
                                    .into(v_video);
                            verifButtons();
                            dialog.dismiss();
                        }
                    }).setNegativeButton("لا", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // The dialog's message and button views are looked up after show(), once the
                    // dialog has built its content, and then get the app font.
                    TextView textView = dialog.findViewById(android.R.id.message);
                    Button b = dialog.findViewById(android.R.id.button1);
                    Button b2 = dialog.findViewById(android.R.id.button2);
                    Typeface typeface = ResourcesCompat.getFont(NotificationActivity.this, R.font.itc);
                    textView.setTypeface(typeface);
                    b.setTypeface(typeface);
                    b2.setTypeface(typeface);
                }
            }
        });

        btn_delete_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same guard as for the video: no dialog when slot 0 is empty.
                if (image_uri != null) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(NotificationActivity.this);
                    builder.setMessage("هل تريد حذف الصورة؟");
                    builder.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Deleting slot 0 shifts slots 1 to 3 down by one so photos stay
                                // packed from the front. With photos A, B and C, the result is B,
                                // C, empty, empty, and numPhoto goes from 3 to 2.
                                image_uri = image_uri1;
                                image_uri1 = image_uri2;
                                image_uri2 = image_uri3;
                                image_uri3 = null;
                                if (image_uri != null)
                                    Picasso.get()
                                            .load(new File(image_uri.getPath()))
                                            .error(R.drawable.error)
                                            .resize(wh, wh)
                                            .centerCrop()
                                            .noFade()
                                            .into(i_image);
                                else
                                    Picasso.get().load(R.drawable.error)
                                            .error(R.drawable.error).resize(wh, wh)
                                            .centerCrop()
                                            .noFade()
                                            .into(i_image);

                                if (image_uri1 != null)
                                    Picasso.get()
                                            .load(new File(image_uri1.getPath()))
                                            .error(R.drawable.error)
                                            .resize(wh, wh)
                                            .centerCrop()
                                            .noFade()
                                            .into(i_image1);
                                else
                                    Picasso.get().load(R.drawable.error)
                                            .error(R.drawable.error).resize(wh, wh)
                                            .centerCrop()
                                            .noFade()
                                            .into(i_image1);

                                if (image_uri2 != null)
                                    Picasso.get()
                                            .load(new File(image_uri2.getPath()))
                                            .error(R.drawable.error)
                                            .resize(wh, wh)
                                            .centerCrop()
                                            .noFade()
                                            .into(i_image2);
                                else
                                    Picasso.get().load(R.drawable.error)
                                            .error(R.drawable.error).resize(wh, wh)
                                            .centerCrop()
                                            .noFade()
                                            .into(i_image2);

                                // After the shift slot 3 is always empty, so its tile is reset
                                // without a check.
                                Picasso.get().load(R.drawable.error)
                                        .error(R.drawable.error).resize(wh, wh)
                                        .centerCrop()
                                        .noFade()
                                        .into(i_image3);

                                numPhoto--;
                                verifButtons();

                            } catch (Exception ex) {
                                // Any error from the shift or the image loads is shown as a toast,
                                // and the dialog still closes.
                                Toast.makeText(NotificationActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton("لا", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    TextView textView = dialog.findViewById(android.R.id.message);
                    Button b = dialog.findViewById(android.R.id.button1);
                    Button b2 = dialog.findViewById(android.R.id.button2);
                    Typeface typeface = ResourcesCompat.getFont(NotificationActivity.this, R.font.itc);
                    textView.setTypeface(typeface);
                    b.setTypeface(typeface);
                    b2.setTypeface(typeface);
                }
            }
        });

        btn_delete_img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens only when slot 1 holds a photo.
                if (image_uri1 != null) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(NotificationActivity.this);
                    builder.setMessage("هل تريد حذف الصورة؟");
                    builder.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Deleting slot 1 shifts slots 2 and 3 down and leaves slot 0 as
                                // it is. With A, B, C, D the result is A, C, D, empty.
                                image_uri1 = image_uri2;
                                image_uri2 = image_uri3;
                                image_uri3 = null;
                                if (image_uri1 != null)
                                    Picasso.get()
                                            .load(new File(image_uri1.getPath()))
                                            .error(R.drawable.error)
                                            .resize(wh, wh)
                                            .centerCrop()
                                            .noFade()
                                            .into(i_image1);
                                else
                                    Picasso.get().load(R.drawable.error)
                                            .error(R.drawable.error).resize(wh, wh)
                                            .centerCrop()
                                            .noFade()
                                            .into(i_image1);

                                if (image_uri2 != null)
                                    Picasso.get()
                                            .load(new File(image_uri2.getPath()))
                                            .error(R.drawable.error)
                                            .resize(wh, wh)
                                            .centerCrop()
                                            .noFade()
                                            .into(i_image2);
                                else
                                    Picasso.get().load(R.drawable.error)
                                            .error(R.drawable.error).resize(wh, wh)
                                            .centerCrop()
                                            .noFade()
                                            .into(i_image2);

                                Picasso.get().load(R.drawable.error)
                                        .error(R.drawable.error).resize(wh, wh)
                                        .centerCrop()
                                        .noFade()
                                        .into(i_image3);

                                // numPhoto drops by one per deletion, matching the one slot that
                                // became empty at the end.
                                numPhoto--;
                                verifButtons();

                            } catch (Exception ex) {

                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton("لا", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    TextView textView = dialog.findViewById(android.R.id.message);
                    Button b = dialog.findViewById(android.R.id.button1);
                    Button b2 = dialog.findViewById(android.R.id.button2);
                    Typeface typeface = ResourcesCompat.getFont(NotificationActivity.this, R.font.itc);
                    textView.setTypeface(typeface);
                    b.setTypeface(typeface);
                    b2.setTypeface(typeface);
                }
            }
        });

        btn_delete_img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (image_uri2 != null) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(NotificationActivity.this);
                    builder.setMessage("هل تريد حذف الصورة؟");
                    builder.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Deleting slot 2 only moves slot 3 down: A, B, C, D becomes A, B,
                                // D, empty.
                                image_uri2 = image_uri3;
                                image_uri3 = null;
                                if (image_uri2 != null)
                                    Picasso.get()
                                            .load(new File(image_uri2.getPath()))
                                            .error(R.drawable.error)
                                            .resize(wh, wh)
                                            .centerCrop()
                                            .noFade()
                                            .into(i_image2);
                                else
                                    Picasso.get().load(R.drawable.error)
                                            .error(R.drawable.error).resize(wh, wh)
                                            .centerCrop()
                                            .noFade()
                                            .into(i_image2);

                                Picasso.get().load(R.drawable.error)
                                        .error(R.drawable.error).resize(wh, wh)
                                        .centerCrop()
                                        .noFade()
                                        .into(i_image3);

                                numPhoto--;
                                verifButtons();

                            } catch (Exception ex) {

                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton("لا", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    TextView textView = dialog.findViewById(android.R.id.message);
                    Button b = dialog.findViewById(android.R.id.button1);
                    Button b2 = dialog.findViewById(android.R.id.button2);
                    Typeface typeface = ResourcesCompat.getFont(NotificationActivity.this, R.font.itc);
                    textView.setTypeface(typeface);
                    b.setTypeface(typeface);
                    b2.setTypeface(typeface);
                }
            }
        });

        btn_delete_img3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (image_uri3 != null) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(NotificationActivity.this);
                    builder.setMessage("هل تريد حذف الصورة؟");
                    builder.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The last slot has nothing after it, so it is simply cleared
                                // without any shift.
                                image_uri3 = null;
                                Picasso.get().load(R.drawable.error)
                                        .error(R.drawable.error).resize(wh, wh)
                                        .centerCrop()
                                        .noFade()
                                        .into(i_image3);

                                numPhoto--;
                                verifButtons();

                            } catch (Exception ex) {

                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton("لا", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    TextView textView = dialog.findViewById(android.R.id.message);
                    Button b = dialog.findViewById(android.R.id.button1);
                    Button b2 = dialog.findViewById(android.R.id.button2);
                    Typeface typeface = ResourcesCompat.getFont(NotificationActivity.this, R.font.itc);
                    textView.setTypeface(typeface);
                    b.setTypeface(typeface);
                    b2.setTypeface(typeface);
                }
            }
        });

        // Type

        mServise.getTypeProbleme("")
                .enqueue(new Callback<APILabels>() {
                    @Override
                    public void onResponse(Call<APILabels> call, Response<APILabels> response) {
                        try {
                            // body() is null when the server answers with an error status;
                            // getLabels then throws, the catch shows a toast, and the spinner
                            // stays empty, which the send button later reports as a connection
                            // problem.
                            APILabels result = response.body();
                            // The labels become the spinner items: spinner_items_2 draws the
                            // closed spinner and the platform layout draws the dropdown rows.
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(NotificationActivity.this, R.layout.spinner_items_2, result.getLabels());
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spi_type.setAdapter(adapter);

                        } catch (Exception ex) {
                            Toast.makeText(NotificationActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<APILabels> call, Throwable t) {
                        // On a network failure the spinner keeps no items and an error toast is
                        // shown through the application context.
                        Toasty.error(NotificationActivity.this.getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();

                    }
                });

        // Lieu

        mServise.getPlaceProbleme("")
                .enqueue(new Callback<APILabels>() {
                    @Override
                    public void onResponse(Call<APILabels> call, Response<APILabels> response) {
                        try {
                            // Same flow as the type list: a null body or missing labels leaves
                            // spi_place empty behind a toast.
                            APILabels result = response.body();
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(NotificationActivity.this, R.layout.spinner_items_2, result.getLabels());
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spi_place.setAdapter(adapter);

                        } catch (Exception ex) {
                            Toast.makeText(NotificationActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<APILabels> call, Throwable t) {
                        Toasty.error(NotificationActivity.this.getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();

                    }
                });

        photoCardView = findViewById(R.id.photoCardView);
        // The photo card is two tiles tall; tapping it opens the same attachment picker as
        // btn_add.
        photoCardView.getLayoutParams().height = wh * 2;
        photoCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomDialog();
            }
        });

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A spinner left empty by a failed list request stops the send with the
                // connection message.
                // Because photo slots are always filled from the front, an empty image_uri means
                // no photos at all. Sending needs at least one photo, a video or non-empty text.
                if (spi_place.getSelectedItem() == null || spi_type.getSelectedItem() == null) {
                    Toasty.error(getApplicationContext(), "هناك خطب ما عند الإتصال بالخادم", Toast.LENGTH_LONG, true).show();
                } else if (image_uri == null && video_uri == null && edt_message.getText().length() <= 0) {
                    // With no photo, no video and no text, a dialog with a single button explains
                    // what is required and nothing is sent.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(NotificationActivity.this);
                    builder.setMessage("عليك إرسال صورة واحدة على الأقل أو ومضة أو نص تشرح فيه الإشكال");
                    builder.setPositiveButton("حسن", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    TextView textView = dialog.findViewById(android.R.id.message);
                    Button b = dialog.findViewById(android.R.id.button1);
                    Typeface typeface = ResourcesCompat.getFont(NotificationActivity.this, R.font.itc);
                    textView.setTypeface(typeface);
                    b.setTypeface(typeface);

                } else {
                    // Otherwise the user chooses whether the report carries their name. Both
                    // answers stop location updates before startService, so the listener does not
                    // outlive the send.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(NotificationActivity.this);
                    builder.setMessage("هل تريد أن يكون هذا الإشعار مكشوف الإسم؟");
                    builder.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            pseudonyme = GlobalVars.prenom;
                            locationManager.removeUpdates(locationListener);
                            startService();
                        }
                    }).setNegativeButton("لا", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // A fixed anonymous label is sent in place of the user's name.
                            pseudonyme = "مجهول";
                            locationManager.removeUpdates(locationListener);
                            startService();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    TextView textView = dialog.findViewById(android.R.id.message);
                    Button b = dialog.findViewById(android.R.id.button1);
                    Button b2 = dialog.findViewById(android.R.id.button2);
                    Typeface typeface = ResourcesCompat.getFont(NotificationActivity.this, R.font.itc);
                    textView.setTypeface(typeface);
                    b.setTypeface(typeface);
                    b2.setTypeface(typeface);
                }
            }
        });

        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCustomDialog();
            }
        });

        btn_gps = findViewById(R.id.btn_gps);
        tv_lon = findViewById(R.id.tv_lon);
        tv_lat = findViewById(R.id.tv_lat);
        // onDestroy and the leave dialog call removeUpdates on this manager whether or not updates
        // were ever requested.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The first fix stops the one-second poll, shows the coordinates and removes
                // updates, so one fix is taken per tap on btn_gps. getLocation creates handler
                // before requesting updates, so it is set when this runs.
                handler.removeCallbacks(runnableCode);
                tv_lat.setText(String.valueOf(location.getLatitude()));
                tv_lon.setText(String.valueOf(location.getLongitude()));
                locationManager.removeUpdates(locationListener);
                gpsProgress.setVisibility(View.INVISIBLE);
                gps = false;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // A provider going out of service hides the progress bar and clears gps; the
                // updates stay registered.
                if (status == LocationProvider.OUT_OF_SERVICE) {
                    gpsProgress.setVisibility(View.INVISIBLE);
                    gps = false;
                }
            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {
                // When GPS is turned off, the system location settings open so the user can enable
                // it.
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(i);
            }
        };

        // The bar stays hidden until the poll finds GPS enabled. The listener above uses
        // gpsProgress, which is assigned here, before any tap on btn_gps can start updates.
        gpsProgress = findViewById(R.id.gpsProgress);
        gpsProgress.setVisibility(View.INVISIBLE);

        btn_gps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLocation();
            }
        });
    }

    /**
     * On API 23 and up, the fine and coarse location permissions are checked first; if missing,
     * they are requested with code 116, and the annotation runs this method again after the user
     * grants them. Each call creates a new Handler, posts the poll and registers for GPS updates
     * at least 20000 ms apart with no minimum distance.
     */
    @AfterPermissionGranted(116)
    private void getLocation() {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            if (EasyPermissions.hasPermissions(this, perms)) {
                handler = new Handler();
                handler.post(runnableCode);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20000, 0, locationListener);
            } else {
                EasyPermissions.requestPermissions(this, "يحتاج الراصد المدرسي إلى تحديد الموقع لإضافة الإحداثيات", 116, perms);
            }
        } else {
            // Below API 23 permissions are granted at install time, so updates start right away.
            handler = new Handler();
            handler.post(runnableCode);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20000, 0, locationListener);
        }
    }

    // Polls every second whether the GPS provider is enabled and shows the progress bar accordingly
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            // Reads the provider state from a fresh LocationManager on each run and mirrors it in
            // gps and the progress bar.
            LocationManager locationManager = (LocationManager) NotificationActivity.this.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gps = true;
                gpsProgress.setVisibility(View.VISIBLE);
            } else {
                gps = false;
                gpsProgress.setVisibility(View.INVISIBLE);
            }
            // Reposts itself every second until removeCallbacks in onLocationChanged or onDestroy.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Renders a full-screen-kind frame of the video as a PNG in a thumbnails folder under external
     * storage and returns its absolute path, which callers parse into a Uri for v_video. The name
     * is the video file name with 3gp replaced by mp4, plus .png, so clip.3gp gives clip.mp4.png.
     * An IOException is printed and the path is still returned.
     */
    String createThumbnail(Uri video) {
        File file = new File(video.getPath());
        String newname = file.getName();
        File thumbnailFile = null;
        try {
            Bitmap bMap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
            File folder = new File(new File(Environment.getExternalStorageDirectory(), "ONSR"), "thumbnails");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            thumbnailFile = new File(folder, newname.replace("3gp", "mp4") + ".png");
            FileOutputStream out = new FileOutputStream(thumbnailFile.getAbsolutePath());
            // A video that cannot be decoded gives no bitmap, and then an empty thumbnail.
            if (bMap != null)
                bMap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("yamen:" + thumbnailFile.getAbsolutePath());
        return thumbnailFile.getAbsolutePath();
    }

    /**
     * Decodes the image file, runs the shared detector on it and returns true when at least one
     * face is found, showing the count in a toast. A toast also appears when the detector reports
     * that it is not operational. The decoded bitmap is recycled before returning.
     */
    boolean detectFaces(String path) {

        boolean result = false;
        Bitmap faceBitmap = BitmapFactory.decodeFile(path);
        Frame frame = new Frame.Builder().setBitmap(faceBitmap).build();
        SparseArray<Face> sparseArray = faceDetector.detect(frame);

        if (!faceDetector.isOperational())
            Toasty.error(this.getApplicationContext(), "not supported", Toast.LENGTH_SHORT, true).show();
        if (sparseArray.size() > 0) {
            Toasty.error(this.getApplicationContext(), " في الصورة " + sparseArray.size() + " أشخاص", Toast.LENGTH_SHORT, true).show();
            result = true;
        }
        faceBitmap.recycle();
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Saisir video

        if (requestCode == VIDEO_REQUEST_CODE) {
            // Camera video result: RecordVideo assigned video_uri before the camera opened, so it
            // already names the output file.
            if (resultCode == RESULT_OK) {
                if (video_uri.getPath() != null) {
                    // On API 24 and up video_uri is a FileProvider content URI whose path starts
                    // with /external_files. Removing that segment and prefixing the external
                    // storage directory gives a plain file path that createThumbnail can open with
                    // File. For example, /external_files/dir/videos/a.mp4 becomes the external
                    // storage directory followed by /dir/videos/a.mp4.
                    if (Build.VERSION.SDK_INT >= 24) {
                        if (video_uri.getPath().contains("/external_files")) {
                            video_uri = Uri.parse(Environment.getExternalStorageDirectory().toString() + video_uri.getPath().replace("/external_files", ""));
                        }
                    }
                    Uri temp = Uri.parse(createThumbnail(video_uri));
                    v_video.setImageURI(temp);
                    verifButtons();
                }

            } else {
                // A cancelled recording clears the slot, so RecordVideo allows another attempt.
                video_uri = null;
            }
        }

        // Selectionner video

        if (requestCode == PICK_VIDEO) {
            if (resultCode == RESULT_OK) {
                // The video browser returns the chosen path in the vid extra; without that extra
                // only the buttons are refreshed.
                if (data.hasExtra("vid")) {
                    video_uri = Uri.parse(data.getStringExtra("vid"));
                    Uri temp = Uri.parse(createThumbnail(video_uri));
                    v_video.setImageURI(temp);
                }
                verifButtons();
            }
        }

        // Saisir photo

        if (requestCode == PHOTO_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // numPhoto grows only on success; TakePhoto had already put the output URI into
                // slot numPhoto before the camera opened.
                numPhoto++;

                // All four tiles are redrawn, and each content URI is turned into a file path as
                // for video. The rewrite does nothing to slots already converted, since their
                // paths no longer contain /external_files.
                if (image_uri != null) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        if (image_uri.getPath().contains("/external_files")) {
                            image_uri = Uri.parse(Environment.getExternalStorageDirectory().toString() + image_uri.getPath().replace("/external_files", ""));
                        }
                    }
                    Picasso.get()
                            .load(new File(image_uri.getPath()))
                            .error(R.drawable.error).resize(wh, wh)
                            .centerCrop()
                            .noFade()
                            .into(i_image);
                } else {
                    Picasso.get()
                            .load(R.drawable.error)
                            .error(R.drawable.error)
                            .resize(wh, wh)
                            .centerCrop()
                            .noFade()
                            .into(i_image);
                }

                if (image_uri1 != null) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        if (image_uri1.getPath().contains("/external_files")) {
                            image_uri1 = Uri.parse(Environment.getExternalStorageDirectory().toString() + image_uri1.getPath().replace("/external_files", ""));
                        }
                    }
                    Picasso.get()
                            .load(new File(image_uri1.getPath()))
                            .error(R.drawable.error).resize(wh, wh)
                            .centerCrop()
                            .noFade()
                            .into(i_image1);
                } else {
                    Picasso.get()
                            .load(R.drawable.error)
                            .error(R.drawable.error)
                            .resize(wh, wh)
                            .centerCrop()
                            .noFade()
                            .into(i_image1);
                }

                if (image_uri2 != null) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        if (image_uri2.getPath().contains("/external_files")) {
                            image_uri2 = Uri.parse(Environment.getExternalStorageDirectory().toString() + image_uri2.getPath().replace("/external_files", ""));
                        }
                    }
                    Picasso.get()
                            .load(new File(image_uri2.getPath()))
                            .error(R.drawable.error).resize(wh, wh)
                            .centerCrop()
                            .noFade()
                            .into(i_image2);
                } else {
                    Picasso.get()
                            .load(R.drawable.error)
                            .error(R.drawable.error)
                            .resize(wh, wh)
                            .centerCrop()
                            .noFade()
                            .into(i_image2);
                }

                if (image_uri3 != null) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        if (image_uri3.getPath().contains("/external_files")) {
                            image_uri3 = Uri.parse(Environment.getExternalStorageDirectory().toString() + image_uri3.getPath().replace("/external_files", ""));
                        }
                    }
                    Picasso.get()
                            .load(new File(image_uri3.getPath()))
                            .error(R.drawable.error).resize(wh, wh)
                            .centerCrop()
                            .noFade()
                            .into(i_image3);
                } else {
                    Picasso.get()
                            .load(R.drawable.error)
                            .error(R.drawable.error)
                            .resize(wh, wh)
                            .centerCrop()
                            .noFade()
                            .into(i_image3);
                }

                verifButtons();
            } else {
                // A cancelled capture empties the last filled slot, which is the one TakePhoto
                // assigned. numPhoto was not incremented, so it still counts the earlier photos:
                // with two photos, a cancelled third clears slot 2 and numPhoto stays 2.
                if (image_uri3 != null)
                    image_uri3 = null;
                else if (image_uri2 != null)
                    image_uri2 = null;
                else if (image_uri1 != null)
                    image_uri1 = null;
                else if (image_uri != null)
                    image_uri = null;
            }
        }

        // Selectionner photo

        if (requestCode == PICK_IMAGE) {
            if (resultCode == RESULT_OK) {
                // The browser returns up to four paths in the extras im1 to im4; paths collects
                // them in that order, and count takes the number of the last one present.
                int count = 0;
                List<String> paths = new ArrayList<>();
                if (data.hasExtra("im1")) {
                    count = 1;
                    paths.add(data.getStringExtra("im1"));
                }
                if (data.hasExtra("im2")) {
                    count = 2;
                    paths.add(data.getStringExtra("im2"));
                }
                if (data.hasExtra("im3")) {
                    count = 3;
                    paths.add(data.getStringExtra("im3"));
                }
                if (data.hasExtra("im4")) {
                    count = 4;
                    paths.add(data.getStringExtra("im4"));
                }
                // Each picked path goes into the next free slot, starting at numPhoto, and
                // numPhoto advances once per path until the four slots are full.
                for (int i = 0; i < count && numPhoto < 4; i++) {
                    // With numPhoto at 3 and two paths picked, the first goes into slot 3,
                    // numPhoto reaches 4 and the loop stops, so the second path is dropped.
                    if (numPhoto == 0)
                        image_uri = Uri.parse(paths.get(i));
                    if (numPhoto == 1)
                        image_uri1 = Uri.parse(paths.get(i));
                    if (numPhoto == 2)
                        image_uri2 = Uri.parse(paths.get(i));
                    if (numPhoto == 3)
                        image_uri3 = Uri.parse(paths.get(i));
                    numPhoto++;
                }

                // Slots filled here are loaded by the path the browser gave, without the
                // /external_files rewrite used for camera results.
                if (image_uri != null)
                    Picasso.get()
                            .load(new File(image_uri.getPath()))
                            .error(R.drawable.error)
                            .resize(wh, wh)
                            .centerCrop()
                            .noFade()
                            .into(i_image);
                else
                    Picasso.get().load(R.drawable.error)
                            .error(R.drawable.error).resize(wh, wh)
                            .centerCrop()
                            .noFade()
                            .into(i_image);

                if (image_uri1 != null)
                    Picasso.get()
                            .load(new File(image_uri1.getPath()))
                            .error(R.drawable.error).resize(wh, wh)
                            .centerCrop()
                            .noFade()
                            .into(i_image1);
                else
                    Picasso.get()
                            .load(R.drawable.error)
                            .error(R.drawable.error)
                            .resize(wh, wh)
                            .centerCrop()
                            .noFade()
                            .into(i_image1);

                if (image_uri2 != null)
                    Picasso.get()
                            .load(new File(image_uri2.getPath()))
                            .error(R.drawable.error).resize(wh, wh)
                            .centerCrop()
                            .noFade()
                            .into(i_image2);
                else
                    Picasso.get()
                            .load(R.drawable.error)
                            .error(R.drawable.error)
                            .resize(wh, wh)
                            .centerCrop()
                            .noFade()
                            .into(i_image2);

                if (image_uri3 != null)
                    Picasso.get()
                            .load(new File(image_uri3.getPath()))
                            .error(R.drawable.error).resize(wh, wh)
                            .centerCrop()
                            .noFade()
                            .into(i_image3);
                else
                    Picasso.get()
                            .load(R.drawable.error)
                            .error(R.drawable.error)
                            .resize(wh, wh)
                            .centerCrop()
                            .noFade()
                            .into(i_image3);
                // Buttons are synced with the new slot contents.
                verifButtons();
            }
        }
    }

    /**
     * Returns a file path under external storage that is not yet created: type 0 gives an .mp4 in
     * the videos folder, anything else a .jpg in the photos folder, and each folder is made if
     * missing. The name is a yyyyMMdd_HHmmss timestamp, an underscore and index, which is then
     * incremented; with index 3 a photo name ends in _3.jpg.
     */
    public File getFilePath(int TypeFile) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String currentDateandTime = sdf.format(new Date());

        if (TypeFile == 0) {
            File folder = new File(new File(Environment.getExternalStorageDirectory(), "ONSR"), "videos");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File videoFile = new File(folder, currentDateandTime + "_" + String.valueOf(index) + ".mp4");
            index++;
            return videoFile;

        } else {
            File folder = new File(new File(Environment.getExternalStorageDirectory(), "ONSR"), "photos");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File imageFile = new File(folder, currentDateandTime + "_" + String.valueOf(index) + ".jpg");
            index++;
            return imageFile;
        }
    }

    /**
     * The URIs are not cleared here; onCreate clears them. The GPS poll and location updates end
     * with the screen.
     */
    @Override
    protected void onDestroy() {
        index = 0;
        numPhoto = 0;
        // handler stays null if getLocation never ran.
        if (handler != null)
            handler.removeCallbacks(runnableCode);
        // Called even when no updates were requested.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Shows the progress bar again if the poll last saw GPS enabled, for example on returning
        // from the camera or the settings screen.
        if (gps)
            gpsProgress.setVisibility(View.VISIBLE);
        super.onResume();
    }

    @Override
    public void onBackPressed() {

        // Asks before leaving. Confirming resets the counters, stops location updates, finishes
        // and opens HomeActivity; the slot URIs stay set until the next onCreate clears them.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("هل تريد المغادرة؟");
        builder.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                index = 0;
                numPhoto = 0;
                dialog.dismiss();
                locationManager.removeUpdates(locationListener);
                finish();
                startActivity(new Intent(NotificationActivity.this, HomeActivity.class));
            }
        }).setNegativeButton("لا", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        TextView textView = dialog.findViewById(android.R.id.message);
        Button b = dialog.findViewById(android.R.id.button1);
        Button b2 = dialog.findViewById(android.R.id.button2);
        Typeface typeface = ResourcesCompat.getFont(this, R.font.itc);
        textView.setTypeface(typeface);
        b.setTypeface(typeface);
        b2.setTypeface(typeface);
    }

    /**
     * Shows each delete button exactly when its slot holds a URI; call it after any change to the
     * slots so the buttons and slots agree.
     */
    void verifButtons() {
        if (image_uri == null)
            btn_delete_img.setVisibility(View.INVISIBLE);
        else
            btn_delete_img.setVisibility(View.VISIBLE);

        if (image_uri1 == null)
            btn_delete_img1.setVisibility(View.INVISIBLE);
        else
            btn_delete_img1.setVisibility(View.VISIBLE);

        if (image_uri2 == null)
            btn_delete_img2.setVisibility(View.INVISIBLE);
        else
            btn_delete_img2.setVisibility(View.VISIBLE);

        if (image_uri3 == null)
            btn_delete_img3.setVisibility(View.INVISIBLE);
        else
            btn_delete_img3.setVisibility(View.VISIBLE);

        if (video_uri == null)
            btn_delete_video.setVisibility(View.INVISIBLE);
        else
            btn_delete_video.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the attachment picker with four actions: record a video, take a photo, browse photos
     * and browse videos. Each button starts its action and then closes the dialog.
     */
    private void showCustomDialog() {
        //before inflating the custom alert dialog layout, we will get the current activity viewgroup
        ViewGroup viewGroup = findViewById(android.R.id.content);

        //then we will inflate the custom alert dialog xml that we created
        View dialogView = LayoutInflater.from(this).inflate(R.layout.my_dialog, viewGroup, false);

        //Now we need an AlertDialog.Builder object
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        //setting the view of the builder to our custom view that we already inflated
        builder.setView(dialogView);

        //creating the alert dialog
        final AlertDialog alertDialog = builder.create();

        // These buttons belong to the inflated dialog view, so they are looked up there and not in
        // the activity layout.
        btn_record = dialogView.findViewById(R.id.btn_record);
        btn_photo = dialogView.findViewById(R.id.btn_photo);
        btn_up_photo = dialogView.findViewById(R.id.btn_up_photo);
        btn_up_video = dialogView.findViewById(R.id.btn_up_video);

        btn_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordVideo();
                alertDialog.dismiss();
            }
        });
        btn_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TakePhoto();
                alertDialog.dismiss();
            }
        });
        btn_up_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowsePhoto();
                alertDialog.dismiss();
            }
        });
        btn_up_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowseVideo();
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Needs camera and storage-write permissions, requested with code 112, so the annotation runs
     * this method again after a grant. Only one video is allowed: while video_uri is set, an info
     * toast is shown instead. The output URI is stored in video_uri before launch, so
     * onActivityResult knows where the camera wrote.
     */
    @AfterPermissionGranted(112)
    private void RecordVideo() {

        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            if (video_uri == null) {
                Intent camera_intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                File video_file = getFilePath(0);

                if (Build.VERSION.SDK_INT >= 24)
                    video_uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", video_file);
                else
                    video_uri = Uri.fromFile(video_file);

                // The camera writes the recording to the URI given here.
                camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, video_uri);
                // Quality 0 is low quality. The duration limit is in seconds.
                camera_intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                camera_intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                camera_intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20);
                startActivityForResult(camera_intent, VIDEO_REQUEST_CODE);
            } else
                Toasty.info(this, "لا يمكنك إرسال أكثر من فيديو", Toast.LENGTH_LONG).show();
        } else {
            EasyPermissions.requestPermissions(this, "يحتاج الراصد المدرسي إلى الكاميرا حتى يعمل جيدا", 112, perms);
        }
    }

    /**
     * Same permission pair, with code 113. The slot to fill is chosen by numPhoto and its URI is
     * set before launch; numPhoto itself only grows in onActivityResult on success, so a cancel
     * leaves it unchanged.
     */
    @AfterPermissionGranted(113)
    private void TakePhoto() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            if (numPhoto < 4) {
                Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camera_intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                // getFilePath advances index, so each capture attempt gets a new name, even one
                // that is later cancelled.
                File image_file = getFilePath(1);
                if (numPhoto == 0) {
                    if (Build.VERSION.SDK_INT >= 24)
                        image_uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", image_file);
                    else
                        image_uri = Uri.fromFile(image_file);
                    camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, image_uri);
                }
                if (numPhoto == 1) {
                    if (Build.VERSION.SDK_INT >= 24)
                        image_uri1 = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", image_file);
                    else
                        image_uri1 = Uri.fromFile(image_file);
                    camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, image_uri1);
                }
                if (numPhoto == 2) {
                    if (Build.VERSION.SDK_INT >= 24)
                        image_uri2 = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", image_file);
                    else
                        image_uri2 = Uri.fromFile(image_file);
                    camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, image_uri2);
                }
                if (numPhoto == 3) {
                    if (Build.VERSION.SDK_INT >= 24)
                        image_uri3 = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", image_file);
                    else
                        image_uri3 = Uri.fromFile(image_file);
                    camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, image_uri3);
                }

                camera_intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                startActivityForResult(camera_intent, PHOTO_REQUEST_CODE);
            } else
                Toasty.info(this, "لا يمكنك إرسال أكثر من أربعة صور", Toast.LENGTH_LONG).show();
        } else {
            EasyPermissions.requestPermissions(this, "يحتاج الراصد المدرسي إلى الكاميرا حتى يعمل جيدا", 113, perms);
        }
    }

    /**
     * Needs read and write storage access, requested with code 114. Opens ImageBrowserActivity,
     * whose picks arrive under PICK_IMAGE, and is refused with a toast once four photos are
     * attached.
     */
    @AfterPermissionGranted(114)
    private void BrowsePhoto() {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            if (numPhoto < 4) {
                Intent intent = new Intent(this, ImageBrowserActivity.class);
                startActivityForResult(intent, PICK_IMAGE);
            } else
                Toasty.info(this, "لا يمكنك إرسال أكثر من أربعة صور", Toast.LENGTH_LONG).show();
        } else {
            EasyPermissions.requestPermissions(this, "يحتاج الراصد المدرسي إلى الولوج إلى الصور حتى يعمل جيدا", 114, perms);
        }
    }

    /**
     * Same permissions, with code 115. Opens VideoBrowserActivity under PICK_VIDEO and is refused
     * while a video is attached.
     */
    @AfterPermissionGranted(115)
    private void BrowseVideo() {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            if (video_uri == null) {
                Intent intent = new Intent(this, VideoBrowserActivity.class);
                startActivityForResult(intent, PICK_VIDEO);
            } else
                Toasty.info(this, "لا يمكنك إرسال أكثر من فيديو", Toast.LENGTH_LONG).show();
        } else {
            EasyPermissions.requestPermissions(this, "يحتاج الراصد المدرسي إلى الولوج إلى الفيديوهات حتى يعمل جيدا", 115, perms);
        }
    }

    /**
     * Optional extras are added only when they have content. lon and lat are always sent and are
     * empty if no fix arrived. Both spinners hold items here, since the send button checks them:
     * getSelectedItem() is null on an empty spinner.
     */
    public void startService() {
        Intent serviceIntent = new Intent(this, SendService.class);
        serviceIntent.putExtra("etab_id", etab_id);
        // place and type are sent as the text of the selected labels, not as their positions.
        serviceIntent.putExtra("place", spi_place.getSelectedItem().toString());
        serviceIntent.putExtra("type", spi_type.getSelectedItem().toString());
        serviceIntent.putExtra("pseudo", pseudonyme);
        if (edt_message.getText().length() > 0)
            serviceIntent.putExtra("msg", edt_message.getText().toString());
        if (video_uri != null)
            serviceIntent.putExtra("video", video_uri.toString());
        // Keys img1 to img4 carry slots 0 to 3; since the slots are packed from the front, the
        // keys also fill from img1.
        if (image_uri != null)
            serviceIntent.putExtra("img1", image_uri.toString());
        if (image_uri1 != null)
            serviceIntent.putExtra("img2", image_uri1.toString());
        if (image_uri2 != null)
            serviceIntent.putExtra("img3", image_uri2.toString());
        if (image_uri3 != null)
            serviceIntent.putExtra("img4", image_uri3.toString());
        // The coordinates are read from the text views, so they hold whatever the last fix or the
        // restored state put there.
        serviceIntent.putExtra("lon", tv_lon.getText().toString());
        serviceIntent.putExtra("lat", tv_lat.getText().toString());

        // API 26 and up uses startForegroundService for the upload service; older versions use a
        // plain startService.
        if (Build.VERSION.SDK_INT >= 26)
            startForegroundService(serviceIntent);
        else {
            startService(serviceIntent);
        }
        // The activity finishes before HomeActivity opens, so going back from home does not return
        // to this form.
        finish();
        startActivity(new Intent(this, HomeActivity.class));
    }

    /**
     * Stops SendService; the View parameter fits the signature of an android:onClick handler.
     */
    public void stopService(View v) {
        Intent serviceIntent = new Intent(this, SendService.class);
        stopService(serviceIntent);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Counters and slots are saved. An empty slot or message is written as a single space,
        // which onRestoreInstanceState turns back into null or empty text. Spinner choices are
        // saved as label text, and the coordinates only when present.
        savedInstanceState.putInt("index", index);
        savedInstanceState.putInt("numPhoto", numPhoto);
        if (image_uri != null)
            savedInstanceState.putString("image_uri", image_uri.toString());
        else
            savedInstanceState.putString("image_uri", " ");
        if (image_uri1 != null)
            savedInstanceState.putString("image_uri1", image_uri1.toString());
        else
            savedInstanceState.putString("image_uri1", " ");
        if (image_uri2 != null)
            savedInstanceState.putString("image_uri2", image_uri2.toString());
        else
            savedInstanceState.putString("image_uri2", " ");
        if (image_uri3 != null)
            savedInstanceState.putString("image_uri3", image_uri3.toString());
        else
            savedInstanceState.putString("image_uri3", " ");
        if (video_uri != null)
            savedInstanceState.putString("video_uri", video_uri.toString());
        else
            savedInstanceState.putString("video_uri", " ");
        if (spi_place.getSelectedItem() != null)
            savedInstanceState.putString("place", spi_place.getSelectedItem().toString());
        if (spi_type.getSelectedItem() != null)
            savedInstanceState.putString("type", spi_type.getSelectedItem().toString());
        if (edt_message.getText().length() > 0)
            savedInstanceState.putString("msg", edt_message.getText().toString());
        else
            savedInstanceState.putString("msg", " ");
        if (tv_lat.getText().length() > 0)
            savedInstanceState.putString("lat", tv_lat.getText().toString());
        if (tv_lon.getText().length() > 0)
            savedInstanceState.putString("lon", tv_lon.getText().toString());

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, which has just cleared the static slots and counters, so their
        // values come back from the bundle here.
        index = savedInstanceState.getInt("index");
        numPhoto = savedInstanceState.getInt("numPhoto");
        String s = savedInstanceState.getString("image_uri");
        // A single space marks an empty slot; any other value is parsed back into a Uri.
        if (!" ".equals(s))
            image_uri = Uri.parse(s);
        else
            image_uri = null;

        s = savedInstanceState.getString("image_uri1");
        if (!" ".equals(s))
            image_uri1 = Uri.parse(s);
        else
            image_uri1 = null;

        s = savedInstanceState.getString("image_uri2");
        if (!" ".equals(s))
            image_uri2 = Uri.parse(s);
        else
            image_uri2 = null;

        s = savedInstanceState.getString("image_uri3");
        if (!" ".equals(s))
            image_uri3 = Uri.parse(s);
        else
            image_uri3 = null;

        s = savedInstanceState.getString("video_uri");
        if (!" ".equals(s))
            video_uri = Uri.parse(s);
        else
            video_uri = null;

        // Tiles are redrawn from the restored slots, because the recreated image views do not show
        // them yet.
        if (image_uri != null)
            Picasso.get()
                    .load(new File(image_uri.getPath()))
                    .error(R.drawable.error).resize(wh, wh)
                    .centerCrop()
                    .noFade()
                    .into(i_image);
        else
            Picasso.get()
                    .load(R.drawable.error)
                    .error(R.drawable.error)
                    .resize(wh, wh)
                    .centerCrop()
                    .noFade()
                    .into(i_image);

        if (image_uri1 != null)
            Picasso.get()
                    .load(new File(image_uri1.getPath()))
                    .error(R.drawable.error).resize(wh, wh)
                    .centerCrop()
                    .noFade()
                    .into(i_image1);
        else
            Picasso.get()
                    .load(R.drawable.error)
                    .error(R.drawable.error)
                    .resize(wh, wh)
                    .centerCrop()
                    .noFade()
                    .into(i_image1);

        if (image_uri2 != null)
            Picasso.get()
                    .load(new File(image_uri2.getPath()))
                    .error(R.drawable.error).resize(wh, wh)
                    .centerCrop()
                    .noFade()
                    .into(i_image2);
        else
            Picasso.get()
                    .load(R.drawable.error)
                    .error(R.drawable.error)
                    .resize(wh, wh)
                    .centerCrop()
                    .noFade()
                    .into(i_image2);

        if (image_uri3 != null)
            Picasso.get()
                    .load(new File(image_uri3.getPath()))
                    .error(R.drawable.error).resize(wh, wh)
                    .centerCrop()
                    .noFade()
                    .into(i_image3);
        else
            Picasso.get()
                    .load(R.drawable.error)
                    .error(R.drawable.error)
                    .resize(wh, wh)
                    .centerCrop()
                    .noFade()
                    .into(i_image3);

        // The video thumbnail is generated again from the restored video path.
        if (video_uri != null) {
            Uri temp = Uri.parse(createThumbnail(video_uri));
            v_video.setImageURI(temp);
        }

        // Choices are restored by label. getIndex returns 0 when nothing matches, including when
        // the key is missing or the list request has not yet filled the spinner.
        s = savedInstanceState.getString("place");
        spi_place.setSelection(getIndex(spi_place, s));

        s = savedInstanceState.getString("type");
        spi_type.setSelection(getIndex(spi_type, s));

        s = savedInstanceState.getString("msg");
        // The single-space marker becomes empty text.
        edt_message.setText(" ".equals(s) ? "" : s);

        // lat and lon are absent when they were empty at save time; getString then gives null, and
        // the view shows no text.
        s = savedInstanceState.getString("lat");
        tv_lat.setText(s);

        s = savedInstanceState.getString("lon");
        tv_lon.setText(s);

        // Delete buttons are synced with the restored slots.
        verifButtons();
    }

    /**
     * Searches the spinner items in order, ignoring case, and returns the first matching position,
     * or 0 when none matches or myString is null.
     */
    private int getIndex(Spinner spinner, String myString) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarding lets EasyPermissions call onPermissionsGranted or onPermissionsDenied and run
        // the method annotated with the matching request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Left empty because running the action again after a grant is handled by the
     * AfterPermissionGranted annotations.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Handle permission denial here
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // If the user chose never to be asked again, the system prompt no longer appears, so
            // the app settings screen is offered instead.
            new AppSettingsDialog.Builder(this).build().show();
        }
    }
}
