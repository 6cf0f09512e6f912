/*
 * Stand-in for the vendor's video renderer: an ImageView that shows each decoded frame.
 */
package com.microembed.displaymodule;

import android.content.Context;
import android.widget.ImageView;

public class DisplayView extends ImageView {

    public DisplayView(Context context) {
        super(context);
    }
}
