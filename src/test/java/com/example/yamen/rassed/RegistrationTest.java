/*
 * Exercises account creation from end to end: the terms screen, the personal-data form with its
 * dependent spinners, and the final e-mail and password step. The new account is then read back
 * through signIn. It also covers three refusals: a password mismatch caught before any call, an
 * address already in use, and server failures that leave each form open with a message. finish()
 * fills in and submits the last step for all three tests.
 */
package com.example.yamen.rassed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.example.yamen.rassed.Model.APIResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Registration: terms, personal data, e-mail and password; and its refusals. */
public class RegistrationTest extends AppTest {

    /**
     * Sets the e-mail, the password and its confirmation, then taps submit; the caller checks the
     * outcome, which may be immediate (a mismatch) or come after a server call.
     */
    static void finish(FinnishRegister finish, String email, String pw, String conf) {
        ((EditText) finish.findViewById(R.id.edt_mail)).setText(email);
        ((EditText) finish.findViewById(R.id.edt_pw)).setText(pw);
        ((EditText) finish.findViewById(R.id.edt_pw_conf)).setText(conf);
        finish.findViewById(R.id.btn_finnish_register).performClick();
    }

    @Test
    public void registrationMakesAnAccountAndOpensSignIn() throws Exception {
        launcher().findViewById(R.id.tv_register).performClick();
        ConditionUseActivity terms = open(ConditionUseActivity.class);
        WebView page = terms.findViewById(R.id.tv_conditions);
        // The terms page is a WebView; its shadow records the last URL loaded, which must be the
        // conditions page.
        assertEquals("https://app.example/rassed/conditions.html", shadowOf(page).getLastLoadedUrl());
        terms.findViewById(R.id.bt_accept).performClick();

        RegisterActivity form = open(RegisterActivity.class);
        Spinner attribut = form.findViewById(R.id.spi_attribut);
        Spinner gouvernorat = form.findViewById(R.id.spi_gouvernorat);
        Spinner delegation = form.findViewById(R.id.spi_delegation);
        Spinner domaine = form.findViewById(R.id.spi_domaine);
        // Spinner picks come after settle(). The domain row's visibility then follows the chosen
        // attribute: one value shows it, another hides it again, and the three picks check both
        // directions.
        settle();
        View domainRow = form.findViewById(R.id.domaine_layout);
        assertFalse(domainRow.isShown());
        pick(attribut, "مسؤول محلي");
        assertTrue(domainRow.isShown());
        pick(attribut, "إطار تربوي");
        assertFalse(domainRow.isShown());
        pick(attribut, "مسؤول محلي");
        pick(domaine, "الأمن");
        pick(gouvernorat, "صفاقس");
        // A second settle() follows the governorate choice because the delegation spinner's
        // choices depend on it.
        settle();
        pick(delegation, "ساقية الزيت");
        ((EditText) form.findViewById(R.id.edt_prenom)).setText("Karim");
        ((EditText) form.findViewById(R.id.edt_nom)).setText("Ben Ali");
        // keys() types the number rather than setting it; the spaces must be dropped, since the
        // stored phone reads back as the integer 98765432.
        keys(form.findViewById(R.id.edt_tel), "98 765 432");
        form.findViewById(R.id.btn_register).performClick();

        FinnishRegister last = open(FinnishRegister.class);
        // System.nanoTime() makes the address unique on every run, so accounts left from earlier
        // runs cannot make the server refuse it as taken.
        String email = "karim." + System.nanoTime() + "@test.tn";
        finish(last, email, "secret", "secret");
        // The registration answers asynchronously; the step finishes only after the server
        // accepts, and the sign-in screen is opened next.
        waitFor(last::isFinishing);
        assertEquals("تمّ التسجيل بنجاح", ShadowToast.getTextOfLatestToast());
        assertTrue(open(MainActivity.class).findViewById(R.id.edt_mail).isShown());

        // Signing in with the new address fetches the stored account, whose fields must match
        // every value entered on both forms.
        APIResponse account = signIn(email);
        assertFalse(account.isError());
        assertEquals("Karim", account.getPrenom());
        assertEquals("Ben Ali", account.getNom());
        assertEquals(98765432, account.getTel());
        assertEquals("مسؤول محلي", account.getAttribut());
        assertEquals("الأمن", account.getDomaine());
        assertEquals("صفاقس", account.getGouvernorat());
        assertEquals("ساقية الزيت", account.getDelegation());
    }

    @Test
    public void takenMailAndPasswordMismatchAreRefused() throws Exception {
        // register() creates an account whose e-mail is reused below to cause the taken-address
        // refusal.
        String taken = register("Ines", "تلميذ");
        String fresh = "fresh." + System.nanoTime() + "@test.tn";
        FinnishRegister last = start(FinnishRegister.class);

        // The confirmation differs only in letter case and must be refused locally: no call in
        // flight, the password field cleared, and the fresh address still unknown to the server.
        finish(last, fresh, "secret", "secreT");
        assertEquals(0, callsInFlight());
        assertEquals("هناك خطأ في كلمة العبور", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) last.findViewById(R.id.edt_pw)).getText().toString());
        assertFalse(api().isUserExists(fresh).execute().body().isResult());

        // With a taken address the step still finishes and returns to MainActivity. The existing
        // account keeps its first name, which the last sign-in check confirms.
        finish(last, taken, "other", "other");
        waitFor(last::isFinishing);
        assertEquals("البريد الإلكتروني " + taken + " مسجّل من قبل", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Ines", signIn(taken).getPrenom());
    }

    @Test
    public void aFailingServerKeepsBothFormsOpenAndSaysSo() throws Exception {
        // Failing the attribute list leaves the required attribute spinner empty, so submitting
        // the first form shows the required-fields message and starts no activity.
        server.fail("attributs.php");
        RegisterActivity form = start(RegisterActivity.class);
        settle();
        ((EditText) form.findViewById(R.id.edt_prenom)).setText("Sami");
        ((EditText) form.findViewById(R.id.edt_nom)).setText("Ben Salah");
        form.findViewById(R.id.btn_register).performClick();
        assertEquals("عليك إدخال كل المعطيات التي عليها علامة (*)", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // A failing register call must show NO_SERVER and keep the last step open, unlike the
        // taken-address case, where it finishes.
        server.fail("register.php");
        FinnishRegister last = start(FinnishRegister.class);
        finish(last, "sami." + System.nanoTime() + "@test.tn", "secret", "secret");
        waitFor(() -> NO_SERVER.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(last.isFinishing());
    }
}
