/*
 * Wraps a native real-time communication engine behind the RtcEngine API. The constructor builds
 * an Android config, creates the native engine handle, and creates the helper managers that share
 * that handle. Most public calls forward to a native method with mNativeHandle and turn its int
 * code into a QResult. Native, network and screen-permission events come back through the
 * interfaces this class implements, update local state such as the joined flag, Wi-Fi lock and
 * stream bookkeeping, and are relayed to the app's RtcEngineCallback as enums. The expected order
 * is constructor, initialize, then joinChannel; doDestroy ends the lifetime by zeroing the handle
 * and dropping the managers.
 */
package com.welvavia.rtc.impl;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.view.ViewParent;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.Constants.AudioAutoGainControlOption;
import com.welvavia.rtc.api.Constants.AudioEqualizationMode;
import com.welvavia.rtc.api.Constants.AudioMixingState;
import com.welvavia.rtc.api.Constants.AudioNoiseSuppressionLevelOption;
import com.welvavia.rtc.api.Constants.AudioPreProcessModeOption;
import com.welvavia.rtc.api.Constants.AudioReverbMode;
import com.welvavia.rtc.api.Constants.AudioSoftwareAecLevelOption;
import com.welvavia.rtc.api.Constants.AudioVoiceChangerOption;
import com.welvavia.rtc.api.Constants.DeviceRating;
import com.welvavia.rtc.api.Constants.MediaSubscribeResult;
import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.Constants.VideoFrameRateType;
import com.welvavia.rtc.api.IVideoRender;
import com.welvavia.rtc.api.IVideoRender.ScalingRatio;
import com.welvavia.rtc.api.PanoAnnotationManager;
import com.welvavia.rtc.api.RemoteControlView;
import com.welvavia.rtc.api.RtcAudioDeviceManager;
import com.welvavia.rtc.api.RtcAudioExProcessor;
import com.welvavia.rtc.api.RtcAudioIndication;
import com.welvavia.rtc.api.RtcAudioMixingMgr;
import com.welvavia.rtc.api.RtcChannelConfig;
import com.welvavia.rtc.api.RtcEngine;
import com.welvavia.rtc.api.RtcEngineCallback;
import com.welvavia.rtc.api.RtcEngineConfig;
import com.welvavia.rtc.api.RtcExternalAudioPlayer;
import com.welvavia.rtc.api.RtcExternalAudioRecorder;
import com.welvavia.rtc.api.RtcMediaStatsObserver;
import com.welvavia.rtc.api.RtcMessageService;
import com.welvavia.rtc.api.RtcNetworkManager;
import com.welvavia.rtc.api.RtcRemoteController;
import com.welvavia.rtc.api.RtcSnapshotVideoOption;
import com.welvavia.rtc.api.RtcVideoConfig;
import com.welvavia.rtc.api.RtcVideoDeviceManager;
import com.welvavia.rtc.api.RtcVideoStreamManager;
import com.welvavia.rtc.api.RtcVideoTextureFilter;
import com.welvavia.rtc.api.RtcVideoTextureFilterConfig;
import com.welvavia.rtc.api.RtcView;
import com.welvavia.rtc.api.RtcWhiteboard;
import com.welvavia.rtc.api.model.BuiltinTransformParams;
import com.welvavia.rtc.api.model.FaceBeautifyParams;
import com.welvavia.rtc.api.model.QuadTransformParams;
import com.welvavia.rtc.api.model.RtcAudioLevel;
import com.welvavia.rtc.api.model.RtcAudioProfile;
import com.welvavia.rtc.api.model.VideoBrightnessParams;
import com.welvavia.rtc.impl.RtcEngineConfigImpl.RTCAudioAecType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import video.pano.DefaultVideoDecoderFactory;
import video.pano.DefaultVideoEncoderFactory;
import video.pano.EglBase;
import video.pano.VideoSink;
import video.pano.rtc.audio.AudioDeviceManager;
import video.pano.rtc.base.thread.ThreadUtils;
import video.pano.rtc.base.util.DeviceUuid;
import video.pano.rtc.base.util.NetworkChangeObserver;
import video.pano.rtc.base.util.NetworkChangeReceiver;
import video.pano.rtc.base.util.NetworkUtils;
import video.pano.rtc.base.util.SystemPermissionUtils;
import video.pano.rtc.impl.EglSharedContextHelper;
import video.pano.rtc.impl.GestureHandler;
import video.pano.rtc.impl.GlobalRef;
import video.pano.rtc.impl.PLogger;
import video.pano.rtc.impl.RtcAndroidConfig;
import video.pano.rtc.impl.screen.PanoScreenCaptureAssistantActivity;
import video.pano.rtc.impl.screen.ScreenPermissionCallback;
import video.pano.rtc.video.VideoHwHelper;

/**
 * Implements the callback interfaces itself so every event source reports to one object. It is
 * handed as the callback to initRtcEngine, as the indication sink to the native
 * setAudioIndication, as the observer to NetworkChangeReceiver, and as the static permission
 * callback of the screen capture activity.
 */
public class RtcEngineImpl extends RtcEngine implements RtcEngineCallbackImpl, AudioDeviceManager.AudioManagerEvents, NetworkChangeObserver,
		RtcAudioIndication, ScreenPermissionCallback {
	/**
	 * Tag shared by every PLogger and Log call in this class.
	 */
	private static final String TAG = "[pano]";
	/**
	 * Registered with the native engine once in doInitialize. setMediaStatsObserver(observer) only
	 * swaps the app observer held inside it, so the native registration never changes;
	 * doInitialize sets it, doDestroy clears it and stops the handler.
	 */
	private final RtcMediaStatsHandler mStatsHandler = new RtcMediaStatsHandler();
	/**
	 * Reused for every join; joinChannel overwrites each field from the caller's RtcChannelConfig
	 * before the native join reads it.
	 */
	private final RtcChannelConfigImpl mChannelConfig = new RtcChannelConfigImpl();

	private RtcEngineCallback mCallback;
	/**
	 * Zero before createRtcEngine and again after doDestroy. It is the first argument of every
	 * instance native call, and each manager receives it at construction, so managers keep their
	 * own copy of the value.
	 */
	private long mNativeHandle;
	/**
	 * Set only from the native result in onChannelJoinConfirm, and cleared by leaveChannel and
	 * onChannelLeaveIndication; joinChannel returns InvalidState while it is true.
	 */
	private boolean mChannelJoined = false;
	/**
	 * Directory handed to each whiteboard for file caching; null when the folder could not be
	 * created.
	 */
	private String mCachePath = "";

	private RtcWhiteboardImpl mWhiteboard;
	/**
	 * Whiteboards keyed by id: "default" is added at init when whiteboards are supported, and
	 * switchWhiteboard adds others on first use. leaveChannel closes and doDestroy destroys every
	 * entry.
	 */
	private Map<String, RtcWhiteboardImpl> mWhiteboardMap;
	private PanoAnnotationMgrImpl mAnnotationMgr;
	private RtcAudioMixingMgrImpl mAudioMixingMgr;
	private RtcNetworkMgrImpl mNetworkMgr;
	private ExternalAudioRecorderImpl mExAudioRecorder;
	private ExternalAudioPlayerImpl mExAudioPlayer;
	private RtcAudioDeviceMgrImpl mAudioDeviceMgr;
	private RtcVideoStreamMgrImpl mVideoStreamMgr;
	private RtcVideoDeviceMgrImpl mVideoDeviceMgr;
	private RtcMessageServiceImpl mRtcMessageService;
	private RtcRemoteControllerImpl mRtcRemoteControllerImpl;
	private RtcVideoFilterMgrImpl mRtcVideoFilterMgrImpl;
	/**
	 * The app's listener; the native side is registered with this object instead, and
	 * onUserAudioLevel and onEchoDelayChanged forward to it.
	 */
	private RtcAudioIndication mAudioIndicator;
	/**
	 * Snapshot taken at each successful join; while true, audio-mode changes from engine settings
	 * are not pushed to the device manager.
	 */
	private boolean mExAudioPlayerEnableStatus = false;

	// Settings
	private Constants.AudioAecType mUserAudioAecType = Constants.AudioAecType.Default;
	/**
	 * These four user settings are compared in initialize against new config values; any
	 * difference triggers a rebuilt RtcAndroidConfig.
	 */
	private int mAudioScenario = 0;
	private Constants.VideoHwAccelerationType mUserVideoHwAcceleration = Constants.VideoHwAccelerationType.None;
	/**
	 * Android audio mode used when the audio device manager starts; read from preferences and
	 * replaced by onUpdateEngineSettings.
	 */
	private int mAudioMode = AudioManager.MODE_IN_COMMUNICATION;
	/**
	 * Only the exact string "false" disables hardware encoding in getVideoHwAccelerationType; any
	 * other value, including "", leaves the user's choice in place. mVideoHwDecoder follows the
	 * same rule for decoding.
	 */
	private String mVideoHwEncoder;
	private String mVideoHwDecoder;
	/**
	 * When true, an EGL shared context goes to the codec factories and the video filter manager;
	 * when false they get null.
	 */
	private boolean mVideoEnableTexture;

	private NetworkChangeReceiver mNetworkChangeReceiver;
	private long mLocalUserId = 0;
	/**
	 * Owner of the remote screen render, recorded by setRemoteScreenRender.
	 */
	private long mRemoteScreenUserId = 0;
	/**
	 * One proxy shared by all remote screen subscriptions: created lazily by setRemoteScreenRender
	 * and dropped by unsubscribeScreen. subscribeScreen returns InvalidState while it is null.
	 */
	private ProxyVideoRender mRemoteScreenRender;
	/**
	 * Facing of the local camera; updated after a successful startVideo and resynced from native
	 * position and toggled in switchCamera.
	 */
	private boolean mLocalFrontCamera = true;
	private String mSdkVersion = "";
	/**
	 * Created unheld in the constructor, acquired when a join is confirmed, and released on leave,
	 * on leave indication and in doDestroy.
	 */
	private final WifiManager.WifiLock mWifiLock;
	/**
	 * Static so the library load result is shared by all engine instances; initNativeLibs sets it.
	 */
	private static boolean sNativeInited = false;

	/**
	 * Order matters: the logger starts first so later steps can log, and GlobalRef.init must
	 * precede loadEngineSettings and getRtcAndroidConfig, which both read
	 * GlobalRef.applicationContext. The user settings must be assigned before doInitialize, since
	 * getRtcAndroidConfig builds the native config from them. Any exception propagates to the
	 * caller.
	 */
	public RtcEngineImpl(RtcEngineConfig config) throws Exception {
		Context appContext = config.context.getApplicationContext();
		mNativeHandle = 0;

		PLogger.initLogger(appContext);
		mSdkVersion = nativeGetSdkVersion();
		SystemPermissionUtils.checkSelfPermission(appContext);
		GlobalRef.init(appContext);
		loadEngineSettings();

		mUserAudioAecType = config.audioAecType;
		mAudioScenario = config.audioScenario;
		// videoCodecHwAcceleration overrides videoHwAcceleration with Both; initialize applies the
		// same rule, so equal configs compare as unchanged there.
		if (config.videoCodecHwAcceleration) {
			mUserVideoHwAcceleration = Constants.VideoHwAccelerationType.Both;
		} else {
			mUserVideoHwAcceleration = config.videoHwAcceleration;
		}
		mVideoEnableTexture = config.videoEnableTexture;
		// Must run before doInitialize, because setupWhiteboard reads mCachePath when the default
		// whiteboard is created.
		setupDefaultCachePath(appContext);

		RtcAndroidConfig cfg = getRtcAndroidConfig();
		doInitialize(appContext, cfg);

		// The lock is only created here; acquiring it waits for a confirmed join.
		WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "PanoRtcWifiLock");
		setAndroidInfo(Build.VERSION.RELEASE, Build.MODEL, Build.MANUFACTURER, Build.BOARD);
	}

	/**
	 * Creates the native handle first, then every helper that needs it. The filter manager is
	 * built before the stream manager because the stream manager takes it as an argument. The
	 * whiteboard, annotation manager and course page factory exist only when the native side
	 * reports whiteboard support; otherwise mWhiteboard and mAnnotationMgr stay null and their
	 * getters return null.
	 */
	private void doInitialize(Context ctx, RtcAndroidConfig cfg) {
		mNativeHandle = createRtcEngine(ctx, cfg);
		setMediaStatsObserver(mNativeHandle, mStatsHandler);
		// Created even without whiteboard support, so the loops in leaveChannel and doDestroy run
		// over an empty map.
		mWhiteboardMap = new HashMap<>();
		if (nativeWhiteboardSupported()) {
			mWhiteboard = new RtcWhiteboardImpl(mNativeHandle, "default");
			setupWhiteboard(mWhiteboard);
			mWhiteboardMap.put("default", mWhiteboard);
			mAnnotationMgr = new PanoAnnotationMgrImpl(mNativeHandle);
			setPanoCoursePageFactory(mNativeHandle, new PanoCoursePageFactory(mNativeHandle, this));
		}
		mAudioMixingMgr = new RtcAudioMixingMgrImpl(mNativeHandle);
		mNetworkMgr = new RtcNetworkMgrImpl(mNativeHandle);
		mExAudioRecorder = new ExternalAudioRecorderImpl(mNativeHandle);
		mExAudioPlayer = new ExternalAudioPlayerImpl(mNativeHandle);
		mAudioDeviceMgr = new RtcAudioDeviceMgrImpl(mNativeHandle);
		mRtcVideoFilterMgrImpl = new RtcVideoFilterMgrImpl(cfg.getEglSharedContext());
		mVideoStreamMgr = new RtcVideoStreamMgrImpl(mNativeHandle, mRtcVideoFilterMgrImpl);
		mVideoDeviceMgr = new RtcVideoDeviceMgrImpl(mNativeHandle);
		mRtcMessageService = new RtcMessageServiceImpl(mNativeHandle);
		mRtcRemoteControllerImpl = new RtcRemoteControllerImpl(mNativeHandle);
		setupNetworkChangeReceiver(ctx);
	}

	/**
	 * Reads the "panortc-settings" preferences, with MODE_IN_COMMUNICATION and "" as defaults when a
	 * key is absent.
	 */
	private void loadEngineSettings() {
		// Relies on GlobalRef.init having run, as the constructor does just before calling this.
		SharedPreferences sp = GlobalRef.applicationContext.getSharedPreferences("panortc-settings", Context.MODE_PRIVATE);
		mAudioMode = sp.getInt("AudioMode", AudioManager.MODE_IN_COMMUNICATION);
		mVideoHwEncoder = sp.getString("VideoHwEncoder", "");
		mVideoHwDecoder = sp.getString("VideoHwDecoder", "");
	}

	/**
	 * Tears down in dependency order. The stats observer is unhooked and the whiteboards destroyed
	 * while the native handle is still valid, then the engine is destroyed and the handle zeroed.
	 * After that, the Android-side renders and device managers are released. Once this returns,
	 * the getters for the nulled managers return null, and methods that dereference those managers
	 * cannot be used.
	 */
	public void doDestroy() {
		// unhook MediaStats observer
		setMediaStatsObserver(mNativeHandle, null);

		// destroy whiteboards
		for (RtcWhiteboardImpl whiteboard : mWhiteboardMap.values()) {
			whiteboard.destroy();
		}
		mWhiteboardMap.clear();

		// Runs only after every whiteboard has been destroyed against the still-live handle.
		destroyRtcEngine(mNativeHandle);
		mNativeHandle = 0;

		// unset Android objects
		mVideoStreamMgr.removeAllLocalProxyRenders();
		mVideoStreamMgr.removeAllRemoteProxyRenders();
		mAudioDeviceMgr.releaseDeviceManager();
		mVideoDeviceMgr.releaseDeviceManager();

		// destroy helpers and engine objects
		mWhiteboard = null;
		mAudioMixingMgr = null;
		mNetworkMgr = null;
		mExAudioRecorder = null;
		mExAudioPlayer = null;
		mAudioDeviceMgr = null;
		mVideoStreamMgr = null;

		if (mRtcVideoFilterMgrImpl != null) {
			mRtcVideoFilterMgrImpl.release();
			mRtcVideoFilterMgrImpl = null;
		}

		mVideoDeviceMgr = null;
		mRtcMessageService = null;

		// Undoes the registration made in setupNetworkChangeReceiver on the application context.
		if (mNetworkChangeReceiver != null) {
			GlobalRef.applicationContext.unregisterReceiver(mNetworkChangeReceiver);
		}

		// Released here too, in case no leave path ran before destruction.
		releaseWifiLock();
		mStatsHandler.stop();
	}

	/**
	 * Connectivity broadcasts reach NetworkChangeReceiver, which reports to onNetworkChanged,
	 * which forwards the new type to the native engine. The priority of 100 orders this receiver
	 * among others for ordered broadcasts.
	 */
	private void setupNetworkChangeReceiver(Context context) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.setPriority(100);
		mNetworkChangeReceiver = new NetworkChangeReceiver(context);
		mNetworkChangeReceiver.setNetworkChangeObserver(this);
		context.registerReceiver(mNetworkChangeReceiver, intentFilter);
	}

	/**
	 * Uses the external cache dir, or the internal cache dir when external storage is missing or
	 * WRITE_EXTERNAL_STORAGE is not granted. A failed mkdir sets mCachePath to null, and
	 * whiteboards then get no cache path.
	 */
	private void setupDefaultCachePath(Context context) {
		File extPath = context.getExternalCacheDir();
		if ((extPath == null) || (PackageManager.PERMISSION_DENIED == context.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName()))) {
			extPath = context.getCacheDir();
		}

		// The folder name "/mango/" is appended to the chosen cache dir. An already existing
		// folder keeps success true, and mkdir creates only this last path level.
		mCachePath = extPath.getAbsolutePath();
		if (mCachePath != null) {
			mCachePath += "/mango/";
			File folder = new File(mCachePath);
			boolean success = true;
			if (!folder.exists()) {
				success = folder.mkdir();
			}

			if (!success) {
				PLogger.nw(TAG, "RtcEngine.setupDefaultCachePath mkdir failed");
				mCachePath = null;
			}
		} else {
			PLogger.nw(TAG, "RtcEngine.setupDefaultCachePath get path failed");
		}
	}

	/**
	 * Applied to every whiteboard this class creates: the default one at init and each new one in
	 * switchWhiteboard.
	 */
	private void setupWhiteboard(RtcWhiteboardImpl whiteboard) {
		if (mCachePath != null) {
			PLogger.i(TAG, "cache path " + mCachePath);
			whiteboard.setFileCachePath(mCachePath);
		} else {
			PLogger.nw(TAG, "RtcEngine.setupWhiteboard cache path is null");
		}
	}

	@Override
	public QResult setParameters(String params) {
		// The parameter string is passed to the native engine unchanged.
		return QResult.valueOf(setParameters(mNativeHandle, params));
	}

	@Override
	public QResult setLocalVideoRender(IVideoRender render) {
		// Stream 0 is the camera stream. startVideo and startPreview fetch the proxy for stream 0
		// and return InvalidState when none exists, so this must be called first.
		return mVideoStreamMgr.setLocalVideoRender(0, render);
	}

	@Override
	public QResult setRemoteVideoRender(long userId, IVideoRender render) {
		// Registers the render for stream 0 of the user; subscribeVideo later fetches this proxy
		// and hands it to the native subscription.
		return mVideoStreamMgr.setRemoteVideoRender(userId, 0, render);
	}

	@Override
	public QResult setRemoteScreenRender(long userId, IVideoRender render) {
		// Reuses one proxy for all remote screens. When the proxy already exists, the old target's
		// touch listener is removed so the gesture handler installed by subscribeScreen stops
		// driving that view. SCALE_ASPECT_ADJUST is set on both the new target and the proxy. A
		// null render clears the target but keeps the proxy. The method always returns OK.
		PLogger.i(TAG, "RtcEngine.setRemoteScreenRender, userId=" + userId + ", render=" + render);
		if (mRemoteScreenRender == null) {
			mRemoteScreenRender = mVideoStreamMgr.createProxyRender();
		} else {
			VideoSink sink = mRemoteScreenRender.getTarget();
			if (sink instanceof RtcView) {
				((RtcView) sink).setRtcTouchListener(null);
			}
		}

		if (render != null) {
			render.setScalingType(IVideoRender.ScalingType.SCALE_ASPECT_ADJUST);
		}
		mRemoteScreenRender.setTarget(render);
		mRemoteScreenRender.setScalingType(IVideoRender.ScalingType.SCALE_ASPECT_ADJUST);
		mRemoteScreenUserId = userId;
		return QResult.OK;
	}

	/**
	 * Re-applies the Android config only when one of the four constructor-time settings changed.
	 * For example, videoCodecHwAcceleration true with videoHwAcceleration None becomes Both; if
	 * the constructor also resolved to Both, no update is sent. The native engine config then
	 * carries the effective hardware acceleration from getVideoHwAccelerationType (after the
	 * settings veto and device checks), not the raw user value. mCallback is stored before
	 * initRtcEngine, so callbacks arriving once native init runs find it set.
	 */
	public QResult initialize(RtcEngineConfig config) {
		Constants.VideoHwAccelerationType userVideoHwAccel = config.videoHwAcceleration;
		if (config.videoCodecHwAcceleration) {
			userVideoHwAccel = Constants.VideoHwAccelerationType.Both;
		}

		if (config.audioScenario != mAudioScenario
				|| config.audioAecType != mUserAudioAecType
				|| userVideoHwAccel != mUserVideoHwAcceleration
				|| mVideoEnableTexture != config.videoEnableTexture) {
			mAudioScenario = config.audioScenario;
			mUserAudioAecType = config.audioAecType;
			mUserVideoHwAcceleration = userVideoHwAccel;
			mVideoEnableTexture = config.videoEnableTexture;

			RtcAndroidConfig cfg = getRtcAndroidConfig();
			PLogger.ni(TAG, "RtcEngine.initialize, updateAndroidConfig");
			updateAndroidConfig(mNativeHandle, cfg);
		}

		NetworkUtils.NetworkType type = NetworkUtils.getConnectivityStatus(GlobalRef.applicationContext);
		updateNetworkType(type.getValue());

		RtcEngineConfigImpl cfg = new RtcEngineConfigImpl();
		cfg.setAppId(config.appId);
		cfg.setServerURI(config.server);
		cfg.setVideoHwAcceleration(getVideoHwAccelerationType().getValue());
		cfg.setAudioAecType(toRTCAudioAecType(mUserAudioAecType).getValue());
		// After the block above, config.audioScenario always equals mAudioScenario.
		cfg.setAudioScenario(config.audioScenario);

		mCallback = config.callback;
		int ret = initRtcEngine(mNativeHandle, cfg, this);
		return QResult.valueOf(ret);
	}

	@Override
	public QResult joinChannel(String token, String channelId, long userId, RtcChannelConfig config) {
		// The logger is re-initialised on every join attempt.
		PLogger.initLogger(GlobalRef.applicationContext);
		// Rejects a null or empty token or channelId. The config argument itself must be non-null,
		// because its fields are read below.
		if (token == null || token.isEmpty() || channelId == null || channelId.isEmpty()) {
			PLogger.e(TAG, "RtcEngine.joinChannel, token/channelId is empty");
			return QResult.InvalidArgs;
		}
		channelId = channelId.trim();
		// A null userName is accepted; any name containing '/' or '\' is rejected.
		if (config.userName != null && (config.userName.contains("/") || config.userName.contains("\\"))) {
			PLogger.e(TAG, "RtcEngine.joinChannel, invalid userName: " + config.userName);
			return QResult.InvalidArgs;
		}

		if (mChannelJoined) {
			PLogger.e(TAG, "RtcEngine.joinChannel, InvalidState, channelId: " + channelId);
			return QResult.InvalidState;
		}

		SystemPermissionUtils.checkSelfPermission(GlobalRef.applicationContext);
		PLogger.i(TAG, "joinChannel, manu=" + Build.MANUFACTURER + ", model=" + Build.MODEL
				+ ", product=" + Build.PRODUCT + ", board=" + Build.BOARD + ", sdkver=" + Build.VERSION.SDK_INT + ", relver=" + Build.VERSION.RELEASE);
		// OK from this method means only that the native engine accepted the request;
		// mChannelJoined becomes true later, in onChannelJoinConfirm.
		mLocalUserId = userId;
		mChannelConfig.setToken(token);
		mChannelConfig.setUserName(config.userName);
		mChannelConfig.setMode_1v1(config.mode_1v1);
		mChannelConfig.setServiceFlags(config.serviceFlags);
		mChannelConfig.setSubscribeAudioAll(config.subscribeAudioAll);
		mChannelConfig.setAttendeeID(config.attendeeId);
		// The network type is refreshed right before the join so the native side starts with the
		// current connectivity.
		NetworkUtils.NetworkType type = NetworkUtils.getConnectivityStatus(GlobalRef.applicationContext);
		updateNetworkType(type.getValue());
		return doJoinChannel(channelId, userId);
	}

	@Override
	public QResult leaveChannel() {
		// Whiteboards are closed before the native leave. The local cleanup after it, clearing
		// stream bookkeeping, stopping audio, resetting the joined flag and releasing the Wi-Fi
		// lock, happens whatever the native result is; only that result is returned.
		for (RtcWhiteboardImpl whiteboard : mWhiteboardMap.values()) {
			whiteboard.close();
		}

		int ret = leaveChannel(mNativeHandle);
		if (mVideoStreamMgr != null) {
			mVideoStreamMgr.clearForLeave();
		}
		if (mAudioDeviceMgr != null) {
			mAudioDeviceMgr.stop();
		}

		mChannelJoined = false;
		releaseWifiLock();
		return QResult.valueOf(ret);
	}

	@Override
	public QResult startAudio() {
		return QResult.valueOf(startAudio(mNativeHandle));
	}

	@Override
	public QResult stopAudio() {
		return QResult.valueOf(stopAudio(mNativeHandle));
	}

	@Override
	public QResult startVideo(Constants.VideoProfileType profileType, boolean frontCamera) {
		// Logs but still proceeds when called off the UI thread.
		ProxyVideoRender render = mVideoStreamMgr.getLocalProxyRender(0);
		if (render != null) {
			// Checks
			if (!ThreadUtils.runningOnUiThread()) {
				PLogger.w(TAG, "RtcEngine.startVideo, not on main thread");
			}

			// Saves the device ID
			String oldDeviceId = mVideoStreamMgr.getCaptureDevice(0);
			String newDeviceId = getCameraDeviceId(mNativeHandle, frontCamera);
			// Per-camera filter settings follow the switch. When stream 0's current capture device
			// differs from the target camera, dynamic filter params are copied to the new id
			// before capture starts, and afterwards the unused side is closed: the old device on
			// success, the new one on failure. For example, old "0" and new "1": success closes
			// "0", failure closes "1" and keeps "0". Empty ids skip both steps, and
			// getCaptureDevice(0) must return non-null here.
			boolean needTransFilterParam = !oldDeviceId.isEmpty() && !newDeviceId.isEmpty() && !newDeviceId.equals(oldDeviceId);
			if (needTransFilterParam) {
				mRtcVideoFilterMgrImpl.transFilterParamIfDynamic(oldDeviceId, newDeviceId);
			}

			// Start the video and update the states
			int ret = startVideo(mNativeHandle, render, profileType.getValue(), frontCamera);
			// On success, the facing, camera2 id and started profile are recorded. Stream 0 is
			// added by doJoinChannel, so before a join only mLocalFrontCamera changes.
			if (ret == QResult.OK.getValue()) {
				mLocalFrontCamera = frontCamera;
				RtcVideoStreamMgrImpl.StreamInfo stream = mVideoStreamMgr.getStream(0);
				if (stream != null) {
					stream.cameraId = getCameraId(frontCamera);
					mVideoStreamMgr.onLocalVideoStreamStarted(stream.streamId, profileType);
				}
			}
			if (needTransFilterParam) {
				mRtcVideoFilterMgrImpl.closeFilterIfDynamic(ret == QResult.OK.getValue() ? oldDeviceId : newDeviceId);
			}
			return QResult.valueOf(ret);
		} else {
			return QResult.InvalidState;
		}
	}

	@Override
	public QResult startScreen() {
		// Does not start capture itself. It sets the activity's static callback and launches that
		// activity; the user's answer arrives in onScreenPermissionRequest, which starts native
		// capture or reports AuthFailed. OK here means only that the activity was launched.
		// FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context.
		PanoScreenCaptureAssistantActivity.mScreenPermissionCallback = this;
		Intent intent = new Intent(GlobalRef.applicationContext, PanoScreenCaptureAssistantActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			GlobalRef.applicationContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// The activity could not be resolved, so no permission prompt will follow.
			return QResult.Fatal;
		}
		return QResult.OK;
	}

	@Override
	public QResult stopScreen() {
		return QResult.valueOf(stopScreen(mNativeHandle));
	}

	@Override
	public QResult startVideo(boolean frontCamera, RtcVideoConfig config) {
		// Sets source mirror of the proxy
		ProxyVideoRender render = mVideoStreamMgr.getLocalProxyRender(0);
		// Reads the stream 0 proxy without a null check, so a local render must already be set.
		// The mirror is applied before delegating to startVideo(profileType, frontCamera).
		render.setDeviceMirror(config.sourceMirror);
		return startVideo(config.profileType, frontCamera);
	}

	@Override
	public QResult stopVideo() {
		// The stream 0 proxy is removed and the stream marked stopped whatever the native result,
		// so setLocalVideoRender has to be called again before the next startVideo.
		QResult ret = QResult.valueOf(stopVideo(mNativeHandle));
		mVideoStreamMgr.removeLocalProxyRender(0);
		mVideoStreamMgr.onLocalVideoStreamStopped(0);
		return ret;
	}

	@Override
	public QResult startPreview(Constants.VideoProfileType profileType, boolean frontCamera) {
		ProxyVideoRender render = mVideoStreamMgr.getLocalProxyRender(0);
		if (render != null) {
			// Checks
			if (!ThreadUtils.runningOnUiThread()) {
				PLogger.w(TAG, "RtcEngine.startPreview, not on main thread");
			}
			// The preview target is registered with the video device manager under the native
			// device id of the chosen camera before native preview starts. Preview does not change
			// mLocalFrontCamera or the stream state.
			mVideoDeviceMgr.setPreviewRender(getCameraDeviceId(mNativeHandle, frontCamera), render.getTarget());
			return QResult.valueOf(startPreview(mNativeHandle, render, profileType.getValue(), frontCamera));
		} else {
			return QResult.InvalidState;
		}
	}

	@Override
	public QResult switchCamera() {
		// Saves the device ID
		int curPosition = getDevicePosition(mNativeHandle);
		boolean needTransFilterParam = false;
		String oldDeviceId = null;
		String newDeviceId = null;
		if (curPosition > 0) {
			// Position 2 is the front camera
			mLocalFrontCamera = (curPosition == 2);
			oldDeviceId = getCameraDeviceId(mNativeHandle, mLocalFrontCamera);
			newDeviceId = getCameraDeviceId(mNativeHandle, !mLocalFrontCamera);
			needTransFilterParam = !oldDeviceId.isEmpty() && !newDeviceId.isEmpty() && !newDeviceId.equals(oldDeviceId);
			if (needTransFilterParam) {
				mRtcVideoFilterMgrImpl.transFilterParamIfDynamic(oldDeviceId, newDeviceId);
			}
		} else {
			PLogger.w(TAG, "RtcEngine.switchCamera, current position unspecified, something maybe wrong");
		}

		// Switch but updates the states as well
		QResult ret = QResult.valueOf(switchCamera(mNativeHandle));
		PLogger.i(TAG, "RtcEngine.switchCamera, front=" + mLocalFrontCamera + ", ret=" + ret);
		if (ret == QResult.OK) {
			mLocalFrontCamera = !mLocalFrontCamera;
			RtcVideoStreamMgrImpl.StreamInfo stream = mVideoStreamMgr.getStream(0);
			if (stream != null) {
				stream.cameraId = getCameraId(mLocalFrontCamera);
			}
		}
		if (needTransFilterParam) {
			mRtcVideoFilterMgrImpl.closeFilterIfDynamic(ret == QResult.OK ? oldDeviceId : newDeviceId);
		}
		return ret;
	}

	@Override
	public QResult stopPreview() {
		// The stream 0 proxy is dropped only when stream 0 exists and video is not started, so a
		// running video stream keeps its render after preview stops.
		QResult ret = QResult.valueOf(stopPreview(mNativeHandle));
		RtcVideoStreamMgrImpl.StreamInfo stream = mVideoStreamMgr.getStream(0);
		if ((stream != null) && !stream.started) {
			mVideoStreamMgr.removeLocalProxyRender(0);
		}
		return ret;
	}

	@Override
	public QResult subscribeAudio(long userId) {
		return QResult.valueOf(subscribeAudio(mNativeHandle, userId));
	}

	@Override
	public QResult unsubscribeAudio(long userId) {
		return QResult.valueOf(unsubscribeAudio(mNativeHandle, userId));
	}

	@Override
	public QResult subscribeVideo(long userId, Constants.VideoProfileType profileType) {
		if (!ThreadUtils.runningOnUiThread()) {
			PLogger.w(TAG, "RtcEngine.subscribeVideo, not on main thread, userId=" + userId);
		}

		// Fetches the proxy registered by setRemoteVideoRender for stream 0 of this user and
		// passes it to the native subscription.
		ProxyVideoRender proxyVideoRender = mVideoStreamMgr.getRemoteProxyRender(userId, 0);
		return QResult.valueOf(subscribeVideo(mNativeHandle, userId, proxyVideoRender, profileType.getValue()));
	}

	@Override
	public QResult unsubscribeVideo(long userId) {
		// The proxy is removed whatever the native result.
		QResult ret = QResult.valueOf(unsubscribeVideo(mNativeHandle, userId));
		mVideoStreamMgr.removeRemoteProxyRender(userId, 0);
		return ret;
	}

	@Override
	public QResult muteAudio() {
		return QResult.valueOf(muteAudio(mNativeHandle));
	}

	@Override
	public QResult unmuteAudio() {
		return QResult.valueOf(unmuteAudio(mNativeHandle));
	}

	@Override
	public QResult muteVideo() {
		// The mute state is recorded only on OK, while unmuteVideo records the unmuted state
		// whatever the native result.
		QResult ret = QResult.valueOf(muteVideo(mNativeHandle));
		if (ret == QResult.OK) {
			mVideoStreamMgr.onLocalVideoStreamMuteState(0, true);
		}
		return ret;
	}

	@Override
	public QResult unmuteVideo() {
		QResult ret = QResult.valueOf(unmuteVideo(mNativeHandle));
		mVideoStreamMgr.onLocalVideoStreamMuteState(0, false);
		return ret;
	}

	/**
	 * Toggled by double taps between FIT and ORIGINAL. It lives on the engine, so it carries over
	 * from one screen subscription to the next.
	 */
	private ScalingRatio mPredefinedRatio = ScalingRatio.SCALE_RATIO_FIT;

	@Override
	public QResult subscribeScreen(long userId) {
		// Requires setRemoteScreenRender first. After a successful native subscribe, an RtcView
		// target gets gestures: a double tap toggles the ratio, a drag pans by dx and dy, and a
		// pinch scales around the focus point; each gesture redraws the last frame. Targets that
		// are not RtcView get no gestures. When the view's parent is a RemoteControlView, it is
		// handed to the remote controller.
		if (mRemoteScreenRender != null) {
			if (!ThreadUtils.runningOnUiThread()) {
				PLogger.w(TAG, "RtcEngine.subscribeScreen, not on main thread, userId=" + userId);
			}
			int ret = subscribeScreen(mNativeHandle, userId, mRemoteScreenRender);
			if (ret == QResult.OK.getValue()) {
				VideoSink sink = mRemoteScreenRender.getTarget();
				if (sink instanceof RtcView) {
					RtcView view = (RtcView) sink;
					GestureHandler gestureHandler = new GestureHandler(GlobalRef.applicationContext, new GestureHandler.Callback() {
						@Override
						public void onDoubleClicked(float x, float y) {
							// Starting from FIT, the first double tap gives ORIGINAL and the
							// second returns to FIT.
							if (mPredefinedRatio == ScalingRatio.SCALE_RATIO_FIT) {
								mPredefinedRatio = ScalingRatio.SCALE_RATIO_ORIGINAL;
							} else {
								mPredefinedRatio = ScalingRatio.SCALE_RATIO_FIT;
							}
							view.setScalingRatio(mPredefinedRatio);
							view.redrawFrame();
						}

						@Override
						public void onMove(float x, float y, float dx, float dy, float vx, float vy) {
							// Float deltas are truncated toward zero, so dx 3.7 pans 3 pixels and
							// -0.9 pans 0.
							view.setMovingDistance((int) dx, (int) dy);
							view.redrawFrame();
						}

						@Override
						public void onScale(float factor, float focusX, float focusY, float spanX, float spanY) {
							view.setScalingRatioWithFocus(factor, (int) focusX, (int) focusY);
							view.redrawFrame();
						}
					});

					// The listener returns whatever the gesture handler returns for the event.
					view.setRtcTouchListener((v, event) -> gestureHandler.handleEvent(event));

					ViewParent parent = view.getParent();
					if (parent instanceof RemoteControlView) {
						mRtcRemoteControllerImpl.setRemoteScreenView((RemoteControlView)parent);
					}
				}
			}
			return QResult.valueOf(ret);
		} else {
			PLogger.w(TAG, "RtcEngine.subscribeScreen, render is not set, userId=" + userId);
			return QResult.InvalidState;
		}
	}

	@Override
	public QResult unsubscribeScreen(long userId) {
		// The touch listener is detached before the native call, and the proxy is dropped whatever
		// the result, so setRemoteScreenRender must be called again before the next
		// subscribeScreen.
		if (mRemoteScreenRender != null) {
			VideoSink sink = mRemoteScreenRender.getTarget();
			if (sink instanceof RtcView) {
				((RtcView) sink).setRtcTouchListener(null);
			}
		}

		QResult ret = QResult.valueOf(unsubscribeScreen(mNativeHandle, userId));
		mRemoteScreenRender = null;
		return ret;
	}

	@Override
	public QResult setLoudspeakerStatus(boolean onoff) {
		// This and the device getters and setters below go through the audio device manager rather
		// than a native call on this class.
		return mAudioDeviceMgr.setLoudspeakerStatus(onoff);
	}

	@Override
	public boolean isLoudspeakerOn() {
		return mAudioDeviceMgr.isLoudspeakerOn();
	}

	@Override
	public QResult setMicrophoneMuteStatus(boolean mute) {
		return mAudioDeviceMgr.setMicrophoneMuteStatus(mute);
	}

	@Override
	public QResult setRecordDeviceVolume(int volume) {
		return mAudioDeviceMgr.setRecordDeviceVolume(volume);
	}

	@Override
	public int getRecordDeviceVolume() {
		return mAudioDeviceMgr.getRecordDeviceVolume();
	}

	@Override
	public QResult setPlayoutDeviceVolume(int volume) {
		return mAudioDeviceMgr.setPlayoutDeviceVolume(volume);
	}

	@Override
	public int getPlayoutDeviceVolume() {
		return mAudioDeviceMgr.getPlayoutDeviceVolume();
	}

	@Override
	public int getRecordingLevel() {
		return mAudioDeviceMgr.getRecordingLevel();
	}

	@Override
	public int getPlayoutLevel() {
		return mAudioDeviceMgr.getPlayoutLevel();
	}

	@Override
	public QResult setMediaStatsObserver(RtcMediaStatsObserver observer) {
		// Only swaps the app observer inside the handler, which stays registered natively from
		// doInitialize; the result is always OK.
		mStatsHandler.setMediaStatsObserver(observer);
		return QResult.OK;
	}

	@Override
	public QResult setAudioIndication(RtcAudioIndication indication, int intervalMs) {
		// intervalMs must exceed 10: 10 returns InvalidArgs and 11 is accepted.
		if (intervalMs <= 10) {
			return QResult.InvalidArgs;
		}

		// The native side is given this object, or null to unregister, and the level callbacks
		// relay to mAudioIndicator. The app's listener is stored even when the native call fails.
		RtcAudioIndication indicator = indication != null ? this : null;
		QResult ret = QResult.valueOf(setAudioIndication(mNativeHandle, indicator, intervalMs));
		mAudioIndicator = indication;

		return ret;
	}

	@Override
	public QResult setFaceBeautify(boolean enabled) {
		// Applies to the capture device currently used by stream 0.
		return mRtcVideoFilterMgrImpl.setFaceBeautifyEnable(enabled, mVideoStreamMgr.getCaptureDevice(0));
	}

	@Override
	public QResult setFaceBeautifyIntensity(float intensity) {
		return mRtcVideoFilterMgrImpl.updateFaceBeautifyIntensity(intensity, mVideoStreamMgr.getCaptureDevice(0));
	}

	@Override
	public QResult setMediaProcessor(Constants.MediaProcessorType type, Object processor, Object param) {
		PLogger.ni(TAG, "setMediaProcessor, type=" + type + ", processor=" + processor);
		// For texture preprocessors, a filter with its config is bound to stream 0's capture
		// device, with the final flag true, unlike the device-bound variant. A null processor
		// clears the filter using the given config or a default one. Audio processor types go to
		// the native engine with the processor or null. A wrong argument type, or any other media
		// type, ends at InvalidArgs.
		switch (type) {
			case VideoTexturePreprocessor: {
				if (processor instanceof RtcVideoTextureFilter && param instanceof RtcVideoTextureFilterConfig) {
					RtcVideoTextureFilter filter = (RtcVideoTextureFilter) processor;
					RtcVideoTextureFilterConfig config = (RtcVideoTextureFilterConfig) param;
					return mRtcVideoFilterMgrImpl.setLocalVideoFilter(filter, config, mVideoStreamMgr.getCaptureDevice(0), true);
				} else if (processor == null) {
					RtcVideoTextureFilterConfig config = null;
					if (param instanceof RtcVideoTextureFilterConfig) {
						config = (RtcVideoTextureFilterConfig) param;
					} else {
						config = new RtcVideoTextureFilterConfig();
					}
					return mRtcVideoFilterMgrImpl.setLocalVideoFilter(null, config, mVideoStreamMgr.getCaptureDevice(0), true);
				}
			}
			break;
			case AudioCaptureExProcessor:
			case AudioCaptureExEffectProcessor:
			case AudioRenderExProcessor: {
				if (processor instanceof RtcAudioExProcessor) {
					return QResult.valueOf(setMediaProcessor(mNativeHandle, type.getValue(), (RtcAudioExProcessor) processor));
				} else if (processor == null) {
					return QResult.valueOf(setMediaProcessor(mNativeHandle, type.getValue(), null));
				}
			}
			break;
		}

		return QResult.InvalidArgs;
	}

	@Override
	public QResult setDeviceBoundMediaProcessor(String deviceId, Constants.MediaProcessorType type, Object processor, Object param) {
		PLogger.ni(TAG, "setDeviceBoundMediaProcessor, deviceId=" + deviceId + ", type=" + type + ", processor=" + processor);
		// Same as setMediaProcessor for texture preprocessors, but bound to an explicit device id
		// with the final flag false; a null or empty id, or any other type, returns InvalidArgs.
		if (deviceId == null || deviceId.isEmpty()) {
			return QResult.InvalidArgs;
		}

		switch (type) {
			case VideoTexturePreprocessor: {
				if (processor instanceof RtcVideoTextureFilter && param instanceof RtcVideoTextureFilterConfig) {
					RtcVideoTextureFilter filter = (RtcVideoTextureFilter) processor;
					RtcVideoTextureFilterConfig config = (RtcVideoTextureFilterConfig) param;
					return mRtcVideoFilterMgrImpl.setLocalVideoFilter(filter, config, deviceId, false);
				} else if (processor == null) {
					RtcVideoTextureFilterConfig config = null;
					if (param instanceof RtcVideoTextureFilterConfig) {
						config = (RtcVideoTextureFilterConfig) param;
					} else {
						config = new RtcVideoTextureFilterConfig();
					}
					return mRtcVideoFilterMgrImpl.setLocalVideoFilter(null, config, deviceId, false);
				}
			}
			break;
		}

		return QResult.InvalidArgs;
	}

	@Override
	public QResult setOption(Constants.PanoOptionType type, Object value) {
		// Typed cases check the value's class, and a mismatch breaks out to InvalidArgs. Video
		// options go to the filter manager for stream 0's device; audio enum options go to
		// setIntOption and Boolean ones to setBoolOption, each under the option's own int value.
		// Types without a case take the default branch. For example, setOption(AudioBwe, 1) gives
		// InvalidArgs, while an unlisted type with 1 goes to setIntOption.
		switch (type) {
			case FaceBeautify: {
				if (value instanceof FaceBeautifyParams) {
					FaceBeautifyParams param = (FaceBeautifyParams) value;
					return mRtcVideoFilterMgrImpl.setFaceBeautify(param, mVideoStreamMgr.getCaptureDevice(0), true);
				}
			}
			break;
			case PanoOptionBuiltinTransform: {
				if (value instanceof BuiltinTransformParams) {
					BuiltinTransformParams param = (BuiltinTransformParams) value;
					return mRtcVideoFilterMgrImpl.setBuiltinTransform(param, mVideoStreamMgr.getCaptureDevice(0), true);
				}
			}
			break;
			case EnablePanoAudioProfile: {
				if (value instanceof RtcAudioProfile) {
					RtcAudioProfile profile = (RtcAudioProfile) value;
					// Sample rate and channel are sent as their enum int values, and the bitrate
					// as given.
					return QResult.valueOf(setAudioProfile(mNativeHandle, profile.sampleRate.getValue(), profile.channel.getValue(), profile.encodeBitrate));
				}
			}
			break;
			case VideoQuadTransform: {
				if (value instanceof QuadTransformParams) {
					QuadTransformParams quadT = (QuadTransformParams) value;
					return mRtcVideoFilterMgrImpl.setQuadTransform(quadT, mVideoStreamMgr.getCaptureDevice(0), true);
				}
			}
			break;
			case AudioPreProcessMode: {
				if (value instanceof AudioPreProcessModeOption) {
					AudioPreProcessModeOption mode = (AudioPreProcessModeOption) value;
					return QResult.valueOf(setIntOption(mNativeHandle, Constants.PanoOptionType.AudioPreProcessMode.getValue(), mode.getValue()));
				}
			}
			break;
			case AudioNoiseSuppressionLevel: {
				if (value instanceof AudioNoiseSuppressionLevelOption) {
					AudioNoiseSuppressionLevelOption mode = (AudioNoiseSuppressionLevelOption) value;
					return QResult.valueOf(setIntOption(mNativeHandle, Constants.PanoOptionType.AudioNoiseSuppressionLevel.getValue(), mode.getValue()));
				}
			}
			break;
			case AudioAutoGainControl:
				if (value instanceof AudioAutoGainControlOption) {
					AudioAutoGainControlOption mode = (AudioAutoGainControlOption) value;
					return QResult.valueOf(setIntOption(mNativeHandle, Constants.PanoOptionType.AudioAutoGainControl.getValue(), mode.getValue()));
				}
				break;
			case AudioVoiceChangerMode:
				if (value instanceof AudioVoiceChangerOption) {
					AudioVoiceChangerOption option = (AudioVoiceChangerOption) value;
					return QResult.valueOf(setIntOption(mNativeHandle, Constants.PanoOptionType.AudioVoiceChangerMode.getValue(), option.getValue()));
				}
				break;
			case ScreenOptimization:
				if (value instanceof Boolean) {
					return QResult.valueOf(setBoolOption(mNativeHandle, Constants.PanoOptionType.ScreenOptimization.getValue(), (boolean) value));
				}
				break;
			case VideoBrightnessAdjuster:
				if (value instanceof VideoBrightnessParams) {
					VideoBrightnessParams brightParam = (VideoBrightnessParams) value;
					return mRtcVideoFilterMgrImpl.setVideoBrightness(brightParam, mVideoStreamMgr.getCaptureDevice(0), true);
				}
				break;
			case AudioBwe:
				if (value instanceof Boolean) {
					return QResult.valueOf(setBoolOption(mNativeHandle, Constants.PanoOptionType.AudioBwe.getValue(), (boolean) value));
				}
				break;
			case AudioStartWithPlayback:
				if (value instanceof Boolean) {
					return QResult.valueOf(setBoolOption(mNativeHandle, Constants.PanoOptionType.AudioStartWithPlayback.getValue(), (boolean) value));
				}
				break;
			case AudioAecSuppressionLevel:
				if (value instanceof AudioSoftwareAecLevelOption) {
					AudioSoftwareAecLevelOption level = (AudioSoftwareAecLevelOption) value;
					return QResult.valueOf(setIntOption(mNativeHandle, Constants.PanoOptionType.AudioAecSuppressionLevel.getValue(), level.getValue()));
				}
				break;
			default: {
				// For unlisted types, Boolean and Integer values go to the generic native setters;
				// any other value gives NotImplemented rather than InvalidArgs.
				if (value instanceof Boolean) {
					boolean enabled = (boolean) value;
					return QResult.valueOf(setBoolOption(mNativeHandle, type.getValue(), enabled));
				} else if (value instanceof Integer) {
					int v = (int) value;
					return QResult.valueOf(setIntOption(mNativeHandle, type.getValue(), v));
				} else {
					return QResult.NotImplemented;
				}
			}
		}

		return QResult.InvalidArgs;
	}

	@Override
	public QResult setDeviceBoundOption(String deviceId, Constants.PanoOptionType type, Object value) {
		// Covers only the four video filter options, bound to the given device with the final flag
		// false; every other type, and a null or empty device id, gives InvalidArgs.
		if (deviceId == null || deviceId.isEmpty()) {
			return QResult.InvalidArgs;
		}

		switch (type) {
			case FaceBeautify: {
				if (value instanceof FaceBeautifyParams) {
					FaceBeautifyParams param = (FaceBeautifyParams) value;
					return mRtcVideoFilterMgrImpl.setFaceBeautify(param, deviceId, false);
				}
			}
			break;
			case PanoOptionBuiltinTransform: {
				if (value instanceof BuiltinTransformParams) {
					BuiltinTransformParams param = (BuiltinTransformParams) value;
					return mRtcVideoFilterMgrImpl.setBuiltinTransform(param, deviceId, false);
				}
			}
			break;
			case VideoQuadTransform: {
				if (value instanceof QuadTransformParams) {
					QuadTransformParams quadT = (QuadTransformParams) value;
					return mRtcVideoFilterMgrImpl.setQuadTransform(quadT, deviceId, false);
				}
			}
			break;
			case VideoBrightnessAdjuster:
				if (value instanceof VideoBrightnessParams) {
					VideoBrightnessParams brightParam = (VideoBrightnessParams) value;
					return mRtcVideoFilterMgrImpl.setVideoBrightness(brightParam, deviceId, false);
				}
				break;
			default:
				break;
		}

		return QResult.InvalidArgs;
	}

	@Override
	public QResult snapshotVideo(String outputDir, long userId, RtcSnapshotVideoOption option) {
		// The option must be non-null; its format is sent as the enum's int value.
		return QResult.valueOf(snapshotVideo(mNativeHandle, outputDir, userId, option.format.getValue(), option.mirror));
	}

	@Override
	public QResult startAudioDump(long maxDumpSize) {
		// Uses the external files dir, or the app's private data dir when
		// external storage is unavailable or not writable
		Context context = GlobalRef.applicationContext;
		File extPath = context.getExternalFilesDir("data");
		if ((extPath == null) || (PackageManager.PERMISSION_DENIED == context.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName()))) {
			extPath = context.getDir("data", Context.MODE_PRIVATE);
		}

		// The dump always goes to the same file name, pano_audio.dump, in the chosen directory,
		// and maxDumpSize is passed through unchanged.
		String fileName = extPath.getAbsolutePath();
		fileName += "/pano_audio.dump";
		return QResult.valueOf(startAudioDump(mNativeHandle, fileName, maxDumpSize));
	}

	@Override
	public QResult stopAudioDump() {
		return QResult.valueOf(stopAudioDump(mNativeHandle));
	}

	@Override
	public QResult setAudioEqualization(AudioEqualizationMode option) {
		int eqOption = option.getValue();
		return QResult.valueOf(setAudioEqualization(mNativeHandle, eqOption));
	}

	@Override
	public QResult setAudioReverb(AudioReverbMode option) {
		int rbOption = option.getValue();
		return QResult.valueOf(setAudioReverb(mNativeHandle, rbOption));
	}

	@Override
	public QResult setAudioEarMonitoring(boolean enabled) {
		// EnableAudioEarMonitoring has no case in setOption, so the Boolean goes through the
		// default branch to setBoolOption. enableUploadDebugLogs and enableUploadAudioDump take
		// the same path.
		return setOption(Constants.PanoOptionType.EnableAudioEarMonitoring, enabled);
	}

	@Override
	public QResult setVideoFrameRate(VideoFrameRateType type) {
		int frameRateType = type.getValue();
		return QResult.valueOf(setVideoFrameRate(mNativeHandle, frameRateType));
	}

	@Override
	public QResult enableUploadDebugLogs(boolean onoff) {
		return setOption(Constants.PanoOptionType.EnableUploadDebugLogs, onoff);
	}

	@Override
	public QResult enableUploadAudioDump(boolean onoff) {
		return setOption(Constants.PanoOptionType.EnableUploadAudioDump, onoff);
	}

	@Override
	public QResult sendFeedback(FeedbackInfo info) {
		return QResult.valueOf(sendFeedback(mNativeHandle, info.type.getValue(),
				info.productName, info.description, info.contact, info.extraInfo, info.uploadLogs));
	}

	@Override
	public QResult sendAudioControlMessage(byte[] data) {
		return QResult.valueOf(sendAudioControlMessage(mNativeHandle, data));
	}

	@Override
	public DeviceRating queryDeviceRating() {
		// A rating with no matching enum value maps to Unavailable.
		int rating = queryDeviceRating(mNativeHandle);
		return ToDeviceRating(rating);
	}

	@Override
	public String getSdkVersion() {
		// Cached by the constructor, so this does not call into native code.
		return mSdkVersion;
	}

	@Override
	public long getNativeHandle() {
		return mNativeHandle;
	}

	@Override
	public RtcWhiteboard getWhiteboard() {
		// Null when whiteboards are unsupported; after switchWhiteboard it returns the switched-to
		// whiteboard.
		return mWhiteboard;
	}

	@Override
	public RtcWhiteboard getWhiteboardById(String whiteboardId) {
		// Only ids already created, "default" or earlier switch targets, are found; others return
		// null.
		return mWhiteboardMap.get(whiteboardId);
	}

	@Override
	public QResult switchWhiteboard(String whiteboardId) {
		// The native switch comes first, and on failure the current whiteboard is left unchanged.
		// On OK, an id seen before reuses its object, and a new id gets a whiteboard that is
		// cache-configured and registered. For example, switching to "b" twice creates it once.
		QResult ret = QResult.valueOf(switchWhiteboard(mNativeHandle, whiteboardId));
		if (ret != QResult.OK) {
			return ret;
		}

		mWhiteboard = mWhiteboardMap.get(whiteboardId);
		if (null == mWhiteboard) {
			final RtcWhiteboardImpl whiteboard = new RtcWhiteboardImpl(mNativeHandle, whiteboardId);
			setupWhiteboard(whiteboard);
			mWhiteboardMap.put(whiteboardId, whiteboard);
			mWhiteboard = whiteboard;
		}
		return QResult.OK;
	}

	@Override
	public PanoAnnotationManager getAnnotationMgr() {
		// Null when whiteboards are unsupported, since doInitialize creates this manager only in
		// that case.
		return mAnnotationMgr;
	}

	@Override
	public RtcAudioMixingMgr getAudioMixingMgr() {
		return mAudioMixingMgr;
	}

	@Override
	public RtcNetworkManager getNetworkManager() {
		return mNetworkMgr;
	}

	@Override
	public RtcExternalAudioRecorder getExternalAudioRecorder() {
		return mExAudioRecorder;
	}

	@Override
	public RtcExternalAudioPlayer getExternalAudioPlayer() {
		return mExAudioPlayer;
	}

	@Override
	public RtcAudioDeviceManager getAudioDeviceManager() {
		return mAudioDeviceMgr;
	}

	@Override
	public RtcVideoStreamManager getVideoStreamManager() {
		return mVideoStreamMgr;
	}

	@Override
	public RtcVideoDeviceManager getVideoDeviceManager() {
		return mVideoDeviceMgr;
	}

	@Override
	public RtcMessageService getMessageService() {
		return mRtcMessageService;
	}

	@Override
	public RtcRemoteController getRemoteController() {
		return mRtcRemoteControllerImpl;
	}

	@Override
	public QResult callout(String phoneNo, boolean bindToUser) {
		return QResult.valueOf(callout(mNativeHandle, phoneNo, bindToUser));
	}

	@Override
	public QResult dropCall(String phoneNo) {
		return QResult.valueOf(dropCall(mNativeHandle, phoneNo));
	}

	private QResult doJoinChannel(String channelId, long userId) {
		// On native OK, audio device handling starts and stream 0 is registered if missing, so
		// startVideo and switchCamera can record camera state on it. On failure,
		// onChannelJoinConfirm is called synchronously, which undoes the native join and informs
		// the app, so the app gets the failure both as the return value and as a callback.
		int ret = joinChannel(mNativeHandle, channelId, userId, mChannelConfig);
		QResult result = QResult.valueOf(ret);
		if (result == QResult.OK) {
			if (mAudioDeviceMgr != null) {
				// Kept for onUpdateEngineSettings, which skips audio-mode changes while the
				// external player was enabled at join time.
				mExAudioPlayerEnableStatus = mExAudioPlayer.getEnableStatus();
				// -1 leaves the audio mode unchanged while the external player is enabled
				int audioMode = mExAudioPlayerEnableStatus ? -1 : mAudioMode;
				mAudioDeviceMgr.start(0, audioMode);
			}
			RtcVideoStreamMgrImpl.StreamInfo stream = mVideoStreamMgr.getStream(0);
			if (stream == null) {
				stream = new RtcVideoStreamMgrImpl.StreamInfo();
				stream.streamId = 0;
				mVideoStreamMgr.addStream(stream.streamId, stream);
			}
		} else {
			onChannelJoinConfirm(ret);
		}
		return result;
	}

	private Constants.VideoHwAccelerationType getVideoHwAccelerationType() {
		// Three stages: the user's choice, then a settings veto, then the device's H.264 hardware
		// capability. For example, user Both with VideoHwDecoder "false" on a device with a
		// hardware encoder gives EncodeOnly; with no hardware encoder, the result is None.
		boolean hw_encoder = (mUserVideoHwAcceleration == Constants.VideoHwAccelerationType.EncodeOnly
				|| mUserVideoHwAcceleration == Constants.VideoHwAccelerationType.Both);
		boolean hw_decoder = (mUserVideoHwAcceleration == Constants.VideoHwAccelerationType.DecodeOnly
				|| mUserVideoHwAcceleration == Constants.VideoHwAccelerationType.Both);

		// Limits hardware codec by engine settings
		if (mVideoHwEncoder != null) {
			if (mVideoHwEncoder.equals("false")) {
				hw_encoder = false;
			}
		}
		if (mVideoHwDecoder != null) {
			if (mVideoHwDecoder.equals("false")) {
				hw_decoder = false;
			}
		}

		// Detects whether the device has hardware codecs
		hw_encoder = hw_encoder && VideoHwHelper.hasH264HwEncoder();
		hw_decoder = hw_decoder && VideoHwHelper.hasH264HwDecoder();
		Constants.VideoHwAccelerationType videoHwAccel = Constants.VideoHwAccelerationType.None;
		if (hw_encoder && hw_decoder) {
			videoHwAccel = Constants.VideoHwAccelerationType.Both;
		} else if (hw_encoder) {
			videoHwAccel = Constants.VideoHwAccelerationType.EncodeOnly;
		} else if (hw_decoder) {
			videoHwAccel = Constants.VideoHwAccelerationType.DecodeOnly;
		}
		return videoHwAccel;
	}

	private RtcAndroidConfig getRtcAndroidConfig() {
		// Used by the constructor, by initialize when settings change, and by
		// onUpdateEngineSettings with forceUpdate. Codec factories are set only for the directions
		// hardware acceleration resolved to, and they get the EGL shared context only when
		// textures are enabled.
		RtcAndroidConfig cfg = new RtcAndroidConfig();
		cfg.setAudioScenario(mAudioScenario);
		cfg.setAudioAecType(mUserAudioAecType.getValue());
		cfg.setContext(GlobalRef.applicationContext);

		EglBase.Context sharedContext = mVideoEnableTexture ? EglSharedContextHelper.getEglSharedContext() : null;
		cfg.setEglSharedContext(sharedContext);

		Constants.VideoHwAccelerationType videoHwAccel = getVideoHwAccelerationType();
		boolean hw_encoder = (videoHwAccel == Constants.VideoHwAccelerationType.EncodeOnly
				|| videoHwAccel == Constants.VideoHwAccelerationType.Both);
		boolean hw_decoder = (videoHwAccel == Constants.VideoHwAccelerationType.DecodeOnly
				|| videoHwAccel == Constants.VideoHwAccelerationType.Both);
		if (hw_encoder) {
			cfg.setEncoderFactory(
					new DefaultVideoEncoderFactory(
							sharedContext,
							/*enableIntelVp8Encoder*/ false,
							cfg.isEnableH264HighProfile()));
		}
		if (hw_decoder) {
			cfg.setDecoderFactory(new DefaultVideoDecoderFactory(sharedContext));
		}
		cfg.setVideoHwAcceleration(videoHwAccel.getValue());

		// Sets a device unique ID if available
		cfg.setUniqueID(DeviceUuid.getDeviceID(GlobalRef.applicationContext));
		return cfg;
	}

	/**
	 * Any AecType other than the three listed keeps the initial kAudioAecDefault.
	 */
	RTCAudioAecType toRTCAudioAecType(final Constants.AudioAecType type) {
		RTCAudioAecType val = RTCAudioAecType.kAudioAecDefault;
		switch (type) {
			case Default:
				val = RTCAudioAecType.kAudioAecDefault;
				break;
			case Off:
				val = RTCAudioAecType.kAudioAecOff;
				break;
			case Software:
				val = RTCAudioAecType.kAudioAecSoftware;
				break;
		}
		return val;
	}

	private String getCameraId(boolean frontCamera) {
		// Uses camera2, API 21 and up, and returns the first id whose LENS_FACING matches the
		// requested side; ids with no facing are skipped. It returns "" when nothing matches, on
		// exceptions (which are logged), or on older API levels. This id is what stream.cameraId
		// stores, separate from the native device id of getCameraDeviceId.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CameraManager manager = (CameraManager) GlobalRef.applicationContext.getSystemService(Context.CAMERA_SERVICE);
			if (manager != null) {
				try {
					String[] ids = manager.getCameraIdList();
					// Traverses all lens id to find out the first front or back lens
					for (String cameraId : ids) {
						CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
						Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
						if (facing != null && ((facing == CameraCharacteristics.LENS_FACING_FRONT && frontCamera)
								|| (facing == CameraCharacteristics.LENS_FACING_BACK && !frontCamera))) {
							return cameraId;
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "getCameraId error: " + e.getMessage());
					PLogger.e(TAG, "getCameraId error: " + e.getMessage());
				}
			}
		}

		return "";
	}

	private void releaseWifiLock() {
		// Acquire is also guarded by isHeld, so at most one reference is held at a time and a
		// single release frees it; errors are logged and swallowed.
		if (mWifiLock.isHeld()) {
			try {
				mWifiLock.release();
			} catch (Exception e) {
				PLogger.e(TAG, "releaseWifiLock error: " + e.getMessage());
			}
		}
	}

	/*
	 * RtcEngineCallbackImpl
	 * */
	@Override
	public void onChannelJoinConfirm(int result) {
		// The native result is the only source of mChannelJoined. Success acquires the Wi-Fi lock.
		// Failure leaves natively and stops audio to undo what doJoinChannel started. The app is
		// told in both cases, and doJoinChannel also calls this directly for synchronous failures.
		QResult qr = QResult.valueOf(result);
		PLogger.i(TAG, "RtcEngine.onChannelJoinConfirm: result=" + result + ", joined=" + mChannelJoined);
		mChannelJoined = (qr == QResult.OK);
		if (mChannelJoined) {
			try {
				if (!mWifiLock.isHeld()) {
					mWifiLock.acquire();
				}
			} catch (Exception e) {
				PLogger.ne(TAG, "onChannelJoinConfirm, Error getting WIFI Lock: " + e.getMessage());
			}
		} else {
			leaveChannel(mNativeHandle);
			if (mAudioDeviceMgr != null) {
				mAudioDeviceMgr.stop();
			}
		}
		if (mCallback != null) {
			mCallback.onChannelJoinConfirm(qr);
		}
	}

	@Override
	public void onChannelLeaveIndication(int result) {
		QResult reason = QResult.valueOf(result);
		PLogger.i(TAG, "RtcEngine.onChannelLeaveIndication: result=" + result + ", joined=" + mChannelJoined);
		// Native leave, flag reset, stream cleanup and lock release happen before the app is told,
		// so joinChannel called from the app's callback no longer sees mChannelJoined set.
		leaveChannel(mNativeHandle);
		mChannelJoined = false;
		if (mVideoStreamMgr != null) {
			mVideoStreamMgr.clearForLeave();
		}
		releaseWifiLock();
		if (mCallback != null) {
			mCallback.onChannelLeaveIndication(reason);
		}
	}

	@Override
	public void onChannelCountDown(long remain) {
		PLogger.i(TAG, "RtcEngine.onChannelCountDown: remain=" + remain);
		if (mCallback != null) {
			mCallback.onChannelCountDown(remain);
		}
	}

	@Override
	public void onUserJoinIndication(long userId, String userName) {
		// This and the relays below run only once initialize has stored mCallback; int codes are
		// converted with the To* helpers, which fall back to a default for unknown values.
		if (mCallback != null) {
			mCallback.onUserJoinIndication(userId, userName);
		}
	}

	@Override
	public void onUserLeaveIndication(long userId, int reason) {
		if (mCallback != null) {
			// An unknown reason code maps to Normal.
			mCallback.onUserLeaveIndication(userId, toUserLeaveReason(reason));
		}
	}

	@Override
	public void onUserAudioStart(long userId) {
		if (mCallback != null) {
			mCallback.onUserAudioStart(userId);
		}
	}

	@Override
	public void onUserAudioStop(long userId) {
		if (mCallback != null) {
			mCallback.onUserAudioStop(userId);
		}
	}

	@Override
	public void onUserAudioSubscribe(long userId, int result) {
		if (mCallback != null) {
			// An unknown subscribe result code maps to Success.
			mCallback.onUserAudioSubscribe(userId, ToMediaSubscribeResult(result));
		}
	}

	@Override
	public void onUserVideoStart(long userId, int maxProfile) {
		if (mCallback != null) {
			// An unknown profile value maps to HD720P.
			Constants.VideoProfileType profile = ToVideoProfileType(maxProfile);
			mCallback.onUserVideoStart(userId, profile);
		}
	}

	@Override
	public void onUserVideoStop(long userId) {
		if (mCallback != null) {
			mCallback.onUserVideoStop(userId);
		}
	}

	@Override
	public void onUserVideoSubscribe(long userId, int result) {
		if (mCallback != null) {
			mCallback.onUserVideoSubscribe(userId, ToMediaSubscribeResult(result));
		}
	}

	@Override
	public void onUserAudioMute(long userId) {
		if (mCallback != null) {
			mCallback.onUserAudioMute(userId);
		}
	}

	@Override
	public void onUserAudioUnmute(long userId) {
		if (mCallback != null) {
			mCallback.onUserAudioUnmute(userId);
		}
	}

	@Override
	public void onUserVideoMute(long userId) {
		if (mCallback != null) {
			mCallback.onUserVideoMute(userId);
		}
	}

	@Override
	public void onUserVideoUnmute(long userId) {
		if (mCallback != null) {
			mCallback.onUserVideoUnmute(userId);
		}
	}

	@Override
	public void onUserScreenStart(long userId) {
		if (mCallback != null) {
			mCallback.onUserScreenStart(userId);
		}
	}

	@Override
	public void onUserScreenStop(long userId) {
		if (mCallback != null) {
			mCallback.onUserScreenStop(userId);
		}
	}

	@Override
	public void onUserScreenSubscribe(long userId, int result) {
		if (mCallback != null) {
			mCallback.onUserScreenSubscribe(userId, ToMediaSubscribeResult(result));
		}
	}

	@Override
	public void onUserScreenMute(long userId) {
		if (mCallback != null) {
			mCallback.onUserScreenMute(userId);
		}
	}

	@Override
	public void onUserScreenUnmute(long userId) {
		if (mCallback != null) {
			mCallback.onUserScreenUnmute(userId);
		}
	}

	@Override
	public void onWhiteboardAvailable() {
		PLogger.i(TAG, "RtcEngine.onWhiteboardAvailable");
		if (mCallback != null) {
			mCallback.onWhiteboardAvailable();
		}
	}

	@Override
	public void onWhiteboardUnavailable() {
		PLogger.i(TAG, "RtcEngine.onWhiteboardUnavailable");
		if (mCallback != null) {
			mCallback.onWhiteboardUnavailable();
		}
	}

	@Override
	public void onWhiteboardStart() {
		PLogger.i(TAG, "RtcEngine.onWhiteboardStart");
		if (mCallback != null) {
			mCallback.onWhiteboardStart();
		}
	}

	@Override
	public void onWhiteboardStop() {
		PLogger.i(TAG, "RtcEngine.onWhiteboardStop");
		if (mCallback != null) {
			mCallback.onWhiteboardStop();
		}
	}

	@Override
	public void onWhiteboardStart(String whiteboardId) {
		PLogger.i(TAG, "RtcEngine.onWhiteboardStart " + whiteboardId);
		if (mCallback != null) {
			mCallback.onWhiteboardStart(whiteboardId);
		}
	}

	@Override
	public void onWhiteboardStop(String whiteboardId) {
		PLogger.i(TAG, "RtcEngine.onWhiteboardStop " + whiteboardId);
		if (mCallback != null) {
			mCallback.onWhiteboardStop(whiteboardId);
		}

		// The app is notified first, then the local whiteboard with that id is closed; unknown ids
		// are ignored.
		RtcWhiteboardImpl whiteboard = mWhiteboardMap.get(whiteboardId);
		if (whiteboard != null) {
			whiteboard.close();
		}
	}

	@Override
	public void onFirstAudioDataReceived(long userId) {
		if (mCallback != null) {
			mCallback.onFirstAudioDataReceived(userId);
		}
	}

	@Override
	public void onFirstVideoDataReceived(long userId) {
		if (mCallback != null) {
			mCallback.onFirstVideoDataReceived(userId);
		}
	}

	@Override
	public void onFirstScreenDataReceived(long userId) {
		if (mCallback != null) {
			mCallback.onFirstScreenDataReceived(userId);
		}
	}

	@Override
	public void onFirstVideoFrameRendered(long userId) {
		if (mCallback != null) {
			mCallback.onFirstVideoFrameRendered(userId);
		}
	}

	@Override
	public void onFirstScreenFrameRendered(long userId) {
		if (mCallback != null) {
			mCallback.onFirstScreenFrameRendered(userId);
		}
	}

	@Override
	public void onAudioDeviceStateChanged(String deviceId, int deviceType, int deviceState) {
		if (mCallback != null) {
			// Unknown type codes map to Unknown and unknown state codes to Inactive.
			mCallback.onAudioDeviceStateChanged(deviceId, ToAudioDeviceType(deviceType), ToAudioDeviceState(deviceState));
		}
	}

	@Override
	public void onVideoDeviceStateChanged(String deviceId, int deviceType, int deviceState) {
		if (mCallback != null) {
			// Unknown type codes map to Unknown and unknown state codes to Removed.
			mCallback.onVideoDeviceStateChanged(deviceId, ToVideoDeviceType(deviceType), ToVideoDeviceState(deviceState));
		}
	}

	@Override
	public void onVideoCaptureStateChanged(String deviceId, int state) {
		if (mCallback != null) {
			// An unknown capture state maps to Unknown.
			mCallback.onVideoCaptureStateChanged(deviceId, ToVideoCaptureState(state));
		}
	}

	@Override
	public void onMessage(long userId, byte[] msg) {
		if (mCallback != null) {
		}
	}

	@Override
	public void onChannelFailover(int state) {
		PLogger.i(TAG, "RtcEngine.onChannelFailover, state=" + state);
		if (mCallback != null) {
			// 0 maps to Reconnecting and 1 to Success; 2 and any other code map to Failed. The
			// stream manager is notified before the app, and both happen only when mCallback is
			// set.
			Constants.FailoverState fs = Constants.FailoverState.Failed;
			switch (state) {
				case 0:
					fs = Constants.FailoverState.Reconnecting;
					break;
				case 1:
					fs = Constants.FailoverState.Success;
					break;
				case 2:
					fs = Constants.FailoverState.Failed;
					break;
			}

			mVideoStreamMgr.notifyChannelFailover(fs);
			mCallback.onChannelFailover(fs);
		}
	}

	@Override
	public void onActiveSpeakerListUpdated(long[] userIds) {
		if (mCallback != null) {
			mCallback.onActiveSpeakerListUpdated(userIds);
		}
	}

	@Override
	public void onAudioMixingStateChanged(long taskId, int state) {
		PLogger.i(TAG, "RtcEngine.onAudioMixingStateChanged, taskId=" + taskId + " state=" + state);
		// 0 maps to Started and any other code to Finished; events are dropped once doDestroy has
		// nulled the manager.
		if (mAudioMixingMgr != null) {
			AudioMixingState mixingState = AudioMixingState.Started;
			switch (state) {
				case 0:
					mixingState = AudioMixingState.Started;
					break;
				default:
					mixingState = AudioMixingState.Finished;
					break;
			}
			mAudioMixingMgr.onAudioMixingStateChanged(taskId, mixingState);
		}
	}

	@Override
	public void onVideoSnapshotCompleted(boolean succeed, long userId, String filename) {
		PLogger.i(TAG, "RtcEngine.onVideoSnapshotCompleted, succeed=" + succeed + " userId=" + userId + " filename=" + filename);
		if (mCallback != null) {
			mCallback.onVideoSnapshotCompleted(succeed, userId, filename);
		}
	}

	@Override
	public void onNetworkQuality(long userId, int quality) {
		if (mCallback != null) {
			// The quality code is converted by the network manager's mapping.
			mCallback.onNetworkQuality(userId, RtcNetworkMgrImpl.ToQualityRating(quality));
		}
	}

	@Override
	public void onAudioStartResult(int result) {
		if (mCallback != null) {
			mCallback.onAudioStartResult(QResult.valueOf(result));
		}
	}

	@Override
	public void onVideoStartResult(int result) {
		if (mCallback != null) {
			mCallback.onVideoStartResult(QResult.valueOf(result));
		}
	}

	@Override
	public void onScreenStartResult(int result) {
		if (mCallback != null) {
			mCallback.onScreenStartResult(QResult.valueOf(result));
		}
	}

	@Override
	public void onUserScreenResolutionChanged(long userId, int width, int height) {
		// Goes to the remote controller rather than the app callback.
		mRtcRemoteControllerImpl.onUserScreenResolutionChanged(userId, width, height);
	}

	@Override
	public void onUserAudioCallTypeChanged(long userId, int type) {
		if (mCallback != null) {
			mCallback.onUserAudioCallTypeChanged(userId, ToAudioCallType(type));
		}
	}

	@Override
	public void onCalloutResult(String phoneNo, int result) {
		if (mCallback != null) {
			mCallback.onCalloutResult(phoneNo, QResult.valueOf(result));
		}
	}

	@Override
	public void onUpdateEngineSettings(final String jsettings, final boolean forceUpdate) {
		PLogger.ni(TAG, "PanoMeeting.onUpdateEngineSettings");
		try {
			JSONObject settings = new JSONObject(jsettings);
			if (settings.has("AudioMode")) {
				final int audioMode = settings.getInt("AudioMode");
				if (audioMode != mAudioMode) {
					mAudioMode = audioMode;
					if (!mExAudioPlayerEnableStatus) {
						// audioMode is final so the UI-thread lambda captures the new value rather
						// than the field.
						ThreadUtils.runOnUiThread(() -> mAudioDeviceMgr.setAudioMode(audioMode));
					}
				}
			}

			mVideoHwEncoder = "";
			mVideoHwDecoder = "";
			if (settings.has("VideoHwEncoder")) {
				mVideoHwEncoder = settings.getString("VideoHwEncoder");
			}

			if (settings.has("VideoHwDecoder")) {
				mVideoHwDecoder = settings.getString("VideoHwDecoder");
			}
		} catch (JSONException e) {
			PLogger.ne(TAG, "PanoMeeting.onUpdateEngineSettings, e=" + e.toString());
		}

		if (forceUpdate) {
			PLogger.ni(TAG, "PanoMeeting.onUpdateEngineSettings, updateAndroidConfig");
			updateAndroidConfig(mNativeHandle, getRtcAndroidConfig());
		}
	}

	@Override
	public void onAudioDeviceChanged(int selectedAudioDevice, Set<Integer> availableAudioDevices) {
	}

	@Override
	public void onNetworkChanged(NetworkUtils.NetworkType type) {
		// Reached from NetworkChangeReceiver, and passes the type's int value to the native
		// engine.
		notifyNetworkChanged(mNativeHandle, type.getValue());
	}

	@Override
	public void onUserAudioLevel(RtcAudioLevel level) {
		// Native audio indications arrive here because setAudioIndication registered this object;
		// they reach the app only while its listener is set.
		if (mAudioIndicator != null) {
			mAudioIndicator.onUserAudioLevel(level);
		}
	}

	@Override
	public void onEchoDelayChanged(int newDelay) {
		if (mAudioIndicator != null) {
			mAudioIndicator.onEchoDelayChanged(newDelay);
		}
	}

	@Override
	public void onUserAudioControlMessageReceived(long userId, byte[] data) {
		if (mCallback != null) {
			mCallback.onUserAudioControlMessageReceived(userId, data);
		}
	}

	/*
	 * Constants Utils
	 * */
	static Constants.VideoProfileType ToVideoProfileType(int profile) {
		// Linear scan for the first enum constant with the matching value; unknown values give
		// HD720P. The converters below follow the same pattern, each with its own fallback.
		Constants.VideoProfileType profileType = Constants.VideoProfileType.HD720P;
		for (Constants.VideoProfileType prof : Constants.VideoProfileType.values()) {
			if (prof.getValue() == profile) {
				profileType = prof;
				break;
			}
		}
		return profileType;
	}

	private Constants.AudioDeviceType ToAudioDeviceType(int type) {
		Constants.AudioDeviceType result = Constants.AudioDeviceType.Unknown;
		for (Constants.AudioDeviceType val : Constants.AudioDeviceType.values()) {
			if (val.getValue() == type) {
				result = val;
				break;
			}
		}
		return result;
	}

	private Constants.AudioDeviceState ToAudioDeviceState(int state) {
		Constants.AudioDeviceState result = Constants.AudioDeviceState.Inactive;
		for (Constants.AudioDeviceState val : Constants.AudioDeviceState.values()) {
			if (val.getValue() == state) {
				result = val;
				break;
			}
		}
		return result;
	}

	private Constants.VideoDeviceType ToVideoDeviceType(int type) {
		Constants.VideoDeviceType result = Constants.VideoDeviceType.Unknown;
		for (Constants.VideoDeviceType val : Constants.VideoDeviceType.values()) {
			if (val.getValue() == type) {
				result = val;
				break;
			}
		}
		return result;
	}

	private Constants.VideoDeviceState ToVideoDeviceState(int state) {
		Constants.VideoDeviceState result = Constants.VideoDeviceState.Removed;
		for (Constants.VideoDeviceState val : Constants.VideoDeviceState.values()) {
			if (val.getValue() == state) {
				result = val;
				break;
			}
		}
		return result;
	}

	static Constants.VideoCaptureState ToVideoCaptureState(int state) {
		Constants.VideoCaptureState result = Constants.VideoCaptureState.Unknown;
		for (Constants.VideoCaptureState val : Constants.VideoCaptureState.values()) {
			if (val.getValue() == state) {
				result = val;
				break;
			}
		}
		return result;
	}

	static MediaSubscribeResult ToMediaSubscribeResult(int result) {
		MediaSubscribeResult r = MediaSubscribeResult.Success;
		for (MediaSubscribeResult val : MediaSubscribeResult.values()) {
			if (val.getValue() == result) {
				r = val;
				break;
			}
		}
		return r;
	}

	static DeviceRating ToDeviceRating(int rating) {
		DeviceRating r = DeviceRating.Unavailable;
		for (DeviceRating val : DeviceRating.values()) {
			if (val.getValue() == rating) {
				r = val;
				break;
			}
		}
		return r;
	}

	static Constants.UserLeaveReason toUserLeaveReason(int reason) {
		Constants.UserLeaveReason r = Constants.UserLeaveReason.Normal;
		for (Constants.UserLeaveReason val : Constants.UserLeaveReason.values()) {
			if (val.getValue() == reason) {
				r = val;
				break;
			}
		}
		return r;
	}

	private static Constants.AudioCallType ToAudioCallType(int type) {
		Constants.AudioCallType result = Constants.AudioCallType.VoIP;
		for (Constants.AudioCallType val : Constants.AudioCallType.values()) {
			if (val.getValue() == type) {
				result = val;
				break;
			}
		}
		return result;
	}

	/**
	 * Instance natives take mNativeHandle as their first argument; their int results are turned
	 * into QResult by the callers.
	 */
	private native long createRtcEngine(Context ctx, RtcAndroidConfig config);

	private native void destroyRtcEngine(long handle);

	private native int initRtcEngine(long handle, RtcEngineConfigImpl config, RtcEngineCallbackImpl callback);

	private native int updateAndroidConfig(long handle, RtcAndroidConfig config);

	private native int joinChannel(long handle, String channelId, long userId, RtcChannelConfigImpl config);

	private native int leaveChannel(long handle);

	private native int startAudio(long handle);

	private native int stopAudio(long handle);

	private native int startVideo(long handle, ProxyVideoRender render, int profileType, boolean frontCamera);

	private native int startScreen(long handle);

	private native int stopScreen(long handle);

	private native int stopVideo(long handle);

	private native int startPreview(long handle, VideoSink render, int profileType, boolean frontCamera);

	private native int switchCamera(long handle);

	private native int stopPreview(long handle);

	private native int subscribeAudio(long handle, long userId);

	private native int unsubscribeAudio(long handle, long userId);

	private native int subscribeVideo(long handle, long userId, ProxyVideoRender render, int profileType);

	private native int unsubscribeVideo(long handle, long userId);

	private native int muteAudio(long handle);

	private native int unmuteAudio(long handle);

	private native int muteVideo(long handle);

	private native int unmuteVideo(long handle);

	private native int subscribeScreen(long handle, long userId, VideoSink render);

	private native int unsubscribeScreen(long handle, long userId);

	private native int snapshotVideo(long handle, String outputDir, long userId, int format, boolean mirror);

	private native int setBoolOption(long handle, int type, boolean value);

	private native int setIntOption(long handle, int type, int value);

	private native int startAudioDump(long handle, String fileName, long maxDumpSize);

	private native int stopAudioDump(long handle);

	private native int setAudioEqualization(long handle, int option);

	private native int setAudioReverb(long handle, int option);

	private native int setAudioProfile(long handle, int sampleRate, int channel, int encodeBitrate);

	private native int setVideoFrameRate(long handle, int frameRateType);

	private native int sendFeedback(long handle, int type, String productName, String description,
									String contact, String extraInfo, boolean uploadLogs);

	private native int sendAudioControlMessage(long handle, byte[] data);

	private native int queryDeviceRating(long handle);

	private native int setMediaStatsObserver(long handle, RtcJsonStatsObserver observer);

	private native int setAudioIndication(long handle, RtcAudioIndication indication, int intervalMs);

	private native int setMediaProcessor(long handle, int type, RtcAudioExProcessor processor);

	private native int setParameters(long handle, String params);

	private native int switchWhiteboard(long handle, String whiteboardId);

	/**
	 * Called in the constructor before createRtcEngine, so it needs no handle.
	 */
	private native String nativeGetSdkVersion();

	private native void notifyNetworkChanged(long handle, int type);

	private native String getCameraDeviceId(long handle, boolean frontCamera);

	private native int getDevicePosition(long handle);

	/**
	 * Static natives without a handle act process-wide rather than on one engine.
	 */
	private static native void setAndroidInfo(String release, String model, String manufacturer, String board);

	private native static void updateNetworkType(int type);

	private static native boolean nativeWhiteboardSupported();

	private native int callout(long handle, String phoneNo, boolean bindToUser);

	private native int dropCall(long handle, String phoneNo);

	private native void setPanoCoursePageFactory(long handle, Object factory);

	/*
	 * Native loader
	 * */
	private static boolean loadNativeLibrary() {
		boolean loaded = true;
		try {
			System.loadLibrary("panortc");
		} catch (UnsatisfiedLinkError err) {
			loaded = false;
			Log.e(TAG, "Failed to load native library: panortc, e=" + err);
			err.printStackTrace();
		}
		return loaded;
	}

	public static boolean initNativeLibs() {
		// A failed load is retried on each call until one succeeds, after which the cached true is
		// returned. Native methods of this class resolve only after the load, so it has to succeed
		// before any of them run.
		if (!sNativeInited) {
			sNativeInited = loadNativeLibrary();
		}
		return sNativeInited;
	}

	@Override
	public void onScreenPermissionRequest(boolean granted) {
		// The screen capture activity calls this with the user's answer. Granted starts native
		// capture, whose result arrives through onScreenStartResult; denied reports AuthFailed to
		// the app without any native call.
		if (granted) {
			startScreen(mNativeHandle);
		} else {
			if (mCallback != null) {
				mCallback.onScreenStartResult(QResult.AuthFailed);
			}
		}
	}
}
