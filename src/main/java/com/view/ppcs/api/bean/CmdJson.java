/*
 * Holds the command names, plus the reply and request beans that Gson maps to and from device
 * JSON. Each field name matches a JSON key, so renaming a field changes what is sent or read. The
 * beans are inner classes of CmdData, which is why Device builds an empty Response as new
 * CmdData().new Response().
 */
package com.view.ppcs.api.bean;

/**
 * The JSON commands sent to a device and its replies, as Gson reads and writes them. Each command
 * is a "cmd" name plus its fields.
 */
public class CmdJson {

    public static class CmdData {
        /**
         * Each value is the "cmd" string sent to the device; Device also finds device-info replies
         * by searching the reply text for CMD_GETDEVINFO.
         */
        public static final String CMD_GETDEVINFO = "get_dev_info";
        public static final String CMD_GET_DEVSTREAM = "get_dev_stream";
        public static final String CMD_OPEN_LOCK = "open_lock";
        public static final String CMD_GET_DEV_VIDEOINFO = "get_dev_video_info";
        public static final String CMD_SET_DEV_VIDEOINFO = "set_dev_video_info";
        public static final String CMD_OPEN_VIDEO = "open_video";
        public static final String CMD_CLOSE_VIDEO = "close_video";
        public static final String CMD_PLAYBACK = "playback";
        public static final String CMD_OPEN_AUDIO = "open_audio";
        public static final String CMD_FLIP = "flip";
        public static final String CMD_SET_LED = "set_led";
        public static final String CMD_SET_LIGHT = "set_light";

        /**
         * Filled from the device-info reply; any key the reply lacks stays null.
         */
        public class Response {
            private String devtype;
            private String ledstatus;
            private String lightstatus;

            public String getDevtype() {
                return devtype;
            }

            public String getLedstatus() {
                return ledstatus;
            }

            public String getLightstatus() {
                return lightstatus;
            }
        }

        /**
         * Per-stream names as the device reports them, all strings.
         */
        public class DevStream {
            private String mainstream;
            private String substream;
            private String threestream;

            public String getMainstream() {
                return mainstream;
            }

            public String getSubstream() {
                return substream;
            }

            public String getThreestream() {
                return threestream;
            }
        }

        public class Lock {
            private int state;

            public int getState() {
                return state;
            }
        }

        /**
         * Sent whole by Device.setVideoInfo, so cmd goes out as a JSON field next to brightness
         * and saturation; unset ints go as 0.
         */
        public class DevVideoInfo {
            private String cmd;
            private int brightness;
            private int saturation;

            public void setCmd(String cmd) {
                this.cmd = cmd;
            }

            public int getBrightness() {
                return brightness;
            }

            public void setBrightness(int brightness) {
                this.brightness = brightness;
            }

            public int getSaturation() {
                return saturation;
            }

            public void setSaturation(int saturation) {
                this.saturation = saturation;
            }
        }
    }
}
