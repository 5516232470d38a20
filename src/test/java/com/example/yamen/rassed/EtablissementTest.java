/*
 * These tests cover linking an establishment to the signed-in profile and proposing a new one.
 * Home keeps the user's establishment count in nb_etab; with none, it answers a tap or a menu
 * choice with a dialog that leads to AddEtabActivity. There, governorate, delegation and type
 * spinners narrow the establishment list. ProposeEtabActivity sends a name that the test server
 * records in proposals(). The last test makes the lookup endpoints fail, then the write endpoints,
 * and checks that each screen stays open with the NO_SERVER toast.
 */
package com.example.yamen.rassed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.yamen.rassed.Common.GlobalVars;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Link an establishment to my profile and propose a new one. */
public class EtablissementTest extends AppTest {

    /** Home, once it knows how many establishments the signed-in user has. */
    static HomeActivity home(HomeActivity home, int count) {
        // nb_etab reaching the expected count shows that home has loaded the user's
        // establishments.
        waitFor(() -> home.nb_etab == count);
        return home;
    }

    /** The spinner's selection once the lists have loaded. */
    static String shown(Spinner spinner) {
        // settle() lets the chained list loads finish, so the selection is not a stale one.
        settle();
        return String.valueOf(spinner.getSelectedItem());
    }

    @Test
    public void homeAsksForAnEstablishmentAndLinksTheChosenOne() throws Exception {
        signIn(register("Salma", "ولي"));
        HomeActivity home = home(start(HomeActivity.class), 0);
        home.findViewById(R.id.btn_mynotifications).performClick();
        // With no establishment linked, the home button raises a dialog, and its positive button
        // leads to AddEtabActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AddEtabActivity add = open(AddEtabActivity.class);
        Spinner gouv = add.findViewById(R.id.sp_gouv), dele = add.findViewById(R.id.sp_dele);
        Spinner type = add.findViewById(R.id.sp_typeetab), etab = add.findViewById(R.id.sp_etab);
        // Before any pick, the spinners show the first entries of each list.
        assertEquals("المدرسة الابتدائية نهج مرسيليا", shown(etab));
        // Each pick reloads the lists below it, so the establishment shown changes after each
        // step.
        pick(gouv, "أريانة");
        assertEquals("المدرسة الابتدائية حي النصر", shown(etab));
        pick(dele, "رواد");
        // After this delegation is picked, the establishment spinner shows the blank " " entry.
        assertEquals(" ", shown(etab));
        pick(type, "روضة أطفال");
        assertEquals("روضة الأزهار", shown(etab));
        add.findViewById(R.id.button).performClick();

        // After linking, home reports one establishment and lists exactly one row with its name.
        home = home(open(HomeActivity.class), 1);
        home.findViewById(R.id.btn_mynotifications).performClick();
        RecyclerView list = home.recyclerView1;
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("روضة الأزهار", ((TextView) list.getChildAt(0).findViewById(R.id.etab_label)).getText().toString());
    }

    @Test
    public void drawerAddReportWithNoEstablishmentCanBeDeclinedOrAccepted() throws Exception {
        signIn(register("Hedi", "تلميذ"));
        HomeActivity home = home(start(HomeActivity.class), 0);
        drawer(home, R.id.menu_addNotif);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button only closes the dialog: nothing is started and home stays open.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !ask.isShowing());
        assertNull(nextStarted());
        assertFalse(home.isFinishing());

        drawer(home, R.id.menu_addNotif);
        // The positive button opens AddEtabActivity and finishes home.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        open(AddEtabActivity.class);
        assertTrue(home.isFinishing());
    }

    @Test
    public void proposalWithANameReachesTheServerAndOpensHomeOnce() throws Exception {
        signIn(register("Rania", "إطار تربوي"));
        // The propose screen is reached through the add screen's btn_new_etab.
        start(AddEtabActivity.class).findViewById(R.id.btn_new_etab).performClick();
        ProposeEtabActivity propose = open(ProposeEtabActivity.class);
        pick(propose.findViewById(R.id.sp_gouv), "صفاقس");
        pick(propose.findViewById(R.id.sp_dele), "ساقية الزيت");
        pick(propose.findViewById(R.id.sp_typeetab), "روضة أطفال");
        ((EditText) propose.findViewById(R.id.edt_etab)).setText("روضة الياسمين");
        propose.findViewById(R.id.send_button).performClick();

        waitFor(() -> "شكرا، تم إرسال مقترحك بنجاح".equals(ShadowToast.getTextOfLatestToast()));
        // The server must have recorded the proposed name.
        assertTrue(server.proposals().contains("روضة الياسمين"));
        // The proposal opens home once, and nothing further is started after it.
        open(HomeActivity.class);
        assertNull(nextStarted());
    }

    @Test
    public void proposalWithoutANameWarnsAndSendsNothing() throws Exception {
        signIn(register("Karim", "ولي"));
        ProposeEtabActivity propose = start(ProposeEtabActivity.class);
        // Waits for loading to finish before counting proposals, so the count compares like with
        // like.
        settle();
        int proposals = server.proposals().size();
        propose.findViewById(R.id.send_button).performClick();

        // An empty name gives a toast. The server's count is unchanged, nothing opens, and the
        // screen stays.
        assertEquals("عليك إدخال إسم المؤسسة التربوية المقترحة", ShadowToast.getTextOfLatestToast());
        assertEquals(proposals, server.proposals().size());
        assertNull(nextStarted());
        assertFalse(propose.isFinishing());
    }

    @Test
    public void aFailingServerLeavesEachScreenOpenAndSaysSo() throws Exception {
        signIn(register("Olfa", "ولي"));
        // With the lookup endpoints failing, tapping the button shows NO_SERVER at once; the toast
        // is reset first so only the tap can produce it.
        server.fail("gouvernorats.php", "liste_etabs.php");
        AddEtabActivity add = start(AddEtabActivity.class);
        settle();
        ShadowToast.reset();
        add.findViewById(R.id.button).performClick();
        assertEquals(NO_SERVER, ShadowToast.getTextOfLatestToast());
        ProposeEtabActivity propose = start(ProposeEtabActivity.class);
        settle();
        ((EditText) propose.findViewById(R.id.edt_etab)).setText("روضة النور");
        ShadowToast.reset();
        propose.findViewById(R.id.send_button).performClick();
        assertEquals(NO_SERVER, ShadowToast.getTextOfLatestToast());

        // The establishment is linked through the API so home has one, and loading its list then
        // meets the failing endpoint.
        api().setEtablissementToUser(GlobalVars.id, "المدرسة الابتدائية نهج مرسيليا", "باب البحر", "تونس").execute();
        HomeActivity home = home(start(HomeActivity.class), 1);
        ShadowToast.reset();
        home.findViewById(R.id.btn_mynotifications).performClick();
        waitFor(() -> NO_SERVER.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        server.heal();
        // With lookups healed and the writes failing, the toast comes after the network call, so
        // the test waits for it, and neither screen finishes.
        server.fail("add_etab_user.php", "propose_etab_email.php");
        AddEtabActivity link = start(AddEtabActivity.class);
        settle();
        ShadowToast.reset();
        link.findViewById(R.id.button).performClick();
        waitFor(() -> NO_SERVER.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(link.isFinishing());
        ProposeEtabActivity proposal = start(ProposeEtabActivity.class);
        settle();
        ((EditText) proposal.findViewById(R.id.edt_etab)).setText("روضة النور");
        ShadowToast.reset();
        proposal.findViewById(R.id.send_button).performClick();
        waitFor(() -> NO_SERVER.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(proposal.isFinishing());
    }
}
