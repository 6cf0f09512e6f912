package com.view.ppcs.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceManger;

/**
 * The start: connects the device named by the "did" extra ("lid" names it, else the did) and
 * opens its video screen with the same extras ("sdfile" and "size" for playback).
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String did = intent.getStringExtra("did");
        if (did != null) {
            Device device = null;
            for (Device dev : DeviceManger.deviceList) {
                if (dev.getDid().equals(did)) {
                    device = dev;
                }
            }
            if (device == null) {
                String lid = intent.getStringExtra("lid");
                device = new Device(did, lid == null ? did : lid);
                DeviceManger.deviceList.add(device);
            }
            device.connect();
            startActivity(new Intent(intent).setClass(this, VideoActivity.class));
        }
        finish();
    }
}
