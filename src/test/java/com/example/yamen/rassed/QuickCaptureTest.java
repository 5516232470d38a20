/*
 * Drives quick capture under Robolectric from two entry points: the home screen's photo and video
 * buttons, and the two shortcuts read from the launcher activity's shortcuts XML. It then checks
 * where each capture is written and that the image and video pickers offer it. shoot plays the
 * camera's part: it takes the intent the activity started for a result, writes bytes to the file
 * behind its EXTRA_OUTPUT uri and answers RESULT_OK. pickFirst then opens a picker and reads back
 * its result extras.
 */
package com.example.yamen.rassed;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Quick photo and video from the home arc menu and from the two launcher shortcuts. */
public class QuickCaptureTest extends AppTest {
    /**
     * The application every test here shares; its shadow grants permissions, and its package
     * manager serves the manifest meta-data that shortcuts() reads.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reuses SendReportTest's reflective cache clear, so a FileProvider uri built in this test
     * maps into this test's external storage folder rather than an earlier test's.
     */
    @Before
    public void freshProcess() throws Exception {
        SendReportTest.freshFileProvider();
    }

    /**
     * After the first tap's permission request is answered, the video tap is expected to start the
     * camera directly, because shoot takes the next started-for-result intent and no second
     * request is answered.
     */
    @Test
    public void arcMenuCapturesAreOfferedByThePickers() throws Exception {
        signIn(register("Sami", "إطار تربوي"));
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.btn_photo).performClick();
        // first use: Android asks, the user grants, and the camera opens
        PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // The request code must match the one the activity later receives in its callback, so it
        // is read from the recorded request rather than chosen here.
        assertEquals(113, asked.requestCode);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // The callback is invoked by hand with the recorded code and permissions and two granted
        // results; the grant on the line above makes later permission checks agree with this
        // answer.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        File photo = shoot(home, MediaStore.ACTION_IMAGE_CAPTURE);
        home.findViewById(R.id.btn_video).performClick();
        File video = shoot(home, MediaStore.ACTION_VIDEO_CAPTURE);

        // The first entry of each picker must be the file shoot wrote, returned under "im1" for
        // images and under "vid" for videos.
        assertEquals(photo.getPath(), pickFirst(ImageBrowserActivity.class).getStringExtra("im1"));
        assertEquals(video.getPath(), pickFirst(VideoBrowserActivity.class).getStringExtra("vid"));
    }

    @Test
    public void shortcutsOpenSignInWithoutAccountAndTheCameraWithOne() throws Exception {
        // Index 0 is the photo shortcut and index 1 the video one, as the folder checks at the end
        // of this test show.
        List<Intent> shortcuts = shortcuts();
        assertEquals(2, shortcuts.size());
        // Without a signed-in account, the shortcut's home screen must start MainActivity and
        // finish itself instead of opening the camera.
        HomeActivity noAccount = Robolectric.buildActivity(HomeActivity.class, shortcuts.get(0)).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(noAccount.isFinishing());

        String email = register("Sami", "إطار تربوي");
        MainActivity signIn = start(MainActivity.class);
        ((EditText) signIn.findViewById(R.id.edt_mail)).setText(email);
        ((EditText) signIn.findViewById(R.id.edt_pw)).setText("secret");
        signIn.findViewById(R.id.btn_login).performClick();
        // The login answers asynchronously; the "login" key in the "UserInfo" preferences marks
        // the account as signed in before the shortcuts are tried again.
        waitFor(() -> app.getSharedPreferences("UserInfo", 0).contains("login"));
        // Granting both permissions up front lets the shortcut launches open the camera with no
        // permission request to answer.
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);

        HomeActivity photo = Robolectric.buildActivity(HomeActivity.class, shortcuts.get(0)).setup().get();
        // The check reads the parent directory name of the written file: photo shortcut captures
        // go in "speedphotos" and video ones in "speedvideos".
        assertEquals("speedphotos", shoot(photo, MediaStore.ACTION_IMAGE_CAPTURE).getParentFile().getName());
        HomeActivity video = Robolectric.buildActivity(HomeActivity.class, shortcuts.get(1)).setup().get();
        assertEquals("speedvideos", shoot(video, MediaStore.ACTION_VIDEO_CAPTURE).getParentFile().getName());
    }

    /** The launcher's view of the app: the intents of the shortcuts MainActivity's meta-data names. */
    List<Intent> shortcuts() throws Exception {
        // The "android.app.shortcuts" meta-data holds the resource id of the shortcuts XML;
        // without the GET_META_DATA flag, metaData would be null here.
        ActivityInfo launcher = app.getPackageManager().getActivityInfo(
                new ComponentName(app, MainActivity.class), PackageManager.GET_META_DATA);
        XmlResourceParser xml = app.getResources().getXml(launcher.metaData.getInt("android.app.shortcuts"));
        List<Intent> intents = new ArrayList<>();
        // Walks every parse event up to END_DOCUMENT and keeps only <intent> elements. parseIntent
        // consumes each one through its end tag, and the loop goes on from the next event, so the
        // list keeps the file's order.
        for (int e = xml.next(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
            if (e == XmlPullParser.START_TAG && xml.getName().equals("intent")) {
                intents.add(Intent.parseIntent(app.getResources(), xml, xml));
            }
        }
        return intents;
    }

    /** The camera app: checks what it was asked for, writes the capture where the app said. */
    static File shoot(Activity a, String action) throws Exception {
        // The capture must have been started for a result; if none was, this is null and the test
        // fails on the next line.
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(action, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri's path begins with "/external_files/"; removing that prefix leaves a path
        // under external storage, e.g. /external_files/speedphotos/a.jpg becomes
        // <storage>/speedphotos/a.jpg.
        File file = new File(Environment.getExternalStorageDirectory(), out.getPath().replace("/external_files/", ""));
        // The content is only the action string; the tests check the file's place, not its bytes.
        Files.write(file.toPath(), action.getBytes());
        // RESULT_OK with no data intent tells the activity that the capture sits at the uri it
        // supplied.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        return file;
    }

    /** Opens a picker as the report form does, ticks its first entry and returns its answer. */
    Intent pickFirst(Class<? extends Activity> picker) {
        // setup() takes the picker through create, start and resume, so its grid has laid-out rows
        // to click.
        Activity browser = Robolectric.buildActivity(picker, new Intent(app, picker)).setup().get();
        RecyclerView grid = browser.findViewById(R.id.recyclerview);
        // Tapping the thumbnail ticks child 0; btn_ok then finishes the picker with the chosen
        // path in the result intent read back below.
        grid.getChildAt(0).findViewById(R.id.ivImage).performClick();
        browser.findViewById(R.id.btn_ok).performClick();
        return shadowOf(browser).getResultIntent();
    }
}
