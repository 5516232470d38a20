/*
 * Small stand-in for the outside library "Toasty" (es.dmoral.toasty), which is not served on
 * Maven Central here. It keeps only the calls the app makes: error, warning, success and info,
 * each returning a real android.widget.Toast made with Toast.makeText and showing just the text
 * (the coloured backgrounds and icons of the library are not rebuilt).
 */
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public final class Toasty {

    private Toasty() {
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }
}
