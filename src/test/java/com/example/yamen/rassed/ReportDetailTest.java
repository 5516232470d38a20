/*
 * Checks a report's detail screen as reached from the home feed: its header fields, its media
 * strip and the viewers it opens, and its two-digit comment count. It also covers the comments
 * screen the detail leads to. Reports and comments are seeded through the API with helpers here
 * and in BrowseTest. newest() takes the first report from the descending list, and openTop taps
 * the first home card. The video part moves the JZ player by hand into the playing state, then
 * follows it across pause, resume and destroy.
 */
package com.example.yamen.rassed;

import static com.example.yamen.rassed.BrowseTest.cards;
import static com.example.yamen.rassed.BrowseTest.home;
import static com.example.yamen.rassed.BrowseTest.pictureIn;
import static com.example.yamen.rassed.BrowseTest.report;
import static com.example.yamen.rassed.BrowseTest.rows;
import static com.example.yamen.rassed.BrowseTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.yamen.rassed.Common.Common;
import com.example.yamen.rassed.Model.Notification;
import com.example.yamen.rassed.Remote.RetrofitClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;
import okhttp3.OkHttpClient;

/** A report's detail with its photo and video viewers, and its comments. */
public class ReportDetailTest extends AppTest {

    /**
     * Element 0 of the descending list is taken to be the report the calling test has just
     * created.
     */
    static Notification newest() throws Exception {
        return api().getListeNotificationDesc("").execute().body().getNotification()[0];
    }

    /**
     * Posts a comment as the given account; signIn is used only to get that account's numeric id.
     */
    static void comment(Notification report, String email, String text) throws Exception {
        api().addComment(report.getId(), signIn(email).getId(), text).execute();
    }

    /** Taps the top card on home and opens the detail screen it starts. */
    static NotifDetailActivity openTop(HomeActivity home) {
        // Each test seeds one report and opens it at once, so the first card is expected to be
        // that report.
        cards(home).get(0).performClick();
        return open(NotifDetailActivity.class);
    }

    /**
     * The count is compared as text, so its two-digit format ("02", "09", "10") is checked along
     * with its value.
     */
    static String count(NotifDetailActivity detail) {
        return ((TextView) detail.findViewById(R.id.tv_nb_comments)).getText().toString();
    }

    @Test
    public void aCardOpensItsDetailWhosePhotoAndVideoOpenTheirViewers() throws Exception {
        String lina = register("لينا", "تلميذ");
        String video = report(lina, 8, "غياب علامات مرورية", "في محطة النقل", "لا علامات", 2, true);
        Notification report = newest();
        comment(report, lina, "أوافق");
        comment(report, lina, "خطير");
        HomeActivity home = home(register("كريم", "ولي"));

        NotifDetailActivity detail = openTop(home);
        assertEquals("لينا", text(detail.getWindow().getDecorView(), R.id.tv_name));
        assertEquals(report.getDate_creation(), text(detail.getWindow().getDecorView(), R.id.tv_date));
        assertEquals("المدرسة الابتدائية باب الجبلي", text(detail.getWindow().getDecorView(), R.id.tv_etab));
        assertEquals("معتمدية صفاقس المدينة ولاية صفاقس", text(detail.getWindow().getDecorView(), R.id.tv_place));
        assertEquals("حول غياب علامات مرورية في محطة النقل", text(detail.getWindow().getDecorView(), R.id.tv_sujet));
        assertEquals("لا علامات", text(detail.getWindow().getDecorView(), R.id.tv_comment));
        // The count comes from a separate call, so the test waits for "02", matching the two
        // comments added above.
        waitFor(() -> "02".equals(count(detail)));
        // The seeded report gives three media rows: row 0 is the video, with its photo marker
        // invisible, and rows 1 and 2 carry photos.
        List<View> media = rows(detail.findViewById(R.id.img_recyclerView));
        assertEquals(3, media.size());
        assertEquals(View.VISIBLE, media.get(0).findViewById(R.id.video_yes).getVisibility());
        assertEquals(View.INVISIBLE, media.get(0).findViewById(R.id.photo_yes).getVisibility());
        assertEquals(View.VISIBLE, media.get(2).findViewById(R.id.photo_yes).getVisibility());

        media.get(1).findViewById(R.id.photo_yes).performClick();
        Intent photo = nextStarted();
        // A photo row passes the viewer an uploads URL built from the file name the server stored
        // as photo1.
        assertEquals("http://app.example/rassed/uploads/" + report.getPhoto1(), photo.getStringExtra("link"));
        ImageView viewer = Robolectric.buildActivity(ImageViewerActivity.class, photo).setup().get().findViewById(R.id.img_img_viewer);
        pictureIn(viewer);
        Bitmap shown = ((BitmapDrawable) viewer.getDrawable()).getBitmap();
        // Checking that the width is twice the height would catch a crop or stretch in the viewer.
        assertEquals(2 * shown.getHeight(), shown.getWidth());

        media.get(0).findViewById(R.id.video_yes).performClick();
        Intent play = nextStarted();
        assertEquals("http://app.example/rassed/uploads/" + video, play.getStringExtra("link"));
        // The video must exist on the server under the name in the link before playback is tried.
        assertNotNull(server.uploaded(video));
        ActivityController<VideoPlayerActivity> screen = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
        JzvdStd player = screen.get().findViewById(R.id.vv_video_player);
        assertEquals(play.getStringExtra("link"), player.jzDataSource.getCurrentUrl().toString());
        player.startVideo();
        // ShadowMediaPlayer prepares only data sources it has media info for; here that is a 2000
        // ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getStringExtra("link")), new ShadowMediaPlayer.MediaInfo(2000, 0));
        player.mediaInterface.prepare(); // the device's surface is ready,
        player.onStatePlaying();         // and its player has begun
        // Stopping the screen must pause playback, and starting it again must resume it;
        // destroying it must release the player so that no current instance remains.
        screen.pause().stop();
        assertEquals(Jzvd.STATE_PAUSE, player.state);
        screen.start().resume();
        assertEquals(Jzvd.STATE_PLAYING, player.state);
        screen.pause().stop().destroy();
        assertNull(Jzvd.CURRENT_JZVD);
    }

    @Test
    public void commentsAreListedAndAddedNotWhenEmptyAndTheDetailCountFollows() throws Exception {
        String nour = register("نور", "تلميذ");
        report(nour, 4, "سرعة مفرطة", "أمام المؤسسة", "تعليقات", 0, false);
        Notification report = newest();
        comment(report, nour, "أوافق");
        HomeActivity home = home(register("هادي", "ولي"));
        NotifDetailActivity detail = openTop(home);
        // One comment was seeded, so the count reads "01".
        waitFor(() -> "01".equals(count(detail)));

        detail.findViewById(R.id.btn_comments).performClick();
        // Opening the comments finishes the detail screen, so going back later opens a new
        // NotifDetailActivity.
        assertTrue(detail.isFinishing());
        CommentsActivity comments = open(CommentsActivity.class);
        RecyclerView list = comments.findViewById(R.id.recyclerView_comments);
        // The adapter is set once the list loads, so the wait needs both the adapter and its
        // single item.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals("نور", text(rows(list).get(0), R.id.comment_user));
        assertEquals("أوافق", text(rows(list).get(0), R.id.text_comment));

        settle();
        // Sending with an empty field must start no call; the shared Retrofit client's OkHttp
        // dispatcher is checked for running calls right after the tap.
        comments.findViewById(R.id.btn_sent_comment).performClick();
        assertEquals(0, ((OkHttpClient) RetrofitClient.getclient(Common.BASE_URL).callFactory()).dispatcher().runningCallsCount());
        EditText field = comments.findViewById(R.id.txt_comment);
        field.setText("خطير جدا");
        comments.findViewById(R.id.btn_sent_comment).performClick();
        // A successful send clears the field and reloads the list. Its second row is the new
        // comment, shown under the signed-in account's name.
        waitFor(() -> field.getText().length() == 0 && list.getAdapter().getItemCount() == 2);
        assertEquals("هادي", text(rows(list).get(1), R.id.comment_user));
        assertEquals("خطير جدا", text(rows(list).get(1), R.id.text_comment));

        server.fail("comments.php", "add_comment.php");
        // Advancing the main looper five seconds lets any refresh run against the failing server;
        // the list must still hold its two loaded comments.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        assertEquals(2, list.getAdapter().getItemCount());
        field.setText("ثالث");
        comments.findViewById(R.id.btn_sent_comment).performClick();
        // A failed send shows NO_SERVER and keeps the typed text so it can be sent again.
        waitFor(() -> NO_SERVER.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ثالث", field.getText().toString());
        server.heal();

        comments.onBackPressed();
        // Back from the comments, the reopened detail must show the new total of two.
        NotifDetailActivity again = open(NotifDetailActivity.class);
        waitFor(() -> "02".equals(count(again)));
    }

    @Test
    public void theCommentCountIsPolledEveryFiveSecondsAndShownWithTwoDigits() throws Exception {
        String rania = register("رانية", "ولي");
        report(rania, 10, "غياب الرصيف", "أمام المؤسسة", "عد", 0, false);
        Notification report = newest();
        // Nine comments must read "09" with a leading zero; the tenth, added while the screen is
        // open, must appear after the looper is advanced five seconds.
        for (int i = 1; i <= 9; i++) {
            comment(report, rania, "تعليق " + i);
        }
        NotifDetailActivity detail = openTop(home(rania));
        waitFor(() -> "09".equals(count(detail)));
        // This report was seeded without media, so the media strip has no rows.
        assertEquals(0, ((RecyclerView) detail.findViewById(R.id.img_recyclerView)).getAdapter().getItemCount());

        comment(report, rania, "العاشر");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> "10".equals(count(detail)));
    }
}
