/*
 * Small stand-in for the outside library "fancybuttons" (mehdi.sakout.fancybuttons), which is not
 * served on Maven Central here. FancyButton is a plain android.widget.Button: layouts give it its
 * text with android:text (the library's own fancy:fb_* attributes are not supported).
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FancyButton extends Button {

    public FancyButton(Context context) {
        super(context);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
