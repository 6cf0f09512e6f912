/*
 * Small view helpers: a short toast, and a background whose colour changes while the view is
 * pressed.
 */
package com.view.ppcs.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Toast;

public class ViewUtil {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Gives the view a background of the first colour while pressed and the second otherwise.
     */
    public static void setStateColors(View view, int pressed, int normal) {
        StateListDrawable background = new StateListDrawable();
        // The pressed state is added first because a StateListDrawable uses the first state that
        // matches, and the empty set matches every state.
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressed));
        background.addState(new int[]{}, new ColorDrawable(normal));
        view.setBackground(background);
    }
}
