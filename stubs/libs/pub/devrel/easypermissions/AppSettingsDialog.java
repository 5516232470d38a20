/*
 * Small stand-in for the outside library "EasyPermissions" (pub.devrel.easypermissions); the only
 * served version (3.0.0) is built on AndroidX, whose classes clash with support library 28.
 * AppSettingsDialog shows an AlertDialog saying permissions are needed; its positive button opens
 * the app's page in the system settings (Settings.ACTION_APPLICATION_DETAILS_SETTINGS).
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class AppSettingsDialog {

    private static final String TITLE = "Permissions Required";
    private static final String RATIONALE = "This app may not work correctly without the requested"
            + " permissions. Open the app settings screen to modify app permissions.";

    private final Activity activity;

    private AppSettingsDialog(Activity activity) {
        this.activity = activity;
    }

    /** Opens the dialog; "OK" goes to the app's settings page, "Cancel" just closes it. */
    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(TITLE)
                .setMessage(RATIONALE)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Builds an AppSettingsDialog for an activity. */
    public static class Builder {

        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(activity);
        }
    }
}
