/*
 * Drives the app through the launcher as a user would. Each test gets a did no earlier test used
 * and sets up its camera object, then opens MainActivity, which starts VideoActivity. The run
 * helper advances the main looper's clock so frames, replies and mic reads arrive. Assertions read
 * the screen's views and the state recorded on the camera object, such as talkBytes, brightness
 * and ledstatus.
 */
package com.view.ppcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.view.lookcampro.R;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.activity.VideoActivity;
import com.view.ppcs.utils.PathUtil;
import com.view.ppcs.utils.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import ppcs.P2PCamera;

/** Each job of the video screen, run from the launcher as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    /**
     * Static, so it keeps growing across the run: CAM-1, CAM-2 and so on.
     */
    private static int count;
    private String did;
    private P2PCamera camera;
    private ActivityController<VideoActivity> controller;
    private VideoActivity video;

    @Before
    public void newCamera() {
        // Pre-increment, so the first test gets CAM-1.
        did = "CAM-" + ++count;
        camera = P2PCamera.get(did);
    }

    /**
     * Always adds the did extra, so callers pass only the other extras; RunApp.start runs the
     * launcher and sets up the screen it starts.
     */
    private void open(Intent intent) {
        controller = RunApp.start(intent.putExtra("did", did));
        video = controller.get();
    }

    private void open() {
        open(new Intent());
    }

    /**
     * Advances the main looper's clock by ms and runs every task due in that time; run(0) runs
     * only what is already due.
     */
    private static void run(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * One synthetic event at (0,0) with the given action, dispatched as the window would dispatch
     * it.
     */
    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /**
     * Returns the resource id the drawable was built from, so icons can be compared by id.
     */
    private static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Null when no toast has been shown in this test.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startShowsLiveVideoAndHidesSpinnerAtFirstFrame() {
        open();
        // The spinner shows until the first frame; 150 ms is enough for a frame to arrive, and its
        // 320-pixel width is what separates the low stream from the 640-pixel one below.
        assertEquals(View.VISIBLE, video.loadingView.getVisibility());
        run(150);
        assertEquals(View.GONE, video.loadingView.getVisibility());
        Bitmap frame = ((BitmapDrawable) video._displayManager.getDisplayView().getDrawable()).getBitmap();
        assertEquals(320, frame.getWidth());
        // With no saved quality, the label reads SD.
        assertEquals("SD", video.qualityTv.getText().toString());
    }

    @Test
    public void launcherWithoutDidOpensNothing() {
        // Without a did, the launcher finishes at once and starts no screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void playbackShowsProgressAndTimesAndPauses() {
        // The camera holds a 10000 ms file; the size extra of 1000000 becomes the seek bar's max.
        camera.sdFiles.put("rec1.mp4", 10000);
        open(new Intent().putExtra("sdfile", "rec1.mp4").putExtra("size", 1000000));
        assertEquals(View.VISIBLE, video.playbackSeekBarRl.getVisibility());
        // Playback shows the seek bar in place of the bottom bar.
        assertEquals(View.GONE, video.bottomBarLl.getVisibility());
        run(1150);
        assertEquals(1000000, video.playbackSeekBar.getMax());
        assertTrue(video.playbackSeekBar.getProgress() > 0);
        assertEquals("00:00:10", video.allTimeTv.getText().toString());
        assertEquals("00:00:01", video.playTimeTv.getText().toString());

        // While paused no frame is drawn: the cleared image stays empty for 500 ms.
        controller.pause();
        video._displayManager.getDisplayView().setImageDrawable(null);
        run(500);
        assertNull(video._displayManager.getDisplayView().getDrawable());

        controller.resume();
        run(2150);
        assertEquals("00:00:02", video.playTimeTv.getText().toString());
    }

    @Test
    public void playbackOfAFileTheCameraLacksShowsNoFrame() {
        // The camera has no such file, so no frame comes and the spinner stays.
        open(new Intent().putExtra("sdfile", "none.mp4").putExtra("size", 1000));
        run(500);
        assertEquals(View.VISIBLE, video.loadingView.getVisibility());
        assertNull(video._displayManager.getDisplayView().getDrawable());
    }

    @Test
    public void qualityDialogShowsStreamNamesAndSwitchReopensStream() {
        open();
        run(150);
        // The dialog shows the did as the name because no lid extra was given, and the launcher
        // falls back to the did.
        video.qualityTv.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(did, ((TextView) dialog.findViewById(R.id.name_tv)).getText().toString());
        assertEquals("180P", ((TextView) dialog.findViewById(R.id.sd_btn)).getText().toString());
        // Choosing HD closes the dialog, relabels the quality, saves 4 under the lid and reopens
        // the stream. For 900 ms the spinner shows with no frame, and by 1200 ms a 640-pixel frame
        // is drawn.
        dialog.findViewById(R.id.hd_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("360P", video.qualityTv.getText().toString());
        assertEquals(4, PrefUtil.getQuality(video, did));
        video._displayManager.getDisplayView().setImageDrawable(null);
        run(900);
        assertEquals(View.VISIBLE, video.loadingView.getVisibility());
        assertNull(video._displayManager.getDisplayView().getDrawable());
        run(300);
        Bitmap frame = ((BitmapDrawable) video._displayManager.getDisplayView().getDrawable()).getBitmap();
        assertEquals(640, frame.getWidth());
    }

    @Test
    public void cameraWithoutTypeKeepsDefaultQualityLabels() {
        // With no device type the dialog keeps its built-in labels, and choosing VGA saves quality
        // 3.
        camera.devtype = null;
        open();
        run(150);
        video.qualityTv.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("VGA", ((TextView) dialog.findViewById(R.id.vga_btn)).getText().toString());
        dialog.findViewById(R.id.vga_btn).performClick();
        assertEquals("VGA", video.qualityTv.getText().toString());
        assertEquals(3, PrefUtil.getQuality(video, did));
    }

    @Test
    public void soundPlaysOnlyWhileUnmuted() {
        // Counts the bytes handed to any AudioTrack; a one-element array lets the lambda add to
        // it.
        final int[] played = new int[1];
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played[0] += audio.length);
        open();
        // Muted at start, so nothing plays.
        run(500);
        assertEquals(0, played[0]);
        video.muteBtn.performClick();
        run(500);
        assertTrue(camera.audio);
        // 1600 * 4 bytes is 400 ms of 8000 Hz 16-bit mono within the 500 ms run.
        assertTrue(played[0] >= 1600 * 4);
        // Muting again turns the camera's audio off, and no more bytes play.
        video.muteBtn.performClick();
        int before = played[0];
        run(500);
        assertFalse(camera.audio);
        assertEquals(before, played[0]);
    }

    @Test
    public void captureSavesLastFrameOnlyOnceThereIsOne() throws Exception {
        open();
        // Before any frame the capture writes nothing and shows no toast, matching capturePreset
        // returning false.
        video.captureBtn.performClick();
        assertEquals(0, PathUtil.getCaptureDir(video).list().length);
        assertNull(toast());
        run(150);
        video.captureBtn.performClick();
        byte[] picture = Files.readAllBytes(PathUtil.getCaptureDir(video).listFiles()[0].toPath());
        // 0xFF 0xD8 is the JPEG start marker, so the file holds the frame bytes as received.
        assertEquals((byte) 0xFF, picture[0]);
        assertEquals((byte) 0xD8, picture[1]);
        assertEquals("Picture saved", toast());
    }

    @Test
    public void recordWritesFramesAndShowsTime() throws Exception {
        open();
        run(150);
        // The record time shows 2 s after 2050 ms, from the once-a-second reports in onFrame. The
        // file is frames written back to back, so it starts with a JPEG marker and exceeds 10000
        // bytes.
        video.recordBtn.performClick();
        assertEquals(View.VISIBLE, video.recordFlagLl.getVisibility());
        run(2050);
        assertEquals("00:00:02", video.recordTimeTv.getText().toString());
        video.recordBtn.performClick();
        assertEquals(View.GONE, video.recordFlagLl.getVisibility());
        assertEquals("Recording saved", toast());
        byte[] recording = Files.readAllBytes(PathUtil.getRecordDir(video).listFiles()[0].toPath());
        assertTrue(recording.length > 10 * 1000);
        assertEquals((byte) 0xD8, recording[1]);
    }

    @Test
    public void flipsMoveTheMark() {
        open();
        // The horizontal flip sets only mirrored; the vertical flip then sets upsideDown.
        video.HFlipBtn.performClick();
        assertTrue(camera.mirrored);
        assertFalse(camera.upsideDown);
        video.VFlipBtn.performClick();
        assertTrue(camera.upsideDown);
    }

    @Test
    public void ledAndLightShowDeviceStateAndToggle() {
        // The LED starts off and the light on; the icons follow the device-info reply after
        // run(0), and each click toggles both the state on the camera and the icon.
        camera.lightstatus = "1";
        open();
        run(0);
        assertEquals(R.mipmap.video_icon_led, image(video.ledBtn));
        assertEquals(R.mipmap.video_icon_light_pressed, image(video.lightBtn));
        video.ledBtn.performClick();
        video.lightBtn.performClick();
        run(0);
        assertEquals("1", camera.ledstatus);
        assertEquals("0", camera.lightstatus);
        assertEquals(R.mipmap.video_icon_led_pressed, image(video.ledBtn));
        assertEquals(R.mipmap.video_icon_light, image(video.lightBtn));
    }

    @Test
    public void cameraWithoutLedOrLightShowsNeither() {
        // A null status in the reply hides the matching button.
        camera.ledstatus = null;
        camera.lightstatus = null;
        open();
        run(0);
        assertEquals(View.GONE, video.ledBtn.getVisibility());
        assertEquals(View.GONE, video.lightBtn.getVisibility());
    }

    @Test
    public void lockDeviceUnlocksWithItsPasswordOnly() {
        // A lock device shows the lock button and hides the top control bar; only the password set
        // on the camera gives "Unlocked".
        camera.devtype = "lock";
        open();
        run(0);
        assertEquals(View.VISIBLE, video.lockBtn.getVisibility());
        assertEquals(View.GONE, video.findViewById(R.id.top_ctrl_bar).getVisibility());
        camera.lockPassword = "4321";
        unlock("4321");
        assertEquals("Unlocked", toast());
        unlock("1234");
        assertEquals("Unlock failed", toast());
    }

    /**
     * Types the password into the dialog, confirms, then lets the reply arrive.
     */
    private void unlock(String password) {
        video.lockBtn.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.lock_password_et)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(0);
    }

    @Test
    public void brightnessAndSaturationPanelsSetTheCamera() {
        open();
        run(0);
        // After run(0) the sliders show 50 and 32. Releasing one slider sends its new value while
        // the other keeps its current value, because the whole bean goes out each time.
        assertEquals(50, video.brightnessSeekBar.getProgress());
        assertEquals(32, video.saturatedSeekBar.getProgress());
        video.brightnessBtn.performClick();
        assertEquals(View.VISIBLE, video.brightnessSeekbarRl.getVisibility());
        video.brightnessSeekBar.setProgress(80);
        // The release is simulated by calling the listener's stop-tracking callback directly.
        shadowOf(video.brightnessSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(video.brightnessSeekBar);
        assertEquals(80, camera.brightness);
        assertEquals(32, camera.saturation);

        // Opening one panel closes the other.
        video.saturatedBtn.performClick();
        assertEquals(View.GONE, video.brightnessSeekbarRl.getVisibility());
        assertEquals(View.VISIBLE, video.saturatedSeekbarRl.getVisibility());
        video.saturatedSeekBar.setProgress(10);
        shadowOf(video.saturatedSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(video.saturatedSeekBar);
        assertEquals(10, camera.saturation);
        assertEquals(80, camera.brightness);
    }

    /**
     * Every mic read returns the full request filled with 0x40 bytes, so each sample is 0x4040 and
     * the level is 5019.
     */
    private static void loudMic() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 0x40);
                return size;
            }
        });
    }

    @Test
    public void holdingTalkSendsMicAudioAndLevel() {
        loudMic();
        open();
        // Holding talk shows the mic panel at once but sends only after a delay. By 1150 ms
        // exactly 1600 bytes, one 100 ms read, have been sent, and the level drawable shows 5019.
        // Releasing stops the sending.
        touch(video.talkBtn, MotionEvent.ACTION_DOWN);
        run(0);
        assertEquals(View.VISIBLE, video.talkFlgRl.getVisibility());
        run(1150);
        assertEquals(1600, camera.talkBytes.size());
        assertEquals(0x4040 * 10000 / 32768, video.micClipImg.getDrawable().getLevel());
        touch(video.talkBtn, MotionEvent.ACTION_UP);
        run(500);
        assertEquals(View.GONE, video.talkFlgRl.getVisibility());
        assertEquals(1600, camera.talkBytes.size());
    }

    @Test
    public void shortTalkPressSendsNothing() {
        // A 500 ms press sends nothing, even 1.5 s after release.
        loudMic();
        open();
        touch(video.talkBtn, MotionEvent.ACTION_DOWN);
        run(500);
        touch(video.talkBtn, MotionEvent.ACTION_UP);
        run(1500);
        assertEquals(0, camera.talkBytes.size());
    }

    @Test
    public void audioDeviceTalksOnTap() {
        loudMic();
        // An audio device hides the hold-to-talk bar and shows the mic panel. Tapping the mic
        // starts talk, and within 250 ms the reads at 100 and 200 ms have sent 3200 bytes. A
        // second tap stops it.
        camera.devtype = "audio";
        open();
        assertEquals(View.GONE, video.findViewById(R.id.talk_btn_ll).getVisibility());
        assertEquals(View.VISIBLE, video.talkFlgRl.getVisibility());
        video.micClipImg.performClick();
        run(250);
        assertEquals(3200, camera.talkBytes.size());
        video.micClipImg.performClick();
        run(500);
        assertEquals(3200, camera.talkBytes.size());
    }

    @Test
    public void pauseSavesSnapshot() throws Exception {
        open();
        run(150);
        controller.pause();
        // Pausing writes the last frame as the did plus ".jpg" in the snapshot folder.
        File snapshot = new File(PathUtil.getSnapshotDir(video), did + ".jpg");
        assertTrue(snapshot.length() > 0);
    }

    @Test
    public void landscapeHidesBarsAndTouchTogglesThem() {
        open();
        // Switching to landscape hides both bars, and each press on the display toggles them.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.GONE, video.topBarLl.getVisibility());
        assertEquals(View.GONE, video.bottomBarLl.getVisibility());
        touch(video._displayManager, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, video.topBarLl.getVisibility());
        touch(video._displayManager, MotionEvent.ACTION_DOWN);
        assertEquals(View.GONE, video.bottomBarLl.getVisibility());
    }
}
