/*
 * Bridges the audio device API to two back ends. Speaker, earpiece and routing choices go to a
 * Java AudioDeviceManager built from the application context. Mute, volume, level, device test and
 * record or playback control go to native methods keyed by the handle given at construction.
 * Native calls return an int that QResult.valueOf converts, while the routing methods return OK
 * whatever the device manager does. start and stop drive the device manager, and
 * releaseDeviceManager makes the same stop call.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcAudioDeviceManager;

import video.pano.rtc.audio.AudioDeviceManager;
import video.pano.rtc.impl.GlobalRef;

public class RtcAudioDeviceMgrImpl implements RtcAudioDeviceManager {
    /**
     * Opaque handle passed as the first argument of every native call; it is final and this class
     * never frees it.
     */
    private final long mNativeHandle;
    private final AudioDeviceManager mDeviceMgr;

    RtcAudioDeviceMgrImpl(long nativeHandle) {
        mNativeHandle = nativeHandle;
        // Built from the process-wide application context held in GlobalRef, not from a context
        // the caller supplies.
        mDeviceMgr = AudioDeviceManager.create(GlobalRef.applicationContext);
    }

    void start(int defaultDevice, int audioMode) {
        // The third argument is false and the events listener has an empty body, so device-change
        // notifications from the manager are dropped here.
        mDeviceMgr.start(defaultDevice, audioMode, false, new AudioDeviceManager.AudioManagerEvents() {
            @Override
            public void onAudioSelectedDeviceChanged(int device) {
            }
        });
    }

    void stop() {
        mDeviceMgr.stop();
    }

    /**
     * Does only what stop does: it makes no native call and leaves the handle untouched.
     */
    void releaseDeviceManager() {
        mDeviceMgr.stop();
    }

    // Device ids: 0 = speakerphone, 1 = wired headset, 2 = earpiece, 3 = bluetooth
    @Override
    public Constants.QResult setLoudspeakerStatus(boolean on) {
        // Turning the loudspeaker off makes the earpiece the default, not a headset; the result is
        // OK either way.
        mDeviceMgr.setDefaultAudioDevice(on ? 0 : 2);
        return Constants.QResult.OK;
    }

    @Override
    public boolean isLoudspeakerOn() {
        // Reads the currently selected device rather than the default set by setLoudspeakerStatus,
        // and is true only for id 0.
        return mDeviceMgr.getSelectedAudioDevice() == 0;
    }

    @Override
    public Constants.QResult setMicrophoneMuteStatus(boolean mute) {
        // Calls the private native overload, told apart by its extra handle argument, and converts
        // its int code with QResult.valueOf.
        return Constants.QResult.valueOf(setMicrophoneMuteStatus(mNativeHandle, mute));
    }

    @Override
    public Constants.QResult setRecordDeviceVolume(int volume) {
        return Constants.QResult.valueOf(setRecordDeviceVolume(mNativeHandle, volume));
    }

    @Override
    public int getRecordDeviceVolume() {
        return getRecordDeviceVolume(mNativeHandle);
    }

    @Override
    public Constants.QResult setPlayoutDeviceVolume(int volume) {
        return Constants.QResult.valueOf(setPlayoutDeviceVolume(mNativeHandle, volume));
    }

    @Override
    public int getPlayoutDeviceVolume() {
        return getPlayoutDeviceVolume(mNativeHandle);
    }

    /**
     * Device ids go to native code exactly as given, with no null or empty check here.
     */
    public Constants.QResult startAudioDeviceTest(String recordDeviceId, String playoutDeviceId) {
        return Constants.QResult.valueOf(startAudioDeviceTest(mNativeHandle, recordDeviceId, playoutDeviceId));
    }

    public Constants.QResult stopAudioDeviceTest() {
        return Constants.QResult.valueOf(stopAudioDeviceTest(mNativeHandle));
    }

    @Override
    public int getRecordingLevel() {
        return getRecordingLevel(mNativeHandle);
    }

    @Override
    public int getPlayoutLevel() {
        return getPlayoutLevel(mNativeHandle);
    }

    @Override
    public Constants.QResult setPlayoutDevice(Constants.AudioDevice dev) {
        // Starts at -1, so an enum value with no case below reaches selectAudioDevice as -1; a
        // null dev throws NullPointerException at the switch.
        int device = -1;
        switch (dev) {
            case Speakerphone: {
                device = 0;
                break;
            }
            case Earpiece: {
                device = 2;
                break;
            }
            case WiredHeadset: {
                device = 1;
                break;
            }
            case Bluetooth: {
                device = 3;
                break;
            }
        }
        // Unlike setLoudspeakerStatus, this selects a device rather than setting the default; for
        // example, WiredHeadset selects 1.
        mDeviceMgr.selectAudioDevice(device);
        return Constants.QResult.OK;
    }

    @Override
    public Constants.QResult enablePlayoutDeviceSelection(boolean enable) {
        mDeviceMgr.enableAudioDeviceSelection(enable);
        return Constants.QResult.OK;
    }

    @Override
    public Constants.QResult startAudioRecording() {
        return Constants.QResult.valueOf(startAudioRecording(mNativeHandle));
    }

    @Override
    public Constants.QResult stopAudioRecording() {
        return Constants.QResult.valueOf(stopAudioRecording(mNativeHandle));
    }

    @Override
    public Constants.QResult startAudioPlayback() {
        return Constants.QResult.valueOf(startAudioPlayback(mNativeHandle));
    }

    @Override
    public Constants.QResult stopAudioPlayback() {
        return Constants.QResult.valueOf(stopAudioPlayback(mNativeHandle));
    }

    @Override
    public Constants.QResult setPlayoutDataMuteStatus(boolean mute) {
        return Constants.QResult.valueOf(setPlayoutDataMuteStatus(mNativeHandle, mute));
    }

    /**
     * Goes to the Java device manager, not native code, and returns nothing, so callers get no
     * result code.
     */
    public void setAudioMode(int mode) {
        mDeviceMgr.setAudioMode(mode);
    }

    /**
     * Each native method takes the handle first; the getters return the value itself, and the rest
     * return an int status code.
     */
    private native int setMicrophoneMuteStatus(long nativeHandle, boolean mute);

    private native int setRecordDeviceVolume(long nativeHandle, int volume);

    private native int getRecordDeviceVolume(long nativeHandle);

    private native int setPlayoutDeviceVolume(long nativeHandle, int volume);

    private native int getPlayoutDeviceVolume(long nativeHandle);

    private native int startAudioDeviceTest(long nativeHandle, String recordDeviceId, String playoutDeviceId);

    private native int stopAudioDeviceTest(long nativeHandle);

    private native int getRecordingLevel(long nativeHandle);

    private native int getPlayoutLevel(long nativeHandle);

    private native int startAudioRecording(long nativeHandle);

    private native int stopAudioRecording(long nativeHandle);

    private native int startAudioPlayback(long nativeHandle);

    private native int stopAudioPlayback(long nativeHandle);

    private native int setPlayoutDataMuteStatus(long nativeHandle, boolean mute);
}
