/*
 * Tests the report form and its background sender. The path runs from choosing an establishment on
 * home, through camera and gallery photos, a video, a GPS fix and the named-or-anonymous choice,
 * to SendService uploading the files and posting the report. The helpers play the other side of
 * each exchange: shoot writes the capture the form asked for, pick runs a picker and returns its
 * answer, press taps a dialog button, and runService runs the service with its AsyncTask work held
 * in a list. sentReport reads what the server stored, so each test checks the posted fields and
 * uploaded bytes directly. The @Before step resets static state, FileProvider's cache and
 * SendService's flag and queue, which would otherwise carry over from test to test in one JVM.
 */
package com.example.yamen.rassed;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.yamen.rassed.Common.GlobalVars;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Compose a report for one of my establishments and send it in the background. */
public class SendReportTest extends AppTest {
    /**
     * The establishment that pupilWithSchool links to the account, and the label expected in the
     * establishment dialog.
     */
    static final String SCHOOL = "المدرسة الابتدائية نهج مرسيليا";
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() throws Exception {
        freshFileProvider();
        // SendService keeps a static running flag and waiting list; clearing both stops a report
        // left by one test from being sent during the next.
        SendService.isServiceRunning = false;
        SendService.waiting.clear();
    }

    /**
     * Each test has its own external storage folder, but FileProvider keeps the first one it saw in
     * a static cache, as a process would: start each test with it empty, as a new process does.
     */
    static void freshFileProvider() throws Exception {
        // Reflection reaches FileProvider's private static sCache; clearing the map makes the next
        // uri lookup read this test's storage root.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void reportWithPhotosVideoAndFixReachesServerAndHome() throws Exception {
        pupilWithSchool();
        HomeActivity home = start(HomeActivity.class);
        // nb_etab is set once home loads the account's establishments; the single school from
        // pupilWithSchool makes it 1.
        waitFor(() -> home.nb_etab == 1);
        home.findViewById(R.id.btn_mynotifications).performClick();
        // The dialog's list fills asynchronously, so the wait needs both the RecyclerView and its
        // one row.
        waitFor(() -> dialog().findViewById(R.id.recyclerView_etabs) != null
                && ((ViewGroup) dialog().findViewById(R.id.recyclerView_etabs)).getChildCount() == 1);
        View row = ((RecyclerView) dialog().findViewById(R.id.recyclerView_etabs)).getChildAt(0);
        assertEquals(SCHOOL, ((TextView) row.findViewById(R.id.etab_label)).getText().toString());
        row.performClick();
        Intent opened = nextStarted();
        // 0 is only the default for a missing extra, so 1 shows that the row passed its
        // establishment id.
        assertEquals(1, opened.getIntExtra("etab_id", 0));
        NotificationActivity form = Robolectric.buildActivity(NotificationActivity.class, opened).setup().get();

        byte[] camPhoto = "camera photo".getBytes();
        // Three attachments in order: a camera photo, a gallery photo from DCIM and a recorded
        // video. They fill photo slots 1 and 2 and the video field checked after sending.
        attach(form, R.id.btn_photo);
        shoot(form, camPhoto);
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/school.jpg");
        write(dcim, "picked photo".getBytes());
        attach(form, R.id.btn_up_photo);
        pick(form, ImageBrowserActivity.class, 0);
        byte[] video = "recorded video".getBytes();
        attach(form, R.id.btn_record);
        shoot(form, video);

        // The GPS button starts location updates; the fix is delivered through the LocationManager
        // shadow and must show up as the latitude text "36.8".
        form.findViewById(R.id.btn_gps).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(36.8);
        fix.setLongitude(10.18);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) form.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> ((TextView) form.findViewById(R.id.tv_lat)).getText().toString().equals("36.8"));

        Spinner type = form.findViewById(R.id.spi_type);
        Spinner place = form.findViewById(R.id.spi_place);
        // The spinner lists come from the server; selecting positions 2 and 1 needs at least three
        // types and two places.
        waitFor(() -> type.getCount() > 2 && place.getCount() > 1);
        type.setSelection(2);
        place.setSelection(1);
        ((EditText) form.findViewById(R.id.edt_message)).setText("سيارات متوقفة أمام الباب");
        form.findViewById(R.id.btn_send).performClick();
        press(DialogInterface.BUTTON_POSITIVE); // "نعم": named
        // Confirming sends the user home at once; the upload is left to the service started at the
        // same time.
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());

        // runService(true) expects exactly one AsyncTask, the video compression, and returns the
        // success notification.
        Notification sent = runService(true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's channel must use the app's raw notification sound, compared as an
        // android.resource uri.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.notification),
                nm.getNotificationChannel(sent.getChannelId()).getSound());
        JsonObject r = sentReport(0);
        assertEquals("سيارات متوقفة أمام الباب", r.get("texte").getAsString());
        assertEquals(type.getItemAtPosition(2), r.get("type_p").getAsString());
        assertEquals(place.getItemAtPosition(1), r.get("place_p").getAsString());
        assertEquals("Amal", r.get("pseudonyme").getAsString());
        assertEquals(36.8, r.get("latitude").getAsDouble(), 1e-9);
        assertEquals(10.18, r.get("longitude").getAsDouble(), 1e-9);
        String v = r.get("video").getAsString();
        // Uploaded names are eight digits, an underscore, six digits, then the slot number; the
        // video uses number 1 and the .mp4 ending.
        assertTrue(v, v.matches("\\d{8}_\\d{6}_1\\.mp4"));
        assertArrayEquals(video, server.uploaded(v));
        // The thumbnail is uploaded under the video's name with ".png" added.
        assertNotNull("thumbnail", server.uploaded(v + ".png"));
        assertUploaded(camPhoto, r, "photo1", 1);
        assertUploaded("picked photo".getBytes(), r, "photo2", 2);
        // An unused slot is sent as a single space rather than left out.
        assertEquals(" ", r.get("photo3").getAsString());

        // The notification's PendingIntent opens the confirmation screen. Its home button returns
        // to HomeActivity, whose first card must show the new report's text.
        Intent tapped = shadowOf(sent.contentIntent).getSavedIntent();
        ConfirmeActivity confirm = Robolectric.buildActivity(ConfirmeActivity.class, tapped).setup().get();
        confirm.findViewById(R.id.btn_home).performClick();
        HomeActivity back = open(HomeActivity.class);
        RecyclerView list = back.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() > 0);
        assertEquals("سيارات متوقفة أمام الباب",
                ((TextView) list.getChildAt(0).findViewById(R.id.card_txt_message)).getText().toString());
    }

    @Test
    public void slotsShiftOnDeleteLimitsHoldAndAnonymousReportWithoutFixIsSent() throws Exception {
        pupilWithSchool();
        NotificationActivity form = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(app, NotificationActivity.class).putExtra("etab_id", 1)).setup().get();
        // An empty form is refused with a dialog, and no service is started.
        form.findViewById(R.id.btn_send).performClick();
        assertEquals("عليك إرسال صورة واحدة على الأقل أو ومضة أو نص تشرح فيه الإشكال",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(app).getNextStartedService());

        // Five gallery images give the picker five entries; ticking all five still returns only
        // im1 to im4, the four-photo limit.
        for (String name : new String[]{"a", "b", "c", "d", "e"}) {
            write(new File(Environment.getExternalStorageDirectory(), "DCIM/" + name + ".jpg"), name.getBytes());
        }
        attach(form, R.id.btn_up_photo);
        Intent picked = pick(form, ImageBrowserActivity.class, 0, 1, 2, 3, 4);
        assertFalse(picked.hasExtra("im5"));
        attach(form, R.id.btn_photo);
        // With four photos held, both the camera and the gallery button must start nothing and
        // show the limit toast.
        assertRefused(form, "لا يمكنك إرسال أكثر من أربعة صور");
        attach(form, R.id.btn_up_photo);
        assertRefused(form, "لا يمكنك إرسال أكثر من أربعة صور");

        confirmDelete(form, R.id.btn_delete_img);  // [1,2,3,4] -> [2,3,4,-]
        // Deleting the first photo shifts the rest down, leaving the last slot empty and its
        // delete button hidden.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.btn_delete_img3).getVisibility());
        attach(form, R.id.btn_up_photo);
        Intent more = pick(form, ImageBrowserActivity.class, 0, 1); // -> [2,3,4,more1], more2 dropped
        confirmDelete(form, R.id.btn_delete_img1); // -> [2,4,more1,-]
        attach(form, R.id.btn_photo);
        byte[] camPhoto = "camera photo".getBytes();
        shoot(form, camPhoto);                     // -> [2,4,more1,camera]

        File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4");
        write(clip, "video".getBytes());
        // videoFrames registers a size, a length and a frame for the clip's path, so metadata
        // lookups on it succeed.
        videoFrames(clip);
        attach(form, R.id.btn_up_video);
        // The clip comes back under "vid"; a second video from either source is then refused with
        // the one-video toast.
        assertEquals(clip.getPath(), pick(form, VideoBrowserActivity.class, 0).getStringExtra("vid"));
        attach(form, R.id.btn_up_video);
        assertRefused(form, "لا يمكنك إرسال أكثر من فيديو");
        attach(form, R.id.btn_record);
        assertRefused(form, "لا يمكنك إرسال أكثر من فيديو");
        // The video is deleted again, so the anonymous report below goes without one, and
        // runService(false) expects no compression task.
        confirmDelete(form, R.id.btn_delete_video);

        Spinner type = form.findViewById(R.id.spi_type);
        // Sending needs both spinner lists loaded; their default selections are used.
        waitFor(() -> type.getCount() > 0 && ((Spinner) form.findViewById(R.id.spi_place)).getCount() > 0);
        form.findViewById(R.id.btn_send).performClick();
        press(DialogInterface.BUTTON_NEGATIVE); // "لا": anonymous
        runService(false);
        JsonObject r = sentReport(0);
        // An anonymous report carries the fixed anonymous pseudonym and, with no GPS fix taken,
        // zero coordinates.
        assertEquals("مجهول", r.get("pseudonyme").getAsString());
        assertEquals(0, r.get("latitude").getAsDouble(), 0);
        assertEquals(0, r.get("longitude").getAsDouble(), 0);
        assertEquals(" ", r.get("video").getAsString());
        // Slots are numbered in their final order: im2, im4, im1 from the second pick and the
        // camera shot become photo1 to photo4, as the shifts traced above predict.
        assertUploaded(Files.readAllBytes(new File(picked.getStringExtra("im2")).toPath()), r, "photo1", 1);
        assertUploaded(Files.readAllBytes(new File(picked.getStringExtra("im4")).toPath()), r, "photo2", 2);
        assertUploaded(Files.readAllBytes(new File(more.getStringExtra("im1")).toPath()), r, "photo3", 3);
        assertUploaded(camPhoto, r, "photo4", 4);
    }

    @Test
    public void anEmptyListStopsTheSendAndALeftFormEndsItsGps() throws Exception {
        pupilWithSchool();
        // Failing the type list leaves its spinner empty; send must then show NO_SERVER and start
        // no service, even with a message typed.
        server.fail("type_probleme.php");
        ActivityController<NotificationActivity> screen = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(app, NotificationActivity.class).putExtra("etab_id", 1)).setup();
        NotificationActivity form = screen.get();
        ((EditText) form.findViewById(R.id.edt_message)).setText("سيارات متوقفة");
        settle();
        // Toasts from the failed load are cleared, so the assertion sees only the one the send
        // raises.
        ShadowToast.reset();
        form.findViewById(R.id.btn_send).performClick();
        assertEquals(NO_SERVER, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // Without a fix the progress view stays visible. Destroying the form must remove its
        // location listener and end its one-second poll, shown by the hidden view staying hidden
        // over three seconds.
        form.findViewById(R.id.btn_gps).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View searching = form.findViewById(R.id.gpsProgress);
        assertEquals(View.VISIBLE, searching.getVisibility());
        LocationManager gps = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        screen.pause().stop().destroy();
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        searching.setVisibility(View.INVISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, searching.getVisibility()); // the one-second poll has ended
    }

    @Test
    public void anUndecodableVideoSentThroughFailingUploadsStillArrives() throws Exception {
        pupilWithSchool();
        NotificationActivity form = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(app, NotificationActivity.class).putExtra("etab_id", 1)).setup().get();
        // This clip gets no videoFrames metadata, so its frames cannot be read and the thumbnail
        // cannot be built.
        write(new File(Environment.getExternalStorageDirectory(), "DCIM/broken.mp4"), "no frames".getBytes());
        attach(form, R.id.btn_up_video);
        pick(form, VideoBrowserActivity.class, 0);
        settle();
        form.findViewById(R.id.btn_send).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        server.fail("upload_file.php");
        List<Runnable> compression = new ArrayList<>();
        // AsyncTask work is held in the list instead of run, so compression starts only when the
        // test calls it, after the service has begun with the upload endpoint failing.
        ShadowPausedAsyncTask.overrideExecutor(compression::add);
        Robolectric.buildService(SendService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        compression.get(0).run();
        settle(); // the thumbnail's upload failed: it is tried again a minute later
        server.heal();
        // Healing the server and advancing sixty seconds lets the retry through; the report must
        // arrive with the video bytes intact and an empty thumbnail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(0) != null);
        String v = sentReport(0).get("video").getAsString();
        assertArrayEquals("no frames".getBytes(), server.uploaded(v));
        assertEquals(0, server.uploaded(v + ".png").length);
    }

    @Test
    public void aRefusedReportKeepsItsPhotoAndStopsTheService() throws Exception {
        pupilWithSchool();
        // Establishment 999 is refused by the server; the service shows that refusal, posts no
        // notification, stops itself and keeps the one photo in ONSR/photos.
        ServiceController<SendService> service = Robolectric.buildService(SendService.class,
                composed(999, null, "photo".getBytes())).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals("المؤسسة غير موجودة", ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(0));
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "ONSR/photos").list().length);
    }

    @Test
    public void aReportStartedWhileAnotherIsSentFollowsItWithItsOwnPhotoAndText() throws Exception {
        pupilWithSchool();
        Intent first = composed(1, "الأول", "first".getBytes());
        Thread.sleep(1000); // files are named to the second: the next photo is taken a moment later
        Intent second = composed(1, null, "second".getBytes());
        // The second start arrives while the first report is still being sent. The report with
        // text must end up second newest (index 1) and the other newest (index 0), each with its
        // own photo.
        ServiceController<SendService> service = Robolectric.buildService(SendService.class, first).create().startCommand(0, 1);
        service.withIntent(second).startCommand(0, 2);
        Thread.sleep(1000); // and the first report's upload takes a moment
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        JsonObject a = sentReport(1), b = sentReport(0);
        assertEquals("الأول", a.get("texte").getAsString());
        assertUploaded("first".getBytes(), a, "photo1", 1);
        // A report without text is posted with a single space.
        assertEquals(" ", b.get("texte").getAsString());
        assertUploaded("second".getBytes(), b, "photo1", 1);
    }

    /** A form for that establishment with a camera photo and, if given, a text, sent anonymously: the service start it made. */
    Intent composed(int etab, String text, byte[] photo) throws Exception {
        // Builds a new form on each call; its camera photo and optional text are sent anonymously,
        // and the service intent is returned for the caller to run.
        NotificationActivity form = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(app, NotificationActivity.class).putExtra("etab_id", etab)).setup().get();
        attach(form, R.id.btn_photo);
        shoot(form, photo);
        if (text != null) {
            ((EditText) form.findViewById(R.id.edt_message)).setText(text);
        }
        // settle() comes before sending so the spinner lists have loaded; with empty lists, the
        // send is refused, as anEmptyListStopsTheSendAndALeftFormEndsItsGps shows.
        settle();
        form.findViewById(R.id.btn_send).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        return shadowOf(app).getNextStartedService();
    }

    void pupilWithSchool() throws Exception {
        signIn(register("Amal", "تلميذ"));
        // Links SCHOOL to the signed-in account through the API, using the GlobalVars.id that
        // signIn set; the server must answer true.
        assertTrue(api().setEtablissementToUser(GlobalVars.id, SCHOOL, "باب البحر", "تونس").execute().body().isResult());
        // Camera, storage and location are granted up front, so no form path stops at a permission
        // request.
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE,
                ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    /** A button of the latest dialog; its click comes through the main looper. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling the main looper runs whatever the button's handler posted before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The form's "add" button, then one of the attachment dialog's buttons. */
    static void attach(NotificationActivity form, int button) {
        form.findViewById(R.id.btn_add).performClick();
        // The attachment choices are in the latest alert dialog, so the button id is looked up
        // there.
        dialog().findViewById(button).performClick();
    }

    static void confirmDelete(NotificationActivity form, int button) {
        form.findViewById(button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static void assertRefused(Activity a, String toast) {
        // A refused attachment starts no activity for a result, so null here means the form held
        // back.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** The camera app: writes the capture where the app asked, then answers RESULT_OK. */
    static void shoot(Activity a, byte[] content) throws Exception {
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Same uri-to-file mapping as QuickCaptureTest.shoot: dropping "/external_files/" gives a
        // path under external storage.
        File file = new File(Environment.getExternalStorageDirectory(), out.getPath().replace("/external_files/", ""));
        write(file, content);
        // A recorded video also needs retriever metadata, since the host cannot decode the written
        // bytes.
        if (file.getName().endsWith(".mp4")) {
            videoFrames(file);
        }
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Runs the picker the form started, ticks the given rows, confirms, and hands back its answer. */
    static Intent pick(Activity form, Class<? extends Activity> picker, int... rows) {
        IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        // The form must have started this picker class; any other class fails here.
        assertEquals(picker.getName(), asked.intent.getComponent().getClassName());
        Activity browser = Robolectric.buildActivity(picker, asked.intent).setup().get();
        RecyclerView grid = browser.findViewById(R.id.recyclerview);
        for (int row : rows) {
            // Rows are clicked by child index, which matches the entry's position only while every
            // ticked row is laid out.
            grid.getChildAt(row).findViewById(R.id.ivImage).performClick();
        }
        browser.findViewById(R.id.btn_ok).performClick();
        Intent answer = shadowOf(browser).getResultIntent();
        // The picker's own result code and intent go back to the form, as the system would deliver
        // them.
        shadowOf(form).receiveResult(asked.intent, shadowOf(browser).getResultCode(), answer);
        return answer;
    }

    /** Runs the service the form started until the result notification shows, and returns it. */
    Notification runService(boolean withVideo) throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SendService.class.getName(), started.getComponent().getClassName());
        List<Runnable> compression = new ArrayList<>();
        // Holding AsyncTasks in the list makes their count show whether compression started: one
        // with a video, none without.
        ShadowPausedAsyncTask.overrideExecutor(compression::add);
        Robolectric.buildService(SendService.class, started).create().startCommand(0, 1);
        assertEquals(withVideo ? 1 : 0, compression.size());
        if (withVideo) {
            // the host runs CompressAsyncTask's work now, then gives the copy its frames for the thumbnail
            compression.get(0).run();
            // The compressed copy in ONSR/VideoCompression has a new path, so it needs its own
            // metadata for the thumbnail; listFiles()[0] takes it as the only file there.
            videoFrames(new File(Environment.getExternalStorageDirectory(), "ONSR/VideoCompression").listFiles()[0]);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(0) != null);
        Notification sent = shadowOf(nm).getNotification(0);
        // Success is read from the notification's text.
        assertEquals("تم إرسال إشعارك بنجاح", sent.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return sent;
    }

    /** What the host cannot decode: the video's size, length and middle frame. */
    static void videoFrames(File video) {
        String path = video.getAbsolutePath();
        // A 320 by 240 video lasting 2000 ms, with its frame at 1,000,000 microseconds, the middle
        // of the clip.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
    }

    static void write(File file, byte[] content) throws Exception {
        // Missing folders such as DCIM are created first, because Files.write fails when the
        // parent folder does not exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /** The signed-in user's report as the server holds it, 0 the newest. */
    static JsonObject sentReport(int n) throws Exception {
        // Queries notifications.php with a new OkHttp client, outside the app's Retrofit client,
        // using the rassed.base_url system property and the signed-in user's id.
        Request post = new Request.Builder().url(System.getProperty("rassed.base_url") + "notifications.php")
                .post(new FormBody.Builder().add("id_utilisateur", String.valueOf(GlobalVars.id)).build()).build();
        String json = new OkHttpClient().newCall(post).execute().body().string();
        // The notifications array is taken as newest first, so n counts back from the latest
        // report.
        return new JsonParser().parse(json).getAsJsonObject().getAsJsonArray("notifications").get(n).getAsJsonObject();
    }

    /** Photo slot n was uploaded under the name the app gave it (time stamp, n) with these bytes. */
    static void assertUploaded(byte[] content, JsonObject report, String field, int n) {
        String name = report.get(field).getAsString();
        // The name must be an eight-digit and a six-digit stamp followed by the slot number and
        // .jpg; slot 2, for example, ends in _2.jpg.
        assertTrue(name, name.matches("\\d{8}_\\d{6}_" + n + "\\.jpg"));
        assertArrayEquals(content, server.uploaded(name));
    }
}
