/*
 * Stand-in for the P2P link library and the camera at its other end: no camera or P2P service
 * exists here. One camera per DID, kept for the whole run so its settings last across connections.
 * It answers JSON commands and sends JPEG frames (every 100 ms) and audio, all on the main looper.
 */
package ppcs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class P2PCamera {

    public interface Listener {
        void onReply(String json);

        void onFrame(byte[] jpeg, int time, int allTime);

        void onAudio(byte[] pcm);
    }

    private static final Map<String, P2PCamera> cameras = new HashMap<>();

    public String devtype = "camera";
    public String ledstatus = "0";
    public String lightstatus = "0";
    public int brightness = 50;
    public int saturation = 32;
    public String lockPassword = "1234";
    public String mainstream = "360P";
    public String substream = "180P";
    public String threestream = "90P";
    /** File name on the SD card -> its length in ms. */
    public Map<String, Integer> sdFiles = new HashMap<>();
    /** What the camera's speaker received. */
    public ByteArrayOutputStream talkBytes = new ByteArrayOutputStream();
    public boolean mirrored;
    public boolean upsideDown;
    public boolean audio;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private int width;
    private int height;
    private long openedAt;
    private int startPos;
    private Integer fileLength;

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            int time = (int) (SystemClock.uptimeMillis() - openedAt) + startPos;
            if (fileLength != null && time >= fileLength) {
                return;
            }
            listener.onFrame(jpeg(), time, fileLength == null ? 0 : fileLength);
            if (audio) {
                listener.onAudio(tone());
            }
            handler.postDelayed(this, 100);
        }
    };

    public static P2PCamera get(String did) {
        P2PCamera camera = cameras.get(did);
        if (camera == null) {
            camera = new P2PCamera();
            cameras.put(did, camera);
        }
        return camera;
    }

    public static P2PCamera connect(String did, Listener listener) {
        P2PCamera camera = get(did);
        camera.listener = listener;
        return camera;
    }

    public void send(String json) {
        JsonObject command = JsonParser.parseString(json).getAsJsonObject();
        String cmd = command.get("cmd").getAsString();
        switch (cmd) {
            case "get_dev_info":
                reply(cmd, "devtype", devtype, "ledstatus", ledstatus, "lightstatus", lightstatus);
                break;
            case "get_dev_stream":
                reply(cmd, "mainstream", mainstream, "substream", substream, "threestream", threestream);
                break;
            case "get_dev_video_info":
                reply(cmd, "brightness", brightness, "saturation", saturation);
                break;
            case "set_dev_video_info":
                brightness = command.get("brightness").getAsInt();
                saturation = command.get("saturation").getAsInt();
                break;
            case "set_led":
                ledstatus = command.get("ledstatus").getAsString();
                break;
            case "set_light":
                lightstatus = command.get("lightstatus").getAsString();
                break;
            case "open_lock":
                reply(cmd, "state", lockPassword.equals(command.get("password").getAsString()) ? 0 : 1);
                break;
            case "flip":
                if (command.get("direction").getAsInt() == 1) {
                    mirrored = !mirrored;
                } else {
                    upsideDown = !upsideDown;
                }
                break;
            case "open_video":
                int stream = (command.get("quality").getAsInt() - 1) % 3;
                start(640 >> stream, 360 >> stream, 0, null);
                break;
            case "close_video":
                handler.removeCallbacks(frameTask);
                break;
            case "open_audio":
                audio = command.get("audio").getAsInt() == 1;
                break;
            case "playback":
                handler.removeCallbacks(frameTask);
                String file = command.get("file").getAsString();
                if (command.get("type").getAsInt() == 1 && sdFiles.containsKey(file)) {
                    start(320, 180, command.get("pos").getAsInt(), sdFiles.get(file));
                }
                break;
        }
    }

    /** The camera's speaker. */
    public void talk(byte[] pcm) {
        talkBytes.write(pcm, 0, pcm.length);
    }

    private void start(int width, int height, int pos, Integer length) {
        this.width = width;
        this.height = height;
        startPos = pos;
        fileLength = length;
        openedAt = SystemClock.uptimeMillis();
        handler.removeCallbacks(frameTask);
        handler.postDelayed(frameTask, 100);
    }

    private void reply(String cmd, Object... fields) {
        final JsonObject json = new JsonObject();
        json.addProperty("cmd", cmd);
        for (int i = 0; i < fields.length; i += 2) {
            json.add((String) fields[i], new Gson().toJsonTree(fields[i + 1]));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReply(json.toString());
            }
        });
    }

    /** A picture in a colour set by brightness and saturation, with a white mark that flips move. */
    private byte[] jpeg() {
        int value = brightness * 255 / 100;
        int grey = value - value * saturation / 63;
        int colour = Color.rgb(grey, (grey + value) / 2, value);
        int markX = mirrored ? width / 2 : 0;
        int markY = upsideDown ? height / 2 : 0;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean mark = x >= markX + width / 8 && x < markX + width * 3 / 8
                        && y >= markY + height / 8 && y < markY + height * 3 / 8;
                pixels[y * width + x] = mark ? Color.WHITE : colour;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** 100 ms of a 400 Hz tone, 8 kHz 16-bit mono. */
    private byte[] tone() {
        byte[] pcm = new byte[1600];
        for (int i = 0; i < 800; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 400 * i / 8000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }
}
