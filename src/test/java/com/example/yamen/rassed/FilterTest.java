/*
 * These tests cover the filter screen opened from home, its chained lists and date, and the list
 * home shows afterwards. filter() requires the open action to start FilterActivity for result with
 * code 1980. It builds that activity from the same intent, waits for four spinner adapters, and
 * lets the test make its choices. Then it leaves by the button or by back and passes the result to
 * home, waiting for home's list to be bound anew. The tests check that each chosen criterion
 * narrows the reports, that blank criteria match anything, and that the filter still applies after
 * a pull.
 */
package com.example.yamen.rassed;

import static com.example.yamen.rassed.BrowseTest.home;
import static com.example.yamen.rassed.BrowseTest.list;
import static com.example.yamen.rassed.BrowseTest.pull;
import static com.example.yamen.rassed.BrowseTest.reload;
import static com.example.yamen.rassed.BrowseTest.report;
import static com.example.yamen.rassed.BrowseTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import com.sa90.materialarcmenu.ArcMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** FilterActivity opened from home, its chained lists and date, and the list home then shows. */
public class FilterTest extends AppTest {

    static final String TUNIS = "تونس", BAB_BHAR = "باب البحر", LYCEE = "معهد ثانوي", SPEED = "سرعة مفرطة";

    /** Opens the filter as `open` does, lets `choose` fill it, then leaves it by its button (or back) and hands its result to home. */
    static void filter(HomeActivity home, Runnable open, Consumer<FilterActivity> choose, boolean apply) {
        open.run();
        // Reads the start that home recorded, which must carry request code 1980.
        ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1980, next.requestCode);
        // Building from the recorded intent hands the filter whatever extras home put in it.
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, next.intent).setup().get();
        // These four lists load asynchronously, and choosing before they exist would find empty
        // spinners.
        waitFor(() -> spinner(filter, R.id.spi_etablissement).getAdapter() != null && spinner(filter, R.id.spi_type_probleme).getAdapter() != null
                && spinner(filter, R.id.spi_place_probleme).getAdapter() != null && spinner(filter, R.id.spi_typeetab).getAdapter() != null);
        choose.accept(filter);
        if (apply) {
            filter.findViewById(R.id.btn_filter).performClick();
        } else {
            filter.onBackPressed();
        }
        // Both the button and back must finish the filter screen.
        assertTrue(filter.isFinishing());
        // receiveResult calls home's result handler, and even leaving by back must rebind the
        // list.
        reload(home, () -> shadowOf(home).receiveResult(next.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent()));
    }

    static Spinner spinner(FilterActivity filter, int id) {
        return filter.findViewById(id);
    }

    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(spinner.getAdapter().getItem(i).toString());
        }
        return items;
    }

    /** Selects the label once the lists have stopped loading and its list holds it, as a tap in the drop-down does. */
    static void pick(FilterActivity filter, int id, String label) {
        // Waits for loading to settle and for the label to appear, selects its index, then waits
        // until the selection reports that label.
        settle();
        Spinner spinner = spinner(filter, id);
        waitFor(() -> items(spinner).contains(label));
        spinner.setSelection(items(spinner).indexOf(label));
        waitFor(() -> label.equals(spinner.getSelectedItem()));
    }

    /** Taps the date and sets the day in the picker. */
    static void date(FilterActivity filter, int year, int month, int day) {
        filter.findViewById(R.id.tv_date).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so March 5 becomes updateDate(year, 2, 5).
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date field shows unpadded year-month-day, for example 2024-3-5.
        waitFor(() -> (year + "-" + month + "-" + day).equals(((TextView) filter.findViewById(R.id.tv_date)).getText().toString()));
    }

    @Test
    public void filterFromTheDrawerKeepsExactlyTheMatchingReportsAndBackRestoresAll() throws Exception {
        String rim = register("ريم", "إطار تربوي");
        // Five reports differ from the two matches in one criterion each: problem type,
        // establishment, or governorate. Establishment 2 is the secondary school in Bab Bhar,
        // Tunis.
        report(rim, 2, SPEED, "أمام المؤسسة", "يطابق 1", 0, false);
        report(rim, 2, "غياب الرصيف", "أمام المؤسسة", "نوع آخر", 0, false);
        report(rim, 1, SPEED, "أمام المؤسسة", "مؤسسة أخرى", 0, false);
        report(rim, 5, SPEED, "في محطة النقل", "ولاية أخرى", 0, false);
        report(rim, 2, SPEED, "في محطة النقل", "يطابق 2", 1, false);
        // The first ten characters of the newest report's creation date, yyyy-MM-dd, give a day
        // that the reports just posted fall on.
        String day = api().getListeNotificationDesc("").execute().body().getNotification()[0].getDate_creation().substring(0, 10);
        HomeActivity home = home(rim);

        filter(home, () -> drawer(home, R.id.menu_filtre), filter -> {
            // Each list starts with " ", the blank entry that matches any value.
            assertEquals(List.of(" ", TUNIS, "أريانة", "صفاقس", "سوسة"), items(spinner(filter, R.id.spi_gouvernorat)));
            pick(filter, R.id.spi_gouvernorat, TUNIS);
            // Picking a governorate loads its delegations, and picking a delegation loads its
            // establishments.
            waitFor(() -> items(spinner(filter, R.id.spi_delegation)).equals(List.of(" ", BAB_BHAR, "قرطاج", "المرسى")));
            pick(filter, R.id.spi_delegation, BAB_BHAR);
            waitFor(() -> items(spinner(filter, R.id.spi_etablissement)).equals(List.of(" ", "المدرسة الابتدائية نهج مرسيليا", "المعهد الثانوي باب البحر")));
            pick(filter, R.id.spi_typeetab, LYCEE);
            // Choosing the secondary-school type narrows the establishments to the one school.
            waitFor(() -> items(spinner(filter, R.id.spi_etablissement)).equals(List.of(" ", "المعهد الثانوي باب البحر")));
            pick(filter, R.id.spi_etablissement, "المعهد الثانوي باب البحر");
            pick(filter, R.id.spi_type_probleme, SPEED);
            date(filter, Integer.parseInt(day.substring(0, 4)), Integer.parseInt(day.substring(5, 7)), Integer.parseInt(day.substring(8)));
        }, true);
        // Exactly the two matching reports remain, newest first.
        assertEquals(List.of("يطابق 2", "يطابق 1"), texts(home));

        ArcMenu arc = home.findViewById(R.id.arcmenu);
        // The arc menu is opened so its own filter button can be used. Leaving that filter with
        // back restores the full list and closes the menu.
        arc.toggleMenu();
        filter(home, () -> home.findViewById(R.id.btn_filter).performClick(), filter -> { }, false);
        assertFalse(arc.isMenuOpened());
        assertEquals(api().getListeNotificationDesc("").execute().body().getNotification().length, texts(home).size());
    }

    @Test
    public void blankCriteriaMatchAnything() throws Exception {
        String sami = register("سامي", "ولي");
        String road = "على الطريق الرئيسية";
        report(sami, 9, SPEED, road, "صفاقس", 0, false);
        report(sami, 6, "غياب الرصيف", "في المفترق القريب", "مكان آخر", 0, false);
        report(sami, 10, "إنارة عمومية معطلة", road, "سوسة", 0, true);
        HomeActivity home = home(sami);

        // Only the place is set, so the other blank criteria match anything and the two reports
        // with that place remain.
        filter(home, () -> drawer(home, R.id.menu_filtre), filter -> pick(filter, R.id.spi_place_probleme, road), true);
        assertEquals(List.of("سوسة", "صفاقس"), texts(home));
        // The filter survives a pull: the new report with that place shows up and the other one
        // does not.
        report(sami, 3, SPEED, road, "جديد", 0, false);
        report(sami, 3, SPEED, "أمام المؤسسة", "جديد في مكان آخر", 0, false);
        pull(home);
        assertEquals(List.of("جديد", "سوسة", "صفاقس"), texts(home));

        // A date long before the reports matches nothing, and the loading dialog still closes.
        filter(home, () -> drawer(home, R.id.menu_filtre), filter -> date(filter, 2020, 1, 15), true);
        assertEquals(0, list(home).getAdapter().getItemCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Applying with nothing chosen brings back the full list.
        filter(home, () -> drawer(home, R.id.menu_filtre), filter -> { }, true);
        assertEquals(api().getListeNotificationDesc("").execute().body().getNotification().length, texts(home).size());
    }
}
