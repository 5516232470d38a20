package com.example.yamen.rassed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.example.yamen.rassed.Common.Common;
import com.example.yamen.rassed.Common.GlobalVars;
import com.example.yamen.rassed.Cryptography.AesCipher;
import com.example.yamen.rassed.Model.APIResponse;
import com.example.yamen.rassed.Remote.IMyAPI;
import com.example.yamen.rassed.Remote.RetrofitClient;
import com.squareup.picasso.PicassoProvider;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.server.RassedServer;

/**
 * Runs the app under Robolectric against the server stand-in, as the host would: the server on
 * this machine, the app pointed at it by the rassed.base_url and proxy settings, and Retrofit
 * told it runs on Android so that its callbacks come on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String NO_SERVER = "هناك خطب ما عند الإتصال بالخادم";
    static RassedServer server;
    static int users = 0;

    @BeforeClass
    public static void startServer() {
        System.setProperty("java.vm.name", "Dalvik");
        server = RassedServer.start(0);
        System.setProperty("rassed.base_url", "http://127.0.0.1:" + server.port() + "/rassed/");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void hostSetUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void healServer() {
        server.heal();
    }

    /** Runs the main looper until the condition holds (answers come from the server's thread). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Calls the app has handed to its HTTP client and that are not done yet. */
    static int callsInFlight() {
        Dispatcher calls = ((OkHttpClient) RetrofitClient.getclient(Common.BASE_URL).callFactory()).dispatcher();
        return calls.queuedCallsCount() + calls.runningCallsCount();
    }

    /** Lets every request in flight be answered and its answer handled on the main thread. */
    static void settle() {
        waitFor(() -> callsInFlight() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Selects the item with that label once the lists have loaded, as the user would. */
    @SuppressWarnings("unchecked")
    static void pick(Spinner spinner, String label) {
        settle();
        int position = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(label);
        assertTrue(label, position >= 0);
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static IMyAPI api() {
        return Common.getAPI();
    }

    /** Registers a new user on the server and returns its e-mail; the password is "secret". */
    static String register(String prenom, String attribut) throws Exception {
        String email = "user" + (++users) + "." + System.nanoTime() + "@test.tn";
        api().registerUser("Nom", prenom, attribut, " ", email,
                AesCipher.encrypt("YOUR_AES_KEY_PLACEHOLDER", "secret").getData(), 22123456, "تونس", "قرطاج").execute();
        return email;
    }

    /** Signs in through the server as MainActivity would and fills GlobalVars. */
    static APIResponse signIn(String email) throws Exception {
        APIResponse user = api().loginUser(email, AesCipher.encrypt("YOUR_AES_KEY_PLACEHOLDER", "secret").getData()).execute().body();
        GlobalVars.id = user.getId();
        GlobalVars.email = user.getEmail();
        GlobalVars.nom = user.getNom();
        GlobalVars.prenom = user.getPrenom();
        GlobalVars.attribut = user.getAttribut();
        GlobalVars.gouvernorat = user.getGouvernorat();
        GlobalVars.delegation = user.getDelegation();
        GlobalVars.domaine = user.getDomaine();
        GlobalVars.tel = user.getTel();
        GlobalVars.pw = "secret";
        return user;
    }

    /** The activity the app asked Android to start next, or null. */
    static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Builds the activity the app started next, as Android would; it must be of that type. */
    static <T extends Activity> T open(Class<T> type) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** The sign-in screen, started from the launcher. */
    static MainActivity launcher() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    static void type(MainActivity main, String email, String pw) {
        ((EditText) main.findViewById(R.id.edt_mail)).setText(email);
        ((EditText) main.findViewById(R.id.edt_pw)).setText(pw);
    }

    /** Types key by key into the field, as the keyboard does through its input connection. */
    static void keys(EditText field, String typed) {
        InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
        for (char key : typed.toCharArray()) {
            keyboard.commitText(String.valueOf(key), 1);
        }
    }

    /** Signs in on the sign-in screen and returns the home screen it opened. */
    static HomeActivity signInThroughApp(String email) {
        MainActivity main = launcher();
        type(main, email, "secret");
        main.findViewById(R.id.btn_login).performClick();
        waitFor(main::isFinishing);
        return open(HomeActivity.class);
    }

    /** Opens the drawer with its button, which must show dark on the white bar, then taps the item. */
    static void drawer(HomeActivity home, int item) {
        Toolbar bar = home.findViewById(android.support.v7.appcompat.R.id.action_bar);
        int arrow = ((DrawerArrowDrawable) bar.getNavigationIcon()).getColor();
        assertTrue(Integer.toHexString(arrow), Color.alpha(arrow) == 255
                && Color.red(arrow) + Color.green(arrow) + Color.blue(arrow) < 3 * 128);
        DrawerLayout drawer = home.findViewById(R.id.mDrawerLayout);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ((NavigationView) home.findViewById(R.id.mNavigationView)).getMenu().performIdentifierAction(item, 0);
        slide(drawer); // the drawer closes behind the tapped item
    }

    /** Runs the drawer's slide to its end, frame by frame, as the screen's redraws would. */
    static void slide(DrawerLayout drawer) {
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }
}
