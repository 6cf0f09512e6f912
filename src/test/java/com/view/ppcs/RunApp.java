package com.view.ppcs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.activity.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import ppcs.P2PCamera;

/**
 * The start, with Robolectric as the host: mvn test -Dtest=RunApp -Ddid=CAM-1, and for playback
 * -Dsdfile=NAME -Dsize=BYTES (the file is put on the stand-in camera's SD card, 10 s long).
 * Launches MainActivity, sets up the VideoActivity it starts, lets the clock run 3 s and saves the
 * screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    /** Runs the launcher with these extras and sets up the video screen it starts. */
    public static ActivityController<VideoActivity> start(Intent extras) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, extras).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(VideoActivity.class, started).setup();
    }

    @Test
    public void run() throws Exception {
        String did = System.getProperty("did", "CAM-1");
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("did", did);
        String sdfile = System.getProperty("sdfile");
        if (sdfile != null) {
            P2PCamera.get(did).sdFiles.put(sdfile, 10000);
            intent.putExtra("sdfile", sdfile).putExtra("size", Integer.parseInt(System.getProperty("size", "0")));
        }
        VideoActivity video = start(intent).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View decor = video.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
