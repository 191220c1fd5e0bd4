/*
 * Keeps a chosen device in mSelectedDevice and, between start and stop, mirrors it into
 * AudioManager: speakerphone on for device 0, bluetooth SCO started for device 3. start saves the
 * mode and speakerphone state that stop restores, so calls must pair, and a second start first
 * stops. The public setters recompute the choice through updateSelectedDevice. That method
 * reroutes and notifies events only while running.
 */
package video.pano.rtc.audio;

import android.content.Context;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Set;

import video.pano.rtc.impl.PLogger;

/**
 * Routes call audio through android.media.AudioManager. Device ids: 0 speakerphone, 1 wired
 * headset, 2 earpiece, 3 bluetooth (SCO). The selected device is the one the app picked (while
 * selection is enabled), else a plugged wired headset, else the default device. The selection is
 * kept at all times; the AudioManager is changed only between start and stop.
 */
public class AudioDeviceManager {
    private static final String TAG = "AudioDeviceManager";
    private static final int SPEAKER_PHONE = 0;
    private static final int WIRED_HEADSET = 1;
    private static final int EARPIECE = 2;
    private static final int BLUETOOTH = 3;

    /** Both methods have empty defaults, so an implementer overrides the one it needs. */
    public interface AudioManagerEvents {
        default void onAudioSelectedDeviceChanged(int device) {
        }

        default void onAudioDeviceChanged(int selectedAudioDevice, Set<Integer> availableAudioDevices) {
        }
    }

    private final AudioManager mAudioManager;
    /**
     * start must receive non-null events, because updateSelectedDevice calls them while running.
     */
    private AudioManagerEvents mEvents;
    private boolean mRunning;
    /**
     * True only while SCO was started here, so applyRoute and stop undo only what this class
     * began.
     */
    private boolean mBluetoothStarted;
    private int mSavedMode;
    private boolean mSavedSpeakerphoneOn;
    private int mDefaultDevice = SPEAKER_PHONE;
    /**
     * -1 means the app has made no pick.
     */
    private int mUserSelectedDevice = -1;
    private boolean mSelectionEnabled = true;
    private int mSelectedDevice;

    private AudioDeviceManager(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Before start the choice is made against the default of speakerphone, and nothing is
        // routed yet.
        mSelectedDevice = chooseDevice();
    }

    public static AudioDeviceManager create(Context context) {
        return new AudioDeviceManager(context);
    }

    /**
     * Saves the audio mode and speakerphone state, then routes to the selected device.
     *
     * @param defaultDevice     the device used when no other one is picked or plugged
     * @param audioMode         an AudioManager mode, or -1 to leave the mode unchanged
     * @param flag              not read here; the engine always passes false
     */
    public void start(int defaultDevice, int audioMode, boolean flag, AudioManagerEvents events) {
        if (mRunning) {
            // Restarting restores the earlier saved state first, so the mode saved below is the
            // one from before any session.
            stop();
        }
        PLogger.i(TAG, "start, defaultDevice=" + defaultDevice + ", audioMode=" + audioMode);
        // Read before mRunning and setAudioMode change anything, so this holds the pre-session
        // state.
        mSavedMode = mAudioManager.getMode();
        mSavedSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
        mEvents = events;
        // Must be set before setAudioMode, which acts only while running.
        mRunning = true;
        setAudioMode(audioMode);
        mDefaultDevice = defaultDevice;
        // Chosen and applied directly, skipping the change check and events of
        // updateSelectedDevice, so events are never told the starting device.
        mSelectedDevice = chooseDevice();
        applyRoute();
    }

    /**
     * Leaves bluetooth SCO and restores the saved mode and speakerphone state. Does nothing when
     * not started.
     */
    public void stop() {
        if (!mRunning) {
            return;
        }
        PLogger.i(TAG, "stop");
        mRunning = false;
        // SCO is switched off only if applyRoute started it.
        if (mBluetoothStarted) {
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
            mBluetoothStarted = false;
        }
        // Writes back exactly the speakerphone state and mode read in start.
        mAudioManager.setSpeakerphoneOn(mSavedSpeakerphoneOn);
        mAudioManager.setMode(mSavedMode);
        mEvents = null;
    }

    public void setDefaultAudioDevice(int device) {
        // Stored even when stopped; while an app pick or a wired headset wins, it does not change
        // the choice.
        mDefaultDevice = device;
        updateSelectedDevice();
    }

    public int getSelectedAudioDevice() {
        return mSelectedDevice;
    }

    /**
     * Picks the device to use while selection is enabled; -1 drops the pick.
     */
    public void selectAudioDevice(int device) {
        // While selection is disabled the pick is dropped, not queued for later.
        if (!mSelectionEnabled) {
            PLogger.w(TAG, "selectAudioDevice " + device + " ignored, selection is disabled");
            return;
        }
        mUserSelectedDevice = device;
        updateSelectedDevice();
    }

    /**
     * Disabling drops the app's pick, so the headset or the default device is used again.
     */
    public void enableAudioDeviceSelection(boolean enable) {
        // Enabling does not bring back a pick dropped earlier.
        mSelectionEnabled = enable;
        if (!enable) {
            mUserSelectedDevice = -1;
            updateSelectedDevice();
        }
    }

    /**
     * Sets the AudioManager mode while started; -1 leaves it unchanged.
     */
    public void setAudioMode(int mode) {
        if (mRunning && mode != -1) {
            mAudioManager.setMode(mode);
        }
    }

    private int chooseDevice() {
        // Priority is the app's pick, then a wired headset, then the default; a speakerphone
        // default with a headset plugged gives 1.
        if (mUserSelectedDevice != -1) {
            return mUserSelectedDevice;
        }
        return mAudioManager.isWiredHeadsetOn() ? WIRED_HEADSET : mDefaultDevice;
    }

    private void updateSelectedDevice() {
        int device = chooseDevice();
        // With no change there is no routing and no events. A headset plugged later is picked up
        // only when a public setter or start recomputes.
        if (device == mSelectedDevice) {
            return;
        }
        mSelectedDevice = device;
        PLogger.i(TAG, "selected audio device " + device);
        // While stopped the choice is only kept, for start to route.
        if (!mRunning) {
            return;
        }
        applyRoute();
        // Both events fire after routing; the second carries the devices AudioManager reports at
        // that moment.
        mEvents.onAudioSelectedDeviceChanged(device);
        mEvents.onAudioDeviceChanged(device, availableDevices());
    }

    private void applyRoute() {
        boolean bluetooth = mSelectedDevice == BLUETOOTH;
        // SCO is toggled only on a change, so routing to the same device again does not restart
        // it.
        if (bluetooth != mBluetoothStarted) {
            if (bluetooth) {
                mAudioManager.startBluetoothSco();
            } else {
                mAudioManager.stopBluetoothSco();
            }
            mAudioManager.setBluetoothScoOn(bluetooth);
            mBluetoothStarted = bluetooth;
        }
        // Speakerphone is turned off for devices 1, 2 and 3.
        mAudioManager.setSpeakerphoneOn(mSelectedDevice == SPEAKER_PHONE);
    }

    private Set<Integer> availableDevices() {
        // Speakerphone and earpiece are always listed; headset and bluetooth are listed only while
        // AudioManager reports them on, so bluetooth appears only once SCO is on.
        Set<Integer> devices = new HashSet<>();
        devices.add(SPEAKER_PHONE);
        devices.add(EARPIECE);
        if (mAudioManager.isWiredHeadsetOn()) {
            devices.add(WIRED_HEADSET);
        }
        if (mAudioManager.isBluetoothScoOn()) {
            devices.add(BLUETOOTH);
        }
        return devices;
    }
}
