/*
 * Holds two process-wide slots, one for command replies and one for frame reports, each keeping at
 * most one callback. Setting a new callback replaces the old one. Device reads the slots on each
 * reply or frame and skips an empty one.
 */
package com.view.ppcs.api;

import com.view.ppcs.api.bean.FrameInfo;

/**
 * The callbacks a screen registers to hear from the devices, one of each at a time.
 */
public class InterfaceManager {

    public interface ICmdResponse {
        /**
         * Device passes its did as path and the raw reply JSON as data.
         */
        void onCmdResponseToUI(String path, String data);
    }

    public interface IFrameInfo {
        void onVideoFrameInfo(FrameInfo frameInfo);

        /**
         * recTime is the ms elapsed since the last report, 1000 or more, not a running total.
         */
        void onVideoRecordInfo(int recTime);
    }

    public static class InterfaceManagerFrameCallback {
        private static final InterfaceManagerFrameCallback instance = new InterfaceManagerFrameCallback();
        private IFrameInfo deviceStateCallback;

        public static InterfaceManagerFrameCallback getInstance() {
            return instance;
        }

        public IFrameInfo getDeviceStateCallback() {
            return deviceStateCallback;
        }

        public void setDeviceStateCallback(IFrameInfo deviceStateCallback) {
            this.deviceStateCallback = deviceStateCallback;
        }
    }

    public static class InterfaceManagerSettingsCallback {
        private static final InterfaceManagerSettingsCallback instance = new InterfaceManagerSettingsCallback();
        private ICmdResponse settingsCallback;

        public static InterfaceManagerSettingsCallback getInstance() {
            return instance;
        }

        public ICmdResponse getSettingsCallback() {
            return settingsCallback;
        }

        public void setSettingsCallback(ICmdResponse settingsCallback) {
            this.settingsCallback = settingsCallback;
        }
    }
}
