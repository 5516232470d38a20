/*
 * These tests cover editing the profile and changing the password. editProfile() opens the editor
 * from home's drawer. signsIn() checks credentials by logging in through the API directly, outside
 * the app. The tests confirm that saved values reach both the server (getUserById) and GlobalVars,
 * and that the domain row depends on the chosen attribute. A new password must be stored in
 * GlobalVars, in the "UserInfo" preferences and on the server, and bad input or failing endpoints
 * must leave the form open.
 */
package com.example.yamen.rassed;

import static com.example.yamen.rassed.EtablissementTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.example.yamen.rassed.Common.GlobalVars;
import com.example.yamen.rassed.Cryptography.AesCipher;
import com.example.yamen.rassed.Model.APIResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Edit my profile and change my password. */
public class ProfileTest extends AppTest {

    static UpdateProfileActivity editProfile() {
        drawer(start(HomeActivity.class), R.id.menu_edit);
        return open(UpdateProfileActivity.class);
    }

    static boolean signsIn(String email, String pw) throws Exception {
        // Encrypts the password as the app does, and returns true when the answer is not an error.
        return !api().loginUser(email, AesCipher.encrypt("YOUR_AES_KEY_PLACEHOLDER", pw).getData()).execute().body().isError();
    }

    @Test
    public void editedProfileIsSavedOnTheServerAndInGlobalVars() throws Exception {
        signIn(register("Amine", "ولي"));
        UpdateProfileActivity edit = editProfile();
        EditText prenom = edit.findViewById(R.id.edt_prenom), tel = edit.findViewById(R.id.edt_tel);
        Spinner attribut = edit.findViewById(R.id.spi_attribut), dele = edit.findViewById(R.id.spi_delegation);
        // The form opens filled with the values stored at registration, and with the domain row
        // hidden for this attribute.
        assertEquals("ولي", shown(attribut));
        assertEquals("قرطاج", shown(dele));
        assertEquals("Amine", prenom.getText().toString());
        assertEquals("22123456", tel.getText().toString());
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.domaine_layout).getVisibility());

        prenom.setText("Amina");
        // The field is cleared first so the typed characters do not add to the old number.
        tel.setText("");
        keys(tel, "+216 24 555 667");
        assertEquals("216245556", tel.getText().toString()); // digits alone, as many as an int holds
        // Choosing the local-official attribute reveals the domain row, so its spinner can be set.
        pick(attribut, "مسؤول محلي");
        pick(edit.findViewById(R.id.spi_domaine), "الأمن");
        assertEquals(View.VISIBLE, edit.findViewById(R.id.domaine_layout).getVisibility());
        // The delegation list follows the governorate, so the governorate is picked first.
        pick(edit.findViewById(R.id.spi_gouvernorat), "أريانة");
        pick(dele, "رواد");
        edit.findViewById(R.id.btn_register).performClick();

        open(HomeActivity.class);
        APIResponse saved = api().getUserById(GlobalVars.id).execute().body();
        // All six server fields are joined into one string so one comparison checks them together.
        assertEquals("Amina مسؤول محلي الأمن أريانة رواد 216245556", saved.getPrenom() + " " + saved.getAttribut() + " "
                + saved.getDomaine() + " " + saved.getGouvernorat() + " " + saved.getDelegation() + " " + saved.getTel());
        // The same values must also be in GlobalVars, which the app reads elsewhere.
        assertEquals("Amina مسؤول محلي الأمن أريانة رواد 216245556", GlobalVars.prenom + " " + GlobalVars.attribut + " "
                + GlobalVars.domaine + " " + GlobalVars.gouvernorat + " " + GlobalVars.delegation + " " + GlobalVars.tel);
    }

    @Test
    public void domainRowShowsOnlyForALocalOfficial() throws Exception {
        String email = register("Sami", "مسؤول محلي");
        int id = signIn(email).getId();
        // A domain is set through the API and the user signs in again, so the form opens with it.
        api().updateUser("Nom", "Sami", "مسؤول محلي", "التجهيز", 22123456, "تونس", "قرطاج", id).execute();
        signIn(email);
        UpdateProfileActivity edit = editProfile();
        View row = edit.findViewById(R.id.domaine_layout);
        assertEquals("التجهيز", shown(edit.findViewById(R.id.spi_domaine)));
        assertEquals(View.VISIBLE, row.getVisibility());

        pick(edit.findViewById(R.id.spi_attribut), "تلميذ");
        // Switching to another attribute resets the domain to " " and hides the row. Saving stores
        // " " on the server.
        assertEquals(" ", shown(edit.findViewById(R.id.spi_domaine)));
        assertEquals(View.INVISIBLE, row.getVisibility());
        edit.findViewById(R.id.btn_register).performClick();
        open(HomeActivity.class);
        APIResponse saved = api().getUserById(id).execute().body();
        assertEquals("تلميذ", saved.getAttribut());
        assertEquals(" ", saved.getDomaine());
    }

    @Test
    public void newPasswordIsStoredOnTheServerAndOnThePhone() throws Exception {
        String email = register("Nour", "تلميذ");
        signIn(email);
        drawer(start(HomeActivity.class), R.id.menu_new_pw);
        NewPwActivity newPw = open(NewPwActivity.class);
        ((EditText) newPw.findViewById(R.id.edt_pw)).setText("nouveau1");
        ((EditText) newPw.findViewById(R.id.edt_pw_conf)).setText("nouveau1");
        newPw.findViewById(R.id.btn_save).performClick();

        // The screen finishes only after a successful save. The new password must then be in
        // GlobalVars, in the UserInfo preferences and on the server, and the old one must stop
        // working.
        waitFor(newPw::isFinishing);
        assertEquals("nouveau1", GlobalVars.pw);
        assertEquals("nouveau1", newPw.getSharedPreferences("UserInfo", 0).getString("pw", null));
        assertTrue(signsIn(email, "nouveau1"));
        assertFalse(signsIn(email, "secret"));
    }

    @Test
    public void mismatchOrEmptyPasswordIsRefusedAsAtRegistration() throws Exception {
        String email = register("Ines", "ولي");
        signIn(email);
        NewPwActivity newPw = start(NewPwActivity.class);
        EditText pw = newPw.findViewById(R.id.edt_pw), conf = newPw.findViewById(R.id.edt_pw_conf);
        pw.setText("nouveau1");
        conf.setText("nouveau2");
        newPw.findViewById(R.id.btn_save).performClick();
        // A mismatch shows a toast and clears both fields, so their joined text is empty.
        assertEquals("هناك خطأ في كلمة العبور", ShadowToast.getTextOfLatestToast());
        assertEquals("", pw.getText().toString() + conf.getText());

        // The first field is still empty after that, so the next tap complains of a missing
        // password. The screen stays open and the old password keeps working.
        conf.setText("nouveau1");
        newPw.findViewById(R.id.btn_save).performClick();
        assertEquals("أدخل كلمة العبور", ShadowToast.getTextOfLatestToast());
        assertFalse(newPw.isFinishing());
        assertTrue(signsIn(email, "secret"));
    }

    @Test
    public void aFailingServerKeepsTheFormOpenAndSaysSo() throws Exception {
        signIn(register("Walid", "ولي"));
        // While the attribute list cannot load, saving shows NO_SERVER at once and GlobalVars
        // keeps the old first name.
        server.fail("attributs.php");
        UpdateProfileActivity edit = start(UpdateProfileActivity.class);
        settle();
        ShadowToast.reset();
        ((EditText) edit.findViewById(R.id.edt_prenom)).setText("Walid Ali");
        edit.findViewById(R.id.btn_register).performClick();
        assertEquals(NO_SERVER, ShadowToast.getTextOfLatestToast());
        assertEquals("Walid", GlobalVars.prenom);

        server.heal();
        // With only the update endpoint failing, the toast comes after the network call, so the
        // test waits for it, and the form stays open.
        server.fail("update.php");
        UpdateProfileActivity again = start(UpdateProfileActivity.class);
        settle();
        ShadowToast.reset();
        again.findViewById(R.id.btn_register).performClick();
        waitFor(() -> NO_SERVER.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }
}
