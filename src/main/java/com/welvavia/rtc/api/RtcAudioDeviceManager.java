package com.welvavia.rtc.api;

/*+
 * Audio device manager interfaces
 */
public interface RtcAudioDeviceManager {
    // Speaker Status
    Constants.QResult setLoudspeakerStatus(boolean on);
    /**
     * Getters in this interface return the value directly, while setters and start/stop calls
     * report their outcome as a QResult.
     */
    boolean isLoudspeakerOn();

    // Microphone mute/unmute
    Constants.QResult setMicrophoneMuteStatus(boolean mute);

    // Microphone device volume
    Constants.QResult setRecordDeviceVolume(int volume);
    int getRecordDeviceVolume();

    // Playout device volume
    Constants.QResult setPlayoutDeviceVolume(int volume);
    int getPlayoutDeviceVolume();

    // Level meters of recording/playout devices
    int getRecordingLevel();
    int getPlayoutLevel();

    Constants.QResult setPlayoutDevice(final Constants.AudioDevice device);
    Constants.QResult enablePlayoutDeviceSelection(boolean enable);

    // Start/Stop Audio record
    Constants.QResult startAudioRecording();

    Constants.QResult stopAudioRecording();

    // Start/Stop Audio play
    Constants.QResult startAudioPlayback();

    Constants.QResult stopAudioPlayback();

    // Playout data mute/unmute
    Constants.QResult setPlayoutDataMuteStatus(boolean mute);
}
