/*
 * Checks that the launcher screen shows both sign-in fields; isShown is true only when the view
 * and all its ancestors are visible.
 */
package com.example.yamen.rassed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void launcherShowsSignInFields() {
        MainActivity activity = start(MainActivity.class);
        EditText mail = activity.findViewById(R.id.edt_mail);
        EditText pw = activity.findViewById(R.id.edt_pw);
        assertNotNull(mail);
        assertTrue(mail.isShown());
        assertTrue(pw.isShown());
    }
}
