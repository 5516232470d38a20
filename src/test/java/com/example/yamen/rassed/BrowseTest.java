/*
 * These tests drive the home list against the test server that AppTest provides. Reports are
 * posted straight through the API, the user signs in through the launcher, and the test reads the
 * rendered rows by laying the RecyclerView out on a very tall virtual screen. report() uploads its
 * pictures before it adds the notification that names them. home(), reload() and pull() decide
 * that a load has finished when the list's adapter becomes a different instance. The tests check
 * newest-first order, pull to refresh, the my-reports view and back navigation, failure toasts,
 * and how a card lays out zero to five pictures.
 */
package com.example.yamen.rassed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.yamen.rassed.Cryptography.AesCipher;
import com.example.yamen.rassed.Model.APIResponse;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/** Browse all reports and my reports, and the home list's branches. Its helpers serve FilterTest and ReportDetailTest too. */
public class BrowseTest extends AppTest {

    /** A 64x32 JPEG: twice as wide as high, so the screens that show it can be told apart from any other. */
    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The pixels keep their default values; only the 64x32 size matters to the screens that
        // show the picture.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Sends the bytes as the multipart "file" part, with the name again as a plain-text part, and
     * returns the name so a report can refer to it. The call's answer is not read.
     */
    static String upload(String name, byte[] bytes) throws Exception {
        api().uploadFile(MultipartBody.Part.createFormData("file", name, RequestBody.create(MediaType.parse("*/*"), bytes)),
                RequestBody.create(MediaType.parse("text/plain"), name)).execute();
        return name;
    }

    /** Posts a report as SendService does (absent media are " ", a video comes with its "<video>.png" thumbnail); returns its video's name. */
    static String report(String email, int etab, String type, String place, String text, int photos, boolean video) throws Exception {
        // Logs in with the password encrypted the way the app sends it, only to get the id and
        // first name that the report must carry.
        APIResponse user = api().loginUser(email, AesCipher.encrypt("YOUR_AES_KEY_PLACEHOLDER", "secret").getData()).execute().body();
        // A tag from nanoTime keeps file names distinct between reports in one run, so one upload
        // does not replace another's file.
        String tag = "m" + System.nanoTime();
        // Four photo slots that default to " ", the value for an absent photo. Asking for more
        // than four photos overruns this array.
        String[] p = {" ", " ", " ", " "};
        for (int i = 0; i < photos; i++) {
            // With photos=2 this uploads tag_1.jpg and tag_2.jpg into slots 0 and 1, and slots 2
            // and 3 stay " ".
            p[i] = upload(tag + "_" + (i + 1) + ".jpg", jpeg());
        }
        String v = " ";
        if (video) {
            // The thumbnail goes up before the video, under the video's name plus ".png".
            upload(tag + ".mp4.png", jpeg());
            v = upload(tag + ".mp4", new byte[]{0, 0, 0, 32, 'f', 't', 'y', 'p'});
        }
        // The etab argument is an establishment id, and the coordinates are the same for every
        // report.
        api().addNotification(user.getId(), etab, place, type, v, p[0], p[1], p[2], p[3], text, user.getPrenom(), 10.18, 36.8).execute();
        // Returns " " when no video was requested.
        return v;
    }

    /** Signs in on the launcher as the user does and opens the home screen it starts, its list loaded. */
    static HomeActivity home(String email) {
        HomeActivity home = signInThroughApp(email);
        // The adapter is null until the first load has bound the list.
        waitFor(() -> list(home).getAdapter() != null);
        return home;
    }

    /** Waits for Picasso to put a picture in the view; its dispatcher hands them over in batches 200 ms apart on the host's clock. */
    static void pictureIn(ImageView view) {
        waitFor(() -> {
            // Each poll advances the main looper's clock by 200 ms, so Picasso's delayed batches
            // get delivered while the test waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return view.getDrawable() instanceof BitmapDrawable;
        });
    }

    static RecyclerView list(HomeActivity home) {
        return home.findViewById(R.id.recyclerView);
    }

    /** Runs an action and waits until the home list has been bound anew. */
    static void reload(HomeActivity home, Runnable action) {
        // The adapter is captured before the action, and a load counts as done only once a
        // different instance has been set.
        RecyclerView.Adapter before = list(home).getAdapter();
        action.run();
        waitFor(() -> list(home).getAdapter() != before);
    }

    /** Pulls the list down: SwipeRefreshLayout then calls the listener PullRefreshLayout handed it. */
    static void pull(HomeActivity home) {
        SwipeRefreshLayout layout = home.findViewById(R.id.refreshLayout);
        // Reads the private mListener field and calls onRefresh directly, which triggers the same
        // reload a pull gesture would start.
        reload(home, () -> ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh());
        // After the reload the refresh spinner must have been stopped.
        assertFalse(layout.isRefreshing());
    }

    /** The rows of a list as laid out on a tall screen. */
    static List<View> rows(RecyclerView rv) {
        // Measures the list exactly 480 by 40000 px so that every row is laid out and has a view
        // holder. With a normal height, off-screen rows would have no holder and the loop below
        // would hit null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 40000);
        List<View> cards = new ArrayList<>();
        // Loops over the adapter's item count, so every report becomes one card.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            cards.add(rv.findViewHolderForAdapterPosition(i).itemView);
        }
        return cards;
    }

    static List<View> cards(HomeActivity home) {
        return rows(list(home));
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** The texts of the reports the home list shows, top first. */
    static List<String> texts(HomeActivity home) {
        List<String> texts = new ArrayList<>();
        for (View card : cards(home)) {
            texts.add(text(card, R.id.card_txt_message));
        }
        return texts;
    }

    @Test
    public void homeListsEveryReportNewestFirstAndPullToRefreshReloads() throws Exception {
        // Three reports are posted in order and must come back newest first.
        String ali = register("علي", "تلميذ");
        String salma = register("سلمى", "إطار تربوي");
        report(ali, 1, "سرعة مفرطة", "أمام المؤسسة", "سيارات مسرعة", 2, false);
        report(salma, 4, "غياب الرصيف", "على الطريق الرئيسية", "لا رصيف", 0, false);
        report(ali, 3, "غياب ممر للراجلين", "في المفترق القريب", "لا ممر", 1, true);

        HomeActivity home = home(salma);
        // Only the first three rows are compared, because reports left by earlier tests sit below
        // the newest ones.
        assertEquals(List.of("لا ممر", "لا رصيف", "سيارات مسرعة"), texts(home).subList(0, 3));
        View top = cards(home).get(0);
        // The top report has establishment 3: the card shows its name, then its delegation and
        // governorate on a second line.
        assertEquals("المدرسة الإعدادية قرطاج بيرصة\nمعتمدية قرطاج ولاية تونس", text(top, R.id.card_txt_etablissement));
        // The date is shown as yyyy-MM-dd HH:mm:ss.
        assertTrue(text(top, R.id.card_txt_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // A new report starts in the waiting state, so the card shows the etat_waiting icon.
        assertEquals(R.drawable.etat_waiting, shadowOf(((ImageView) top.findViewById(R.id.etat_img)).getDrawable()).getCreatedFromResId());
        // The top report has one photo and a video, and both of its first two picture slots must
        // receive a loaded bitmap.
        pictureIn(top.findViewById(R.id.card_img_photo1));
        pictureIn(top.findViewById(R.id.card_img_photo2));

        // A report added after the list loaded appears only after the pull, at the top.
        report(ali, 2, "سرعة مفرطة", "أمام المؤسسة", "جديد", 0, false);
        pull(home);
        assertEquals(List.of("جديد", "لا ممر", "لا رصيف", "سيارات مسرعة"), texts(home).subList(0, 4));
    }

    @Test
    public void myReportsShowOnlyMineAndBackReturnsToAll() throws Exception {
        String amal = register("أمل", "ولي");
        String omar = register("عمر", "تلميذ");
        report(amal, 5, "سرعة مفرطة", "أمام المؤسسة", "أمل 1", 0, false);
        report(omar, 6, "سرعة مفرطة", "أمام المؤسسة", "عمر", 0, false);
        report(amal, 7, "غياب الرصيف", "في محطة النقل", "أمل 2", 1, false);
        HomeActivity home = home(amal);

        // The my-reports drawer entry rebinds the list with only the signed-in user's reports.
        reload(home, () -> drawer(home, R.id.menu_myNotis));
        assertEquals(List.of("أمل 2", "أمل 1"), texts(home));
        // A new report from each user is posted, but after the pull only this user's own new
        // report joins the list.
        report(amal, 5, "سرعة مفرطة", "أمام المؤسسة", "أمل 3", 0, false);
        report(omar, 5, "سرعة مفرطة", "أمام المؤسسة", "عمر 2", 0, false);
        pull(home);
        assertEquals(List.of("أمل 3", "أمل 2", "أمل 1"), texts(home));

        // Back from my-reports reloads the full list, whose length must equal what the server
        // returns for the full descending list.
        reload(home, home::onBackPressed);
        assertEquals(api().getListeNotificationDesc("").execute().body().getNotification().length, texts(home).size());
        assertEquals(List.of("عمر 2", "أمل 3"), texts(home).subList(0, 2));
        // A second back, from the full list, finishes the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void emptyResultsAndErrorAnswersShowNoCardAndSayWhy() throws Exception {
        HomeActivity home = home(register("نادية", "ولي"));
        // A brand-new user has no reports, so the list is empty and the loading dialog is gone.
        reload(home, () -> drawer(home, R.id.menu_myNotis));
        assertEquals(0, list(home).getAdapter().getItemCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // While notifications.php is made to fail, a fresh home shows the NO_SERVER toast. Its
        // dialog is dismissed and its refresh spinner is stopped.
        server.fail("notifications.php");
        HomeActivity failing = start(HomeActivity.class);
        waitFor(() -> NO_SERVER.equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(((SwipeRefreshLayout) failing.findViewById(R.id.refreshLayout)).isRefreshing());
        server.heal();

        // A second server on a free loopback port answers every path with an error JSON carrying a
        // message.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", ex -> {
            byte[] answer = "{\"error\":true,\"error_msg\":\"الخدمة متوقفة\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        refusing.start();
        // The base URL property is saved here and restored in finally, so later tests reach the
        // usual server again.
        String base = System.getProperty("rassed.base_url");
        try {
            System.setProperty("rassed.base_url", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/rassed/");
            HomeActivity refused = start(HomeActivity.class);
            waitFor(() -> list(refused).getAdapter() != null);
            // An error answer still binds the list, with no items, and the server's error_msg
            // becomes the toast.
            assertEquals(0, list(refused).getAdapter().getItemCount());
            assertEquals("الخدمة متوقفة", ShadowToast.getTextOfLatestToast());

            // Once this server stops, its port no longer answers, which must give the same
            // handling as a failing server.
            refusing.stop(0);
            HomeActivity unreachable = start(HomeActivity.class);
            waitFor(() -> NO_SERVER.equals(ShadowToast.getTextOfLatestToast()));
            settle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(((SwipeRefreshLayout) unreachable.findViewById(R.id.refreshLayout)).isRefreshing());
        } finally {
            System.setProperty("rassed.base_url", base);
            refusing.stop(0);
        }
    }

    @Test
    public void cardsShowZeroToFivePicturesAndTheStateIcon() throws Exception {
        HomeActivity home = home(register("هند", "ولي"));
        String img = "http://app.example/rassed/uploads/" + upload("p" + System.nanoTime() + ".jpg", jpeg());
        String[] states = {"encours", "refuse", "fini"};
        int[] icons = {R.drawable.etat_waiting, R.drawable.etat_rejected, R.drawable.etat_validate};
        List<NotificationCard> given = new ArrayList<>();
        for (int n = 0; n <= 5; n++) {
            // The first n of the five slots get the image and the rest get " ". For n=2 that is
            // {img, img, " ", " ", " "}.
            String[] l = new String[5];
            for (int i = 0; i < 5; i++) {
                l[i] = i < n ? img : " ";
            }
            // The state cycles with n % 3, so n=0..5 give encours, refuse, fini, encours, refuse,
            // fini, matching icons[n % 3].
            given.add(new NotificationCard(n, "مؤسسة\nمكان", "نص", l[4], l[0], l[1], l[2], l[3], "2024-05-01 10:00:00",
                    "سرعة مفرطة", "أمام المؤسسة", "هند", "هند", states[n % 3]));
        }
        list(home).setAdapter(new NotificationAdapter(given, home));

        List<View> cards = cards(home);
        // The small slot width is 40 dp in pixels: 40 at density 1, 60 at density 1.5.
        int small = (int) (40 * home.getResources().getDisplayMetrics().density);
        int[] slots = {R.id.card_img_photo2, R.id.card_img_photo3, R.id.card_img_photo4, R.id.card_img_photo5};
        for (int n = 0; n <= 5; n++) {
            View card = cards.get(n);
            // With no pictures the first slot is INVISIBLE, not GONE.
            assertEquals(n > 0 ? View.VISIBLE : View.INVISIBLE, card.findViewById(R.id.card_img_photo1).getVisibility());
            for (int s = 0; s < 4; s++) {
                // Slot s (photo2 to photo5) has the small width only when the card has at least
                // s+2 pictures, and zero width otherwise. For n=3, photo2 and photo3 are small,
                // and photo4 and photo5 are 0.
                assertEquals(s + 2 <= n ? small : 0, card.findViewById(slots[s]).getLayoutParams().width);
            }
            // A card without pictures lets its message take 3 lines; a card with pictures allows
            // 1.
            assertEquals(n > 0 ? 1 : 3, ((TextView) card.findViewById(R.id.card_txt_message)).getMaxLines());
            assertEquals(icons[n % 3], shadowOf(((ImageView) card.findViewById(R.id.etat_img)).getDrawable()).getCreatedFromResId());
        }
        // On the five-picture card, the last slot must actually load its bitmap.
        pictureIn(cards.get(5).findViewById(R.id.card_img_photo5));
    }
}
