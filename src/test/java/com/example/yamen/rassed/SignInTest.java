/*
 * Drives the sign-in screen end to end through the app's own views and the test server inherited
 * from AppTest. Each test registers an account, types into the email and password fields and
 * clicks login or "forgot password". It then checks the toasts, the drawer header, GlobalVars, the
 * "UserInfo" preferences and the server's mail log. Server-bound actions are awaited with waitFor
 * on the toast count, while local validation is asserted at once.
 */
package com.example.yamen.rassed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.example.yamen.rassed.Common.GlobalVars;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sign in, forgotten password, sign out, and the sign-in screen's error paths. */
public class SignInTest extends AppTest {

    /**
     * Expected toast text when the server rejects an email and password pair; reused after the
     * wrong-password click.
     */
    static final String BAD_LOGIN = "البريد الإلكتروني أو كلمة العبور غير صحيحة";

    @Test
    public void signInOpensHomeWithTheAccount() throws Exception {
        String email = register("Salma", "تلميذ");
        HomeActivity home = signInThroughApp(email);

        NavigationView nav = home.findViewById(R.id.mNavigationView);
        assertEquals("Salma Nom", ((TextView) nav.getHeaderView(0).findViewById(R.id.name_user)).getText().toString());
        assertEquals(email, ((TextView) nav.getHeaderView(0).findViewById(R.id.email_user)).getText().toString());
        assertEquals("secret", GlobalVars.pw);
        assertEquals("قرطاج", GlobalVars.delegation);

        // The session is persisted in private preferences (mode 0), and it must agree with the
        // in-memory GlobalVars values checked above.
        SharedPreferences info = home.getSharedPreferences("UserInfo", 0);
        assertTrue(info.getBoolean("login", false));
        assertEquals(GlobalVars.id, info.getInt("id", -1));
        // Checked separately because the stored id and GlobalVars.id would also match if both were
        // left at the -1 default.
        assertTrue(GlobalVars.id > 0);
        assertEquals(email, info.getString("email", null));
        assertEquals(22123456, info.getInt("tel", 0));
        assertEquals("تلميذ", info.getString("attribut", null));
        assertEquals("تونس", info.getString("gouvernorat", null));
        assertEquals("secret", info.getString("pw", null));
        assertFalse(info.getString("date_creation", "").isEmpty());
    }

    @Test
    public void forgottenPasswordIsMailedAndTheAnswerShown() throws Exception {
        String email = register("Amine", "ولي");
        MainActivity main = launcher();
        type(main, email, "");
        main.findViewById(R.id.tv_forgot_pw).performClick();

        // The reply comes back later, so the test polls for the first toast rather than asserting
        // straight after the click.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("تم إرسال كلمة العبور إلى بريدك الإلكتروني", ShadowToast.getTextOfLatestToast());
        // "secret" is the password the registered account carries, as the sign-in test asserts, so
        // the mail must contain it.
        assertTrue(server.lastMailTo(email).contains("secret"));
    }

    @Test
    public void signOutFromTheDrawerReturnsToSignIn() throws Exception {
        HomeActivity home = signInThroughApp(register("Hedi", "إطار تربوي"));
        drawer(home, R.id.menu_disconnect);

        assertTrue(home.isFinishing());
        // Signing out resets the id to -1, the same value read as "no id" from preferences.
        assertEquals(-1, GlobalVars.id);
        // A freshly opened MainActivity must show the email field, not jump to home from a
        // leftover session.
        MainActivity main = open(MainActivity.class);
        assertTrue(main.findViewById(R.id.edt_mail).isShown());
    }

    @Test
    public void wrongPasswordOrUnknownMailShowsTheServersMessageAndStays() throws Exception {
        String email = register("Nour", "تلميذ");
        MainActivity main = launcher();
        type(main, email, "not-the-password");
        main.findViewById(R.id.btn_login).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(BAD_LOGIN, ShadowToast.getTextOfLatestToast());

        type(main, "nobody@test.tn", "");
        main.findViewById(R.id.tv_forgot_pw).performClick();
        // Toast counts accumulate within a test, so the second server reply is the second toast.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("هذا البريد الإلكتروني غير مسجّل", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastMailTo("nobody@test.tn"));

        assertFalse(main.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void emptyFieldsWarnAndSendNothing() throws Exception {
        MainActivity main = launcher();
        type(main, "", "secret");
        main.findViewById(R.id.btn_login).performClick();
        // Empty fields are rejected before any request is made, so the toast is already there
        // without waiting.
        assertEquals(0, callsInFlight());
        assertEquals("أدخل البريد الإلكتروني", ShadowToast.getTextOfLatestToast());

        type(main, register("Rim", "تلميذ"), "");
        main.findViewById(R.id.btn_login).performClick();
        assertEquals(0, callsInFlight());
        assertEquals("أدخل كلمة العبور", ShadowToast.getTextOfLatestToast());

        type(main, "", "");
        main.findViewById(R.id.tv_forgot_pw).performClick();
        assertEquals(0, callsInFlight());
        assertEquals("أدخل البريد الإلكتروني", ShadowToast.getTextOfLatestToast());

        // Flushes the main looper so that all three rejected attempts, one toast each, are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        assertNull(nextStarted());
    }
}
