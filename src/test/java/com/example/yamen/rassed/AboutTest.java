/*
 * Signs a fresh user in straight through the server, starts HomeActivity and taps the about icon
 * in its custom action bar. It then checks three things: the dialog's WebView loaded the expected
 * address, the page served there has the expected heading, and OK closes the dialog.
 */
package com.example.yamen.rassed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The about page from the home action bar. */
public class AboutTest extends AppTest {

    @Test
    public void aboutIconShowsTheServedAboutPageAndOkClosesIt() throws Exception {
        // signIn fills GlobalVars before the home screen is built.
        signIn(register("Lina", "تلميذ"));
        HomeActivity home = start(HomeActivity.class);
        home.getSupportActionBar().getCustomView().findViewById(R.id.about_icon).performClick();

        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        // The shadow records only the address that was asked for; the page's content is fetched
        // separately below.
        String url = shadowOf((WebView) about.findViewById(R.id.web_about)).getLastLoadedUrl();
        assertEquals("https://app.example/rassed/about.html", url);
        // the stand-in serves the page at that path over plain http
        try (InputStream page = new URL(url.replace("https:", "http:")).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>حول التطبيق</h2>"));
        }

        // OK is looked up in the dialog's own view, not in the activity's.
        about.findViewById(R.id.btn_ok).performClick();
        assertFalse(about.isShowing());
    }
}
