package com.view.ppcs.activity.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.view.ppcs.utils.ViewUtil;

import butterknife.ButterKnife;

/**
 * Binds the views of a screen that sets its content view before calling onCreate here.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
    }

    public void showMessage(Context context, String message) {
        ViewUtil.showToast(context, message);
    }
}
