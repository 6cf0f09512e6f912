/*
 * Wraps one camera's P2P link: connect opens it and asks for device info, and each command method
 * builds a JSON object from a "cmd" name and named fields and sends it as text. The link calls
 * back into onReply, onFrame and onAudio. onReply keeps the parsed device-info reply and passes
 * every reply to the registered settings callback. onFrame keeps the newest JPEG for
 * capturePreset, draws it, appends it to an open recording and reports frame and recording times.
 * Playback and mic audio both use 8000 Hz mono 16-bit, and the mic loop runs on a main-thread
 * handler. connect must run before any command, since camera is null until then.
 */
package com.view.ppcs.api;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.view.ppcs.api.InterfaceManager.ICmdResponse;
import com.view.ppcs.api.InterfaceManager.IFrameInfo;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerFrameCallback;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerSettingsCallback;
import com.view.ppcs.api.bean.CmdJson.CmdData;
import com.view.ppcs.api.bean.FrameInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ppcs.P2PCamera;

/**
 * One camera, reached over its P2P link. Commands go out as JSON; replies go to the settings
 * callback, and frames to the display view, the recording and the frame callback.
 */
public class Device implements P2PCamera.Listener {

    /**
     * Used for both playback and the mic: at 16-bit mono this is 16000 bytes a second, so 1600
     * bytes hold 100 ms.
     */
    private static final int SAMPLE_RATE = 8000;

    private final String did;
    private final String lid;
    /**
     * Starts true, so incoming audio is dropped until a screen clears it; onAudio reads it
     * directly on each packet.
     */
    public boolean isMute = true;
    /**
     * An empty reply until device info arrives, so its getters return null before then.
     */
    private CmdData.Response cmdResponse = new CmdData().new Response();
    private P2PCamera camera;
    private DisplayManagerView displayView;
    /**
     * Newest JPEG from onFrame; null until the first frame, which capturePreset reports as false.
     */
    private byte[] lastFrame;
    /**
     * Open only between startRecord and stopRecord; onFrame writes to it only while it is
     * non-null.
     */
    private FileOutputStream record;
    /**
     * Uptime in ms of the last recording-time report; onFrame reports again once the gap reaches
     * 1000.
     */
    private long recordReportedAt;
    /**
     * Created on the first unmuted audio packet, then reused for every later one.
     */
    private AudioTrack audioTrack;
    private AudioRecord audioRecord;
    /**
     * The repeating mic task; non-null while talking, which is how stopTalk knows there is a
     * recorder to stop.
     */
    private Runnable talkTask;
    /**
     * Bound to the main looper, so the mic loop and its reposts run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Device(String did, String lid) {
        this.did = did;
        this.lid = lid;
    }

    public String getDid() {
        return did;
    }

    public String getLid() {
        return lid;
    }

    public CmdData.Response getCmdResponse() {
        return cmdResponse;
    }

    /**
     * Opens the link and asks for the device info, so its type is known before a screen opens.
     */
    public void connect() {
        camera = P2PCamera.connect(did, this);
        getDevInfo();
    }

    /**
     * Fields come as name, value pairs: send(CMD_FLIP, "direction", 1) gives
     * {"cmd":"flip","direction":1}. Each value goes through Gson, so strings are quoted and
     * numbers are not; an odd number of fields throws when the loop reads past the end.
     */
    private void send(String cmd, Object... fields) {
        JsonObject json = new JsonObject();
        json.addProperty("cmd", cmd);
        for (int i = 0; i < fields.length; i += 2) {
            json.add((String) fields[i], new Gson().toJsonTree(fields[i + 1]));
        }
        camera.send(json.toString());
    }

    public void getDevInfo() {
        send(CmdData.CMD_GETDEVINFO);
    }

    public void getVideoInfo() {
        send(CmdData.CMD_GET_DEV_VIDEOINFO);
    }

    public void getDevStream() {
        send(CmdData.CMD_GET_DEVSTREAM);
    }

    /**
     * The bean is sent whole rather than through send, so the "cmd" name comes from its own cmd
     * field, which the caller sets.
     */
    public void setVideoInfo(CmdData.DevVideoInfo videoInfo) {
        camera.send(new Gson().toJson(videoInfo));
    }

    public void openVideo(int quality) {
        send(CmdData.CMD_OPEN_VIDEO, "quality", quality);
    }

    public void closeVideo() {
        send(CmdData.CMD_CLOSE_VIDEO);
    }

    public void playbackFile(int type, int pos, String file) {
        send(CmdData.CMD_PLAYBACK, "type", type, "pos", pos, "file", file);
    }

    public void openAudio(int audio) {
        send(CmdData.CMD_OPEN_AUDIO, "audio", audio);
    }

    public void flip(int direction) {
        send(CmdData.CMD_FLIP, "direction", direction);
    }

    public void setLed(int ledstatus) {
        send(CmdData.CMD_SET_LED, "ledstatus", ledstatus);
    }

    public void setLight(int lightstatus) {
        send(CmdData.CMD_SET_LIGHT, "lightstatus", lightstatus);
    }

    public void openLock(String password) {
        send(CmdData.CMD_OPEN_LOCK, "password", password);
    }

    public void setDisplayView(DisplayManagerView displayView) {
        this.displayView = displayView;
    }

    @Override
    public void onReply(String json) {
        // Matched by substring: any reply whose text contains the device-info command name
        // replaces cmdResponse.
        if (json.contains(CmdData.CMD_GETDEVINFO)) {
            cmdResponse = new Gson().fromJson(json, CmdData.Response.class);
        }
        // Every reply, device info included, then goes to the one registered settings callback
        // along with this device's did; with none registered it is dropped.
        ICmdResponse callback = InterfaceManagerSettingsCallback.getInstance().getSettingsCallback();
        if (callback != null) {
            callback.onCmdResponseToUI(did, json);
        }
    }

    @Override
    public void onFrame(byte[] jpeg, int time, int allTime) {
        // Stored before drawing, so a capture gets the newest frame even when no view is attached.
        lastFrame = jpeg;
        if (displayView != null) {
            displayView.getDisplayView().setImageBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        }
        IFrameInfo callback = InterfaceManagerFrameCallback.getInstance().getDeviceStateCallback();
        // A failed write closes and drops the recording, but the time report below still runs for
        // this frame.
        if (record != null) {
            try {
                record.write(jpeg);
            } catch (IOException e) {
                stopRecord();
            }
            long now = SystemClock.uptimeMillis();
            // Reports the ms since the last report once they reach 1000: with frames every 400 ms
            // from a start at 0, reports come at 1200 (1200) and 2400 (1200). The stamp only moves
            // when a report is made, so with no callback the gap keeps growing.
            if (now - recordReportedAt >= 1000 && callback != null) {
                callback.onVideoRecordInfo((int) (now - recordReportedAt));
                recordReportedAt = now;
            }
        }
        // Sent for every frame, recording or not, with the size in bytes plus the time and total
        // time as the link gave them.
        if (callback != null) {
            callback.onVideoFrameInfo(new FrameInfo(jpeg.length, time, allTime));
        }
    }

    @Override
    public void onAudio(byte[] pcm) {
        // While muted, the packet is dropped and no track is created.
        if (isMute) {
            return;
        }
        if (audioTrack == null) {
            // The buffer is the larger of the first packet and the platform minimum, so that
            // packet fits in it.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(pcm.length, AudioTrack.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)), AudioTrack.MODE_STREAM);
            audioTrack.play();
        }
        audioTrack.write(pcm, 0, pcm.length);
    }

    /**
     * Writes each following frame, a JPEG after another, to dir/name until stopRecord.
     */
    public void startRecord(String dir, String name) {
        // If the file can't be opened, recording stays off without telling the caller; the report
        // clock starts when the file opens.
        try {
            record = new FileOutputStream(new File(dir, name));
            recordReportedAt = SystemClock.uptimeMillis();
        } catch (IOException e) {
            record = null;
        }
    }

    /**
     * Does nothing when nothing is recording; close errors are ignored.
     */
    public void stopRecord() {
        if (record != null) {
            try {
                record.close();
            } catch (IOException ignored) {
            }
            record = null;
        }
    }

    /**
     * Every 100 ms sends what the mic has to the camera, and its peak level (0 to 10000) to the
     * handler, when given, as message 2 with the level in arg1.
     */
    public void startTalk(final Handler levelHandler) {
        // Stops any earlier talk first, so only one recorder and one mic task run; this also
        // clears pending level messages.
        stopTalk(levelHandler);
        // At least 1600 bytes, the size of one 100 ms read.
        int size = Math.max(1600, AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT));
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
        audioRecord.startRecording();
        final byte[] buffer = new byte[1600];
        talkTask = new Runnable() {
            @Override
            public void run() {
                // Non-blocking, so the main thread never waits; when nothing is ready the read
                // returns 0 and nothing is sent that round.
                int read = audioRecord.read(buffer, 0, buffer.length, AudioRecord.READ_NON_BLOCKING);
                if (read > 0) {
                    byte[] pcm = new byte[read];
                    // Only the bytes actually read are copied and sent, never the whole buffer.
                    System.arraycopy(buffer, 0, pcm, 0, read);
                    camera.talk(pcm);
                    int peak = 0;
                    // Reads little-endian 16-bit samples and skips a trailing odd byte. Bytes
                    // 0x40,0x40 give 0x4040 = 16448, and the level becomes 16448*10000/32768 =
                    // 5019. A sample of -32768 gives an abs of 32768 and a level of 10000.
                    for (int i = 0; i + 1 < read; i += 2) {
                        peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
                    }
                    if (levelHandler != null) {
                        levelHandler.obtainMessage(2, peak * 10000 / 32768, 0).sendToTarget();
                    }
                }
                // Reposts itself after each run, so the loop continues until stopTalk removes it.
                handler.postDelayed(this, 100);
            }
        };
        handler.postDelayed(talkTask, 100);
    }

    /**
     * Releases the recorder only when a talk task exists, so repeated calls just clear the level
     * messages.
     */
    public void stopTalk(Handler levelHandler) {
        if (talkTask != null) {
            handler.removeCallbacks(talkTask);
            talkTask = null;
            audioRecord.stop();
            audioRecord.release();
        }
        if (levelHandler != null) {
            levelHandler.removeMessages(2);
        }
    }

    /**
     * Saves the last frame as a JPEG in dir/name; false when no frame has come yet. A user capture
     * (not a preset) is also handed to the media scanner.
     */
    public boolean capturePreset(Context context, String dir, String name, boolean preset) {
        if (lastFrame == null) {
            return false;
        }
        File file = new File(dir, name);
        // try-with-resources closes the file on both paths; a write error returns false.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(lastFrame);
        } catch (IOException e) {
            return false;
        }
        if (!preset) {
            MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
        }
        return true;
    }
}
