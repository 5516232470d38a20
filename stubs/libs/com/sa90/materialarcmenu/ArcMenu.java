/*
 * Small stand-in for the outside library "MaterialArcMenu" (com.sa90.materialarcmenu), which is
 * not served on Maven Central here. ArcMenu is a FrameLayout that adds its own toggle button (a
 * support-library FloatingActionButton at bottom|end, always visible). The child buttons declared
 * in the layout start hidden; toggleMenu() shows them (VISIBLE) or hides them (GONE) again.
 * Children that give no android:layout_gravity are stacked in a column above the toggle button
 * instead of being laid out on an arc.
 */
package com.sa90.materialarcmenu;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ArcMenu extends FrameLayout {

    private static final int MARGIN_DP = 16;
    private static final int STEP_DP = 72;

    private FloatingActionButton toggleButton;
    private boolean opened;

    public ArcMenu(Context context) {
        super(context);
        init(context);
    }

    public ArcMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        toggleButton = new FloatingActionButton(context);
        toggleButton.setImageResource(android.R.drawable.ic_input_add);
        toggleButton.setContentDescription("menu");
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        int margin = dp(MARGIN_DP);
        params.setMargins(margin, margin, margin, margin);
        params.setMarginStart(margin);
        params.setMarginEnd(margin);
        toggleButton.setLayoutParams(params);
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
            }
        });
        addView(toggleButton);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == toggleButton) {
                continue;
            }
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof LayoutParams && ((LayoutParams) lp).gravity == -1) {
                LayoutParams params = (LayoutParams) lp;
                int margin = dp(MARGIN_DP);
                params.gravity = Gravity.BOTTOM | Gravity.END;
                params.setMarginEnd(margin);
                params.bottomMargin = margin + dp(STEP_DP) * (index + 1);
                child.setLayoutParams(params);
            }
            index++;
        }
        bringChildToFront(toggleButton);
        applyVisibility();
    }

    /** Opens the menu when closed, closes it when open. */
    public void toggleMenu() {
        opened = !opened;
        applyVisibility();
    }

    public boolean isMenuOpened() {
        return opened;
    }

    private void applyVisibility() {
        int visibility = opened ? View.VISIBLE : View.GONE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != toggleButton) {
                child.setVisibility(visibility);
            }
        }
        toggleButton.setVisibility(View.VISIBLE);
        toggleButton.setRotation(opened ? 45f : 0f);
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
