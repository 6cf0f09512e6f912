/*
 * Shows a device's live video or plays back a recorded file from it, depending on whether the
 * launching intent carries an "sdfile" extra. onCreate finds the Device, loads the saved quality,
 * wires the controls, registers this activity for frame and command callbacks, and asks the device
 * for its info. Command replies arrive in onCmdResponseToUI as JSON text. Most are handed as
 * messages to Handler fields, which update the views when they process them. Frame and record
 * callbacks drive the loading spinner, the playback clocks and the record timer. onPause and
 * onResume stop and restart the stream, so the device is only streaming while the activity is in
 * front.
 */
package com.view.ppcs.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;

import com.google.gson.Gson;
import com.microembed.displaymodule.DisplayView;
import com.view.lookcampro.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.api.Device;
import com.view.ppcs.api.DeviceManger;
import com.view.ppcs.api.DisplayManagerView;
import com.view.ppcs.api.InterfaceManager.ICmdResponse;
import com.view.ppcs.api.InterfaceManager.IFrameInfo;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerFrameCallback;
import com.view.ppcs.api.InterfaceManager.InterfaceManagerSettingsCallback;
import com.view.ppcs.api.bean.CmdJson.CmdData;
import com.view.ppcs.api.bean.FrameInfo;
import com.view.ppcs.api.util.DateUtil;
import com.view.ppcs.utils.ActivityCollector;
import com.view.ppcs.utils.PathUtil;
import com.view.ppcs.utils.PrefUtil;
import com.view.ppcs.utils.ViewUtil;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;

public class VideoActivity extends BaseActivity implements DisplayManagerView.OnDisplayManagerViewListener, ICmdResponse, IFrameInfo {

    /**
     * ButterKnife fills these view fields from R.layout.activity_video, so they are only usable
     * after onCreate has set the content view.
     */
    @BindView(R.id.display_manager)
    public DisplayManagerView _displayManager;
    @BindView(R.id.mute_btn)
    public ImageView muteBtn;
    @BindView(R.id.quality_tv)
    public TextView qualityTv;
    @BindView(R.id.capture_btn)
    public ImageView captureBtn;
    @BindView(R.id.p_bar)
    public AVLoadingIndicatorView loadingView;
    @BindView(R.id.mic_clip_img)
    public ImageView micClipImg;
    @BindView(R.id.video_top_ctrl_ll)
    public RelativeLayout topBarLl;
    @BindView(R.id.video_bottom_ctrl_ll)
    public LinearLayout bottomBarLl;
    @BindView(R.id.talk_flg_rl)
    public RelativeLayout talkFlgRl;
    @BindView(R.id.talk_btn)
    public ImageView talkBtn;
    @BindView(R.id.horizontal_flip_btn)
    public ImageView HFlipBtn;
    @BindView(R.id.vertical_flip_btn)
    public ImageView VFlipBtn;
    @BindView(R.id.playback_seekbar_rl)
    public RelativeLayout playbackSeekBarRl;
    @BindView(R.id.playback_seekbar)
    public SeekBar playbackSeekBar;
    @BindView(R.id.playback_play_time_tv)
    public TextView playTimeTv;
    @BindView(R.id.playback_all_time_tv)
    public TextView allTimeTv;
    @BindView(R.id.record_video_flag_ll)
    public LinearLayout recordFlagLl;
    @BindView(R.id.video_record_time_tv)
    public TextView recordTimeTv;
    @BindView(R.id.video_led_lamp_btn)
    public ImageView ledBtn;
    @BindView(R.id.video_save_record_btn)
    public ImageView recordBtn;
    @BindView(R.id.brightness_btn)
    public ImageView brightnessBtn;
    @BindView(R.id.saturation_btn)
    public ImageView saturatedBtn;
    @BindView(R.id.video_light_btn)
    public ImageView lightBtn;
    @BindView(R.id.video_lock_btn)
    public ImageView lockBtn;
    @BindView(R.id.brightness_seekbar_rl)
    public LinearLayout brightnessSeekbarRl;
    @BindView(R.id.brightness_seekbar)
    public SeekBar brightnessSeekBar;
    @BindView(R.id.saturation_seekbar_rl)
    public LinearLayout saturatedSeekbarRl;
    @BindView(R.id.saturation_seekbar)
    public SeekBar saturatedSeekBar;

    /**
     * Values 1 to 3 use the built-in HD, BD and VGA labels, and values 4 to 6 use the stream names
     * the device reported. The default of 2 is replaced in onCreate by the quality saved for this
     * device's lid.
     */
    private int quality = 2;


    private String logTag = "dev..Video";

    private Device device;
    /**
     * Starts true and tracks device.isMute and the mute button image; switchQuality and onPause
     * force all three back to muted.
     */
    private boolean muted = true;
    /**
     * Playback type sent on resume, while onPause sends 5 for the same file instead.
     */
    private int playbackType = 1;
    private String playbackFile;
    /**
     * Running total of frame sizes, in the same unit as fileSize, which becomes the playback seek
     * bar's maximum, so the bar shows how much of the file has been received.
     */
    private int playbackProgress;
    private int fileSize;
    /**
     * allTime and playTime are kept in milliseconds and divided by 1000 before display; for
     * example, 95000 is shown through DateUtil.secToTime(95).
     */
    private int allTime;
    private int playTime;
    /**
     * Replaced on every showQualityDialog call, so it always holds the dialog built from the
     * latest stream names.
     */
    private AlertDialog qualityDialog;
    private AlertDialog.Builder dialogBuilder;
    private boolean recording;
    private int recordTime;
    private boolean talking;
    /**
     * Each message refreshes both time labels and reposts itself 1000 ms later, so one message
     * starts a once-a-second loop that runs until onPause removes message 0.
     */
    Handler timeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            allTimeTv.setText(DateUtil.secToTime(allTime / 1000));
            playTimeTv.setText(DateUtil.secToTime(playTime / 1000));
            timeHandler.sendEmptyMessageDelayed(0, 1000);

            return false;
        }
    });

    /**
     * Same self-reposting loop as timeHandler, copying the accumulated playbackProgress onto the
     * seek bar once a second.
     */
    Handler progressHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            playbackSeekBar.setProgress(playbackProgress);
            progressHandler.sendEmptyMessageDelayed(0, 1000);

            return false;
        }
    });
    /**
     * Set in onCreate from whether the intent had an "sdfile" extra, and it picks the playback or
     * live branch everywhere below.
     */
    private boolean playback;
    private Drawable micDrawable;
    /**
     * Message 0 resets the talk UI to idle and clears the mic level, 1 shows the pressed button
     * and the talk indicator, and 2 sets the mic drawable's level from arg1. The handler is also
     * given to device.startTalk and stopTalk.
     */
    Handler talkHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    talkBtn.setBackgroundResource(R.mipmap.video_tab_yy);
                    talkFlgRl.setVisibility(View.GONE);

                    // micDrawable is only assigned in the live branch of initControls, which is
                    // the only branch that wires the talk controls.
                    micDrawable.setLevel(0);
                    break;

                case 1:
                    talkBtn.setBackgroundResource(R.mipmap.video_tab_yy_pressed);
                    talkFlgRl.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    Log.d(logTag, msg.arg1 + "");
                    micDrawable.setLevel(msg.arg1);
                    break;
            }

            return false;

        }
    });
    /**
     * Any message hides the spinner. switchQuality also uses this handler for a delayed Runnable,
     * and a posted Runnable runs by itself without reaching this callback.
     */
    Handler loadingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            loadingView.hide();

            return false;
        }
    });
    /**
     * Once a second shows the accumulated recordTime in seconds; onVideoRecordInfo starts it and
     * stopRecord removes it.
     */
    Handler recordTimeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            recordTimeTv.setText(DateUtil.secToTime(recordTime / 1000));
            recordTimeHandler.sendEmptyMessageDelayed(0, 1000);


            return false;
        }
    });

    /**
     * 0 means off and 1 means on. 2 is set when the device info has no light status, and then the
     * button is left untouched.
     */
    private int lightStatus;

    Handler lightHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Only makes the button visible and swaps its icon; the device command has already
            // been sent by the caller.
            if (lightStatus != 2) {
                lightBtn.setVisibility(View.VISIBLE);
                if (lightStatus == 0) {
                    lightBtn.setImageResource(R.mipmap.video_icon_light);
                }
                if (lightStatus == 1) {
                    lightBtn.setImageResource(R.mipmap.video_icon_light_pressed);
                }
            }

            return false;
        }
    });

    /**
     * msg.obj is the raw CMD_GET_DEVSTREAM reply. The dialog is rebuilt with the three reported
     * stream names, and the label follows the current quality. For example, quality 5 shows the
     * substream name, while quality 2 keeps the built-in BD label even though the dialog buttons
     * now show device names.
     */
    Handler streamHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            String data = (String) msg.obj;
            CmdData.DevStream devStream = new Gson().fromJson(data, CmdData.DevStream.class);
            showQualityDialog(devStream.getMainstream(), devStream.getSubstream(), devStream.getThreestream());

            if (quality == 1) {
                qualityTv.setText(R.string.global_resolution_hd_unit);
            } else if (quality == 2) {
                qualityTv.setText(R.string.global_resolution_bd_unit);
            } else if (quality == 3) {
                qualityTv.setText(R.string.global_resolution_vga_unit);
            } else if (quality == 4) {
                qualityTv.setText(devStream.getMainstream());
            } else if (quality == 5) {
                qualityTv.setText(devStream.getSubstream());
            } else {
                qualityTv.setText(devStream.getThreestream());
            }

            return false;
        }
    });

    /**
     * msg.what is a lock state. 0 shows the success toast, and 3 switches the screen to lock mode.
     * Every other value shows the failure toast, including states that come back from an open-lock
     * reply.
     */
    Handler lockHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 0:

                    showMessage(VideoActivity.this, getString(R.string.dev_lock_success));

                    break;
                case 3:

                    // State 3 is sent from onCmdResponseToUI when the device type is "lock". It
                    // shows the unlock button and hides the top control bar.
                    lockBtn.setVisibility(View.VISIBLE);
                    findViewById(R.id.top_ctrl_bar).setVisibility(View.GONE);
                    ViewUtil.setStateColors(lockBtn, getResources().getColor(R.color.title_blue), getResources().getColor(R.color.white));

                    break;
                default:
                    showMessage(VideoActivity.this, getString(R.string.dev_lock_fail));
                    break;
            }

            return false;
        }
    });

    /**
     * Same 0, 1 and 2 meaning as lightStatus, for the LED button.
     */
    private int ledStatus;

    Handler ledHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (ledStatus != 2) {
                ledBtn.setVisibility(View.VISIBLE);
                if (ledStatus == 0) {
                    ledBtn.setImageResource(R.mipmap.video_icon_led);
                }
                if (ledStatus == 1) {
                    ledBtn.setImageResource(R.mipmap.video_icon_led_pressed);
                }
            }

            return false;
        }
    });


    /**
     * Both replies come back through onCmdResponseToUI as CMD_GETDEVINFO and
     * CMD_GET_DEV_VIDEOINFO. The device-info reply may then trigger a stream request.
     */
    private void requestDeviceInfo() {
        device.getDevInfo();
        device.getVideoInfo();
    }

    /**
     * Set from the last video-info reply; the seek bars, not this field, supply the values that
     * are sent.
     */
    private int brightness;

    /**
     * Reuses the last DevVideoInfo received from the device, so the other settings in it are sent
     * back unchanged. If no reply has arrived yet, it sends a fresh object that has only
     * brightness and the command set. DevVideoInfo is an inner class, so it needs a CmdData
     * instance to construct.
     */
    private void applyBrightness(int brightness) {
        if (videoInfo == null)
            videoInfo = new CmdData().new DevVideoInfo();
        videoInfo.setBrightness(brightness);
        videoInfo.setCmd(CmdData.CMD_SET_DEV_VIDEOINFO);
        device.setVideoInfo(videoInfo);

    }

    // Qualities 4-6 select a stream by the name the device reported for it
    private void switchQuality(int quality, String qualityStr) {
        this.quality = quality;
        if (qualityStr == null) {
            if (quality == 1) {
                qualityTv.setText(R.string.global_resolution_hd_unit);
            } else if (quality == 2) {
                qualityTv.setText(R.string.global_resolution_bd_unit);
            } else if (quality == 3) {
                qualityTv.setText(R.string.global_resolution_vga_unit);
            }
        } else
            qualityTv.setText(qualityStr);
        // The stream is closed at once and reopened 1000 ms later at the new quality. The spinner
        // shown here is hidden by the first frame in onVideoFrameInfo.
        device.closeVideo();
        loadingView.show();
        PrefUtil.saveQuality(this, device.getLid(), quality);
        // Reopening the stream leaves audio muted, so the button, device.isMute and muted are all
        // reset to match.
        muteBtn.setBackgroundResource(R.mipmap.video_tab_jy_pressed);
        device.isMute = true;
        muted = true;
        loadingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                device.openVideo(quality);
            }
        }, 1000);

    }

    /**
     * Only builds qualityDialog; showQualityMenu shows it when the label is tapped. A null name
     * keeps the button's layout text and maps the choice to quality 1, 2 or 3 instead of 4, 5 or
     * 6.
     */
    private void showQualityDialog(final String hd, final String sd, final String vga) {
        dialogBuilder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_video_quality, null);
        TextView nameTv = view.findViewById(R.id.name_tv);
        TextView hdBtn = view.findViewById(R.id.hd_btn);
        if (hd != null)
            hdBtn.setText(hd);
        TextView sdBtn = view.findViewById(R.id.sd_btn);
        if (sd != null)
            sdBtn.setText(sd);
        TextView vgaBtn = view.findViewById(R.id.vga_btn);
        if (vga != null)
            vgaBtn.setText(vga);
        TextView cancelBtn = view.findViewById(R.id.cancel_btn);
        nameTv.setText(device.getLid());
        hdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tier counts as current whether it was picked by built-in label or by name.
                // With quality 4, tapping HD only dismisses the dialog.
                if (quality != 1 && quality != 4) {
                    switchQuality(hd == null ? 1 : 4, hd);
                }
                qualityDialog.dismiss();
            }
        });
        sdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quality != 2 && quality != 5) {
                    switchQuality(sd == null ? 2 : 5, sd);
                }
                qualityDialog.dismiss();
            }
        });
        vgaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quality != 3 && quality != 6) {
                    switchQuality(vga == null ? 3 : 6, vga);
                }
                qualityDialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qualityDialog.dismiss();
            }
        });
        dialogBuilder.setView(view);
        qualityDialog = dialogBuilder.create();

    }

    /**
     * Set from the last video-info reply; the seek bar supplies the values that are sent.
     */
    private int saturation;

    /**
     * Same reuse of the last received DevVideoInfo as applyBrightness, changing only saturation.
     */
    private void applySaturation(int saturation) {
        if (videoInfo == null)
            videoInfo = new CmdData().new DevVideoInfo();
        videoInfo.setSaturation(saturation);
        videoInfo.setCmd(CmdData.CMD_SET_DEV_VIDEOINFO);
        device.setVideoInfo(videoInfo);

    }

    /**
     * Playback mode shows only the seek bar and sizes it to fileSize. Its listener does nothing,
     * so the user cannot seek. Live mode sets the quality label, adapts to the device type and
     * wires every control. Both modes hand the display view to the device at the end.
     */
    private void initControls() {

        if (playback) {
            playbackSeekBarRl.setVisibility(View.VISIBLE);
            bottomBarLl.setVisibility(View.GONE);
            topBarLl.setVisibility(View.GONE);
            playbackSeekBar.setMax(fileSize);
            playbackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        } else {

            if (quality == 1) {
                qualityTv.setText(R.string.global_resolution_hd_unit);
            } else if (quality == 2) {
                qualityTv.setText(R.string.global_resolution_bd_unit);
            } else if (quality == 3) {
                qualityTv.setText(R.string.global_resolution_vga_unit);
            }

            // getDevtype may be null, so it is checked before equals. "lock" hides the top bar,
            // and "audio" hides the spinner at once and replaces push-to-talk with the
            // always-visible talk indicator.
            if (device.getCmdResponse().getDevtype() != null) {
                if (device.getCmdResponse().getDevtype().equals("lock")) {
                    findViewById(R.id.top_ctrl_bar).setVisibility(View.GONE);
                }
                if (device.getCmdResponse().getDevtype().equals("audio")) {
                    loadingHandler.sendEmptyMessage(0);
                    findViewById(R.id.talk_btn_ll).setVisibility(View.GONE);
                    talkFlgRl.setVisibility(View.VISIBLE);
                }
            }
            micDrawable = micClipImg.getDrawable();

            playbackSeekBarRl.setVisibility(View.GONE);
            bottomBarLl.setVisibility(View.VISIBLE);
            topBarLl.setVisibility(View.VISIBLE);
            qualityTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showQualityMenu();

                }
            });
            captureBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    capturePicture();

                }
            });
            muteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    toggleMute();

                }
            });
            VFlipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    flipVideo(0);

                }
            });
            HFlipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    flipVideo(1);

                }
            });
            recordBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    toggleRecord();

                }
            });
            ledBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status 1 turns into 0, and any other status, including 2 for "not reported",
                    // turns into 1. The icon updates as soon as the command is sent, without
                    // waiting for a reply.
                    if (ledStatus == 1)
                        ledStatus = 0;
                    else
                        ledStatus = 1;
                    device.setLed(ledStatus);

                    ledHandler.sendEmptyMessage(0);

                }
            });
            lightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lightStatus == 1)
                        lightStatus = 0;
                    else
                        lightStatus = 1;
                    device.setLight(lightStatus);

                    lightHandler.sendEmptyMessage(0);

                }
            });
            lockBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The user enters the device's lock password on each unlock.
                    View view = View.inflate(VideoActivity.this, R.layout.dialog_lock_password, null);
                    final EditText passwordEt = view.findViewById(R.id.lock_password_et);
                    new AlertDialog.Builder(VideoActivity.this).setTitle(R.string.dev_lock_password).setView(view)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    device.openLock(passwordEt.getText().toString());
                                }
                            }).setNegativeButton(android.R.string.cancel, null).show();

                }
            });

            // Brightness is sent once, when the user lets go of the thumb, rather than on each
            // progress change during a drag.
            brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    applyBrightness(seekBar.getProgress());

                }
            });
            saturatedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    applySaturation(seekBar.getProgress());

                }
            });
            // The brightness and saturation panels are exclusive, because opening either one
            // closes the other first.
            brightnessBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSaturatedBar();
                    if (brightnessSeekbarRl.getVisibility() == View.GONE) {
                        brightnessSeekbarRl.setVisibility(View.VISIBLE);
                        brightnessBtn.setImageResource(R.mipmap.video_icon_brightness_pressed);
                    } else {
                        brightnessSeekbarRl.setVisibility(View.GONE);
                        brightnessBtn.setImageResource(R.mipmap.video_icon_brightness);
                    }
                }
            });
            saturatedBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    brightnessSeekbarRl.setVisibility(View.GONE);
                    brightnessBtn.setImageResource(R.mipmap.video_icon_brightness);
                    if (saturatedSeekbarRl.getVisibility() == View.GONE) {
                        saturatedSeekbarRl.setVisibility(View.VISIBLE);
                        saturatedBtn.setImageResource(R.mipmap.video_icon_compared_pressed);
                    } else {
                        saturatedSeekbarRl.setVisibility(View.GONE);
                        saturatedBtn.setImageResource(R.mipmap.video_icon_compared);
                    }
                }
            });


            // A null or "audio" device type uses tap-to-toggle on the mic image with no handler
            // for the device. Every other type uses press-and-hold on talkBtn.
            if (device.getCmdResponse().getDevtype() == null || device.getCmdResponse().getDevtype().equals("audio")) {
                micClipImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!talking) {

                            device.startTalk(null);
                            micClipImg.setImageResource(R.mipmap.video_tab_yy_pressed);
                            talking = true;

                        } else {
                            device.stopTalk(null);
                            micClipImg.setImageResource(R.mipmap.video_tab_yy);
                            talking = false;

                        }
                    }
                });
            } else {
                // Returning true consumes ACTION_DOWN, which is needed for this view to receive
                // the matching ACTION_UP.
                talkBtn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            Log.d("test", "cansal button ---> cancel");
                            // Clearing the handler first drops a talk start that is still waiting
                            // if the button is released within 1000 ms. It runs before sending 0
                            // so that the idle message itself is not removed.
                            talkHandler.removeCallbacksAndMessages(null);
                            talkHandler.sendEmptyMessage(0);
                            device.stopTalk(talkHandler);
                        }
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            Log.d("test", "cansal button ---> down");
                            talkHandler.sendEmptyMessage(1);

                            // The pressed UI appears at once, but talking starts only after the
                            // button has been held for 1000 ms.
                            talkHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    device.startTalk(talkHandler);

                                }
                            }, 1000);
                            device.isMute = true;
                        }

                        return true;
                    }
                });
            }
        }
        // Runs in both modes, so taps on the video reach onTouchStart and the device draws into
        // _displayManager.
        _displayManager.setOnDisplayManagerViewListener(this);
        device.setDisplayView(_displayManager);
    }

    /**
     * The vertical-flip button passes 0 and the horizontal-flip button passes 1.
     */
    private void flipVideo(int direction) {
        device.flip(direction);
    }

    private void toggleRecord() {
        if (recording) {
            stopRecord();
            ViewUtil.showToast(this, getString(R.string.hw_device_record_video_finish));
        } else {
            startRecord();
        }
    }

    /**
     * recordTime is not reset here; stopRecord clears it. The on-screen timer starts when the
     * first onVideoRecordInfo arrives.
     */
    private void startRecord() {

        String recordPath = PathUtil.getRecordDir(this).toString();
        String recordName = PathUtil.getRecordFileName(device.getLid());
        device.startRecord(recordPath, recordName);
        recordBtn.setBackgroundResource(R.mipmap.video_tab_video_pressed);
        recording = true;
        recordFlagLl.setVisibility(View.VISIBLE);
        recordTimeTv.setText(DateUtil.secToTime(0));

    }

    /**
     * onPause calls this in live mode whether or not a recording is running, so it also hides the
     * flag and resets the time when nothing was recorded.
     */
    private void stopRecord() {
        device.stopRecord();
        recordBtn.setBackgroundResource(R.mipmap.video_tab_video);
        recording = false;
        recordTime = 0;
        recordTimeHandler.removeMessages(0);
        recordFlagLl.setVisibility(View.GONE);
    }

    /**
     * Last video settings decoded from the device, shared by applyBrightness and applySaturation;
     * each CMD_GET_DEV_VIDEOINFO reply replaces it.
     */
    private CmdData.DevVideoInfo videoInfo;

    private void showQualityMenu() {
        qualityDialog.show();
    }

    /**
     * The activity implements both callback interfaces and hands itself to the two callback
     * singletons. Frame data reaches onVideoFrameInfo and onVideoRecordInfo, and command replies
     * reach onCmdResponseToUI.
     */
    private void registerCallbacks() {

        InterfaceManagerFrameCallback.getInstance().setDeviceStateCallback(this);
        InterfaceManagerSettingsCallback.getInstance().setSettingsCallback(this);
    }

    /**
     * openAudio(1) turns sound on and openAudio(0) turns it off. Each branch also updates the
     * icon, device.isMute and muted together.
     */
    private void toggleMute() {
        if (muted) {
            muteBtn.setBackgroundResource(R.mipmap.video_tab_jy);
            device.openAudio(1);
            device.isMute = false;
            muted = false;
        } else {
            muteBtn.setBackgroundResource(R.mipmap.video_tab_jy_pressed);
            device.openAudio(0);
            device.isMute = true;
            muted = true;
        }
    }

    /**
     * The success toast only appears when capturePreset returns true.
     */
    private void capturePicture() {
        File file = PathUtil.getCaptureDir(this);
        String fileName = PathUtil.getCaptureFileName(device.getLid());
        if (device.capturePreset(this, file.getPath(), fileName, false)) {
            ViewUtil.showToast(this, getString(R.string.hw_device_record_cut_out_screen_succeed));
        }
    }

    /**
     * Called from onPause. The file name is the lid plus ".jpg", so each pause writes the same
     * name for a given device, unlike the per-capture names from getCaptureFileName.
     */
    private void saveSnapshot() {
        File file = PathUtil.getSnapshotDir(this);
        String fileName = device.getLid() + ".jpg";
        device.capturePreset(this, file.getPath(), fileName, true);

    }

    private void hideSaturatedBar() {
        saturatedSeekbarRl.setVisibility(View.GONE);
        saturatedBtn.setImageResource(R.mipmap.video_icon_compared);

    }

    /**
     * Replies are matched by substring on the raw JSON, and each check is independent, so one
     * payload that contains two command names runs both branches.
     */
    @Override
    public void onCmdResponseToUI(String path, String data) {

        if (data.contains(CmdData.CMD_GETDEVINFO)) {
            CmdData.Response response = new Gson().fromJson(data, CmdData.Response.class);

            // Integer.valueOf throws NumberFormatException for a status that is not numeric. A
            // missing status becomes 2, which leaves the button untouched.
            if (response.getLedstatus() != null) {
                ledStatus = Integer.valueOf(response.getLedstatus());
            } else {
                ledStatus = 2;
            }
            ledHandler.sendEmptyMessage(0);

            if (response.getLightstatus() != null) {
                lightStatus = Integer.valueOf(response.getLightstatus());
            } else {
                lightStatus = 2;
            }
            lightHandler.sendEmptyMessage(0);

            // Stream names are only requested when the device reported a type. Their reply then
            // rebuilds the quality dialog through streamHandler.
            if (device.getCmdResponse().getDevtype() != null) {

                if (device.getCmdResponse().getDevtype().equals("lock")) {
                    lockHandler.sendEmptyMessage(3);
                }

                device.getDevStream();
            }

        }
        if (data.contains(CmdData.CMD_GET_DEVSTREAM)) {

            Message message = new Message();
            message.obj = data;
            streamHandler.sendMessage(message);

        }
        if (data.contains(CmdData.CMD_OPEN_LOCK)) {
            CmdData.Lock lock = new Gson().fromJson(data, CmdData.Lock.class);
            lockHandler.sendEmptyMessage(lock.getState());
        }

        // Saturation ranges from 0 to 63 because of the max set here, while brightness keeps the
        // seek bar's layout maximum. A reply with saturation 40 places that thumb at about 63% of
        // the bar.
        if (data.contains(CmdData.CMD_GET_DEV_VIDEOINFO)) {
            videoInfo = new Gson().fromJson(data, CmdData.DevVideoInfo.class);
            if (videoInfo != null) {
                saturation = videoInfo.getSaturation();
                brightness = videoInfo.getBrightness();
                saturatedSeekBar.setMax(63);
                saturatedSeekBar.setProgress(saturation);
                brightnessSeekBar.setProgress(brightness);
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // In live mode the control bars are shown only in portrait. Playback leaves them hidden
        // and keeps the seek bar.
        if (!playback) {
            hideSaturatedBar();
            bottomBarLl.setVisibility(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
            topBarLl.setVisibility(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and flags are set before setContentView, since requestWindowFeature
        // must be called before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video);
        super.onCreate(savedInstanceState);
        ActivityCollector.getInstance().addActivity(this);
        Intent intent = getIntent();
        playbackFile = intent.getStringExtra("sdfile");
        fileSize = intent.getIntExtra("size", 0);
        // Without a "position" extra, the device is matched by the "did" extra. If nothing
        // matches, device stays null and the getLid call below throws NullPointerException.
        int index = intent.getIntExtra("position", -1);
        if (index < 0) {
            String deviceDid = intent.getStringExtra("did");
            for (Device dev : DeviceManger.deviceList) {
                if (dev.getDid().equals(deviceDid)) {
                    device = dev;
                    break;
                }
            }
        } else {
            device = DeviceManger.deviceList.get(index);
        }
        quality = PrefUtil.getQuality(this, device.getLid());
        playback = playbackFile != null;
        initControls();
        registerCallbacks();
        // Builds the quality dialog with built-in labels so it can be shown before the device
        // reports stream names.
        showQualityDialog(null, null, null);
        requestDeviceInfo();
    }

    /**
     * A snapshot is saved in both modes. Live mode closes the stream, stops talk and recording,
     * and re-mutes. Playback stops both clock loops and sends playbackFile with type 5 for the
     * same file.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveSnapshot();
        if (!playback) {
            device.closeVideo();
            device.stopTalk(talkHandler);
            muteBtn.setBackgroundResource(R.mipmap.video_tab_jy_pressed);
            device.isMute = true;
            muted = true;
            stopRecord();

        } else {
            progressHandler.removeMessages(0);
            timeHandler.removeMessages(0);
            device.playbackFile(5, 0, playbackFile);

        }

    }

    /**
     * Live mode reopens the stream at the current quality. Playback restarts the file from offset
     * 0 with playbackType.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!playback)
            device.openVideo(quality);
        else {
            // The spinner marks the next frame as the first, which starts the timers again.
            loadingView.show();
            device.playbackFile(playbackType, 0, playbackFile);
        }
    }

    @Override
    public void onSelectionChanged(DisplayView selectedView, DisplayView lastView) {
    }

    @Override
    public void onSwipeOnDisplay(DisplayView displayView, int swipeDirection) {

    }

    /**
     * Taps only toggle the bars in landscape during live viewing; in portrait
     * onConfigurationChanged has already made them visible.
     */
    @Override
    public void onTouchStart() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!playback) {
                if (bottomBarLl.getVisibility() == View.GONE) {

                    bottomBarLl.setVisibility(View.VISIBLE);
                    topBarLl.setVisibility(View.VISIBLE);

                } else {

                    bottomBarLl.setVisibility(View.GONE);
                    topBarLl.setVisibility(View.GONE);
                    hideSaturatedBar();
                }
            }
        }
    }

    /**
     * The spinner being visible marks the first frame after a start or switch. That frame hides it
     * and, in playback, records the total time and starts both once-a-second loops.
     */
    @Override
    public void onVideoFrameInfo(FrameInfo frameInfo) {
        if (loadingView.isShown()) {
            loadingHandler.sendEmptyMessage(0);
            if (playback) {
                allTime = frameInfo.getAllTime();
                timeHandler.sendEmptyMessage(0);
                progressHandler.sendEmptyMessage(0);
            }
        }
        // Every playback frame adds its size to the progress and sets the play time. For example,
        // 250 frames of 4000 each give 1,000,000, which puts a seek bar sized to 2,000,000 at the
        // halfway point.
        if (playback) {
            playbackProgress += frameInfo.getSize();
            playTime = frameInfo.getTime();
        }
    }

    /**
     * recTime is added up in milliseconds. Three calls of 1000 give 3000, which the handler shows
     * through DateUtil.secToTime(3).
     */
    @Override
    public void onVideoRecordInfo(int recTime) {
        recordTime += recTime;
        recordTimeHandler.sendEmptyMessage(0);
    }
}
