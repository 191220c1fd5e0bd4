/*
 * Keeps one DeviceFilters entry per device id in a map; the setters create or update entries and
 * never draw anything. filterFrame runs on the delivering GL thread and reads the entry for the
 * frame's device. transFilterParamIfDynamic and closeFilterIfDynamic copy or drop dynamic entries
 * when the camera changes. The brightness filter is created when brightness is enabled,
 * initialised on its first drawn frame, and released by destroyBrightnessFilter. Nothing here
 * locks the map.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.RtcVideoTextureFilter;
import com.welvavia.rtc.api.RtcVideoTextureFilterConfig;
import com.welvavia.rtc.api.model.BuiltinTransformParams;
import com.welvavia.rtc.api.model.FaceBeautifyParams;
import com.welvavia.rtc.api.model.QuadTransformParams;
import com.welvavia.rtc.api.model.VideoBrightnessParams;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

import video.pano.EglBase;
import video.pano.VideoFrame;
import video.pano.rtc.impl.PLogger;
import video.pano.rtc.video.GPUImageExtBrightnessFilter;

/**
 * The local video filters, kept per capture device id. A device's filters are "dynamic" when they
 * were set for whichever camera stream 0 uses (they follow it on a camera change), and bound when
 * they were set for that device explicitly. The brightness filter is a GL filter, so it only
 * holds GL resources once frames are drawn through it. In texture mode local frames are drawn
 * through the brightness filter and then the app's texture filter of their device; face beautify
 * and the transforms are only kept.
 */
public class RtcVideoFilterMgrImpl {
    private static final String TAG = "RtcVideoFilterMgrImpl";

    /** Two passes of an edge-preserving smoothing (horizontal, then vertical) plus brightness. */
    private static final String BRIGHTNESS_VERTEX_SHADER =
            "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 textureTransform;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n"
            + "}\n";
    /**
     * Both fragment shaders prepend their own declaration of inputImageTexture, so this body
     * cannot compile alone. Each of the 8 neighbours at offsets -4..4 along singleStepOffset (0 is
     * skipped) gets a distance falloff times a colour-similarity term. At i=2 the falloff is
     * 1-2/5=0.6; if that neighbour's colour distance times distanceNormalizationFactor is 0.5, its
     * weight is 0.6*0.5=0.3. The centre weighs 1, so flat areas average out while edges keep
     * mostly the centre. Brightness is added afterwards, the result is clamped to 0..1, and alpha
     * comes from the centre.
     */
    private static final String BRIGHTNESS_FRAGMENT_BODY =
            "varying vec2 textureCoordinate;\n"
            + "uniform float brightness;\n"
            + "uniform float distanceNormalizationFactor;\n"
            + "uniform vec2 singleStepOffset;\n"
            + "void main() {\n"
            + "    vec4 center = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 sum = center;\n"
            + "    float weightSum = 1.0;\n"
            + "    for (int i = -4; i <= 4; i++) {\n"
            + "        if (i == 0) continue;\n"
            + "        vec4 neighbour = texture2D(inputImageTexture, textureCoordinate + float(i) * singleStepOffset);\n"
            + "        float weight = (1.0 - abs(float(i)) / 5.0)\n"
            + "                * (1.0 - min(distance(center, neighbour) * distanceNormalizationFactor, 1.0));\n"
            + "        sum += neighbour * weight;\n"
            + "        weightSum += weight;\n"
            + "    }\n"
            + "    gl_FragColor = vec4(clamp(sum.rgb / weightSum + vec3(brightness), 0.0, 1.0), center.a);\n"
            + "}\n";
    /**
     * Used for camera textures bound as external OES images; the #extension directive has to come
     * before any other statement.
     */
    private static final String BRIGHTNESS_FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + BRIGHTNESS_FRAGMENT_BODY;
    private static final String BRIGHTNESS_FRAGMENT_SHADER_2D =
            "precision mediump float;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + BRIGHTNESS_FRAGMENT_BODY;
    /** The whole output as a triangle strip, and the texture coordinates of its corners. */
    private static final FloatBuffer QUAD = floats(-1, -1, 1, -1, -1, 1, 1, 1);
    /**
     * Corner i of QUAD samples corner i here, so (-1,-1) reads texture coordinate (0,0) before
     * textureTransform is applied. Every device's filter uses the same two buffers.
     */
    private static final FloatBuffer QUAD_TEXTURE = floats(0, 0, 1, 0, 0, 1, 1, 1);

    /** The filter settings of one capture device. */
    private static class DeviceFilters {
        /**
         * True when the entry follows the camera and may be copied by transFilterParamIfDynamic or
         * dropped by closeFilterIfDynamic. False entries stay bound to their device.
         */
        boolean dynamic;
        /**
         * Face beautify values and the two transforms below are only stored and copied;
         * filterFrame never reads them.
         */
        boolean faceBeautifyEnabled;
        float faceBeautifyIntensity;
        BuiltinTransformParams builtinTransform;
        QuadTransformParams quadTransform;
        /**
         * The last params given. The filter below exists only while these are non-null and
         * enabled; see applyBrightness.
         */
        VideoBrightnessParams brightness;
        GPUImageExtBrightnessFilter brightnessFilter;
        /** The size the brightness filter draws at, 0 until its first draw initialises it. */
        int brightnessWidth;
        int brightnessHeight;
        /**
         * Drawn after the brightness filter in filterFrame; the config next to it is only stored.
         */
        RtcVideoTextureFilter textureFilter;
        RtcVideoTextureFilterConfig textureFilterConfig;
    }

    /**
     * Keyed by device id exactly as given. A frame whose id has no entry is returned untouched.
     */
    private final HashMap<String, DeviceFilters> mFilters = new HashMap<>();
    /**
     * When null, all drawing is switched off: filterFrame returns every frame unchanged, although
     * the setters still store settings.
     */
    private final EglBase.Context mEglSharedContext;

    /**
     * @param eglSharedContext the engine's shared EGL context, null when texture mode is off
     */
    RtcVideoFilterMgrImpl(EglBase.Context eglSharedContext) {
        mEglSharedContext = eglSharedContext;
    }

    /**
     * Draws a local frame of deviceId through the device's filters, on the thread that delivers it,
     * where the engine's GL context is current. Returns the frame itself when nothing was drawn (an
     * I420 frame, no texture mode, no filters), else a new frame carrying the texture the filters
     * returned, which the caller releases.
     */
    VideoFrame filterFrame(VideoFrame frame, String deviceId) {
        DeviceFilters filters = mFilters.get(deviceId);
        // Only texture frames can be drawn, so an I420 frame passes through even when filters are
        // set.
        if (mEglSharedContext == null || filters == null || !(frame.getBuffer() instanceof VideoFrame.TextureBuffer)) {
            return frame;
        }
        VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer) frame.getBuffer();
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        int textureId = buffer.getTextureId();
        if (filters.brightnessFilter != null) {
            // A width of 0 marks a filter not yet initialised on the GL thread, so onInit runs
            // once, on its first drawn frame. destroyBrightnessFilter resets the width to 0, so a
            // replacement filter starts over.
            if (filters.brightnessWidth == 0) {
                filters.brightnessFilter.onInit();
            }
            // Any size change, including the first frame (where 0 differs), resizes both output
            // and input framebuffer before the draw. For example, a 1280x720 stream that switches
            // to 640x480 runs both steps again.
            if (width != filters.brightnessWidth || height != filters.brightnessHeight) {
                filters.brightnessFilter.onOutputSizeChanged(width, height);
                filters.brightnessFilter.initGPUImageInputFrameBuffer(width, height);
                filters.brightnessWidth = width;
                filters.brightnessHeight = height;
            }
            // QUAD and QUAD_TEXTURE cover the whole frame, so the returned texture holds the full
            // filtered frame at width x height.
            textureId = filters.brightnessFilter.onDrawToTexture(textureId, QUAD, QUAD_TEXTURE);
        }
        if (filters.textureFilter != null) {
            // Receives the brightness output when that filter ran, otherwise the camera texture.
            // The app filter returns the id to use next, which may be the same id.
            textureId = filters.textureFilter.onProcessTexture(textureId, width, height);
        }
        // The same id means neither filter produced a new texture, so no new frame is built and
        // the caller has nothing extra to release.
        if (textureId == buffer.getTextureId()) {
            return frame;
        }
        // Wraps the final texture with the original rotation and timestamp. The local proxy in the
        // stream manager releases this new frame after forwarding it.
        return new VideoFrame(buffer.withTextureId(textureId), frame.getRotation(), frame.getTimestampNs());
    }

    /**
     * Carries no dynamic flag, so a new entry is created dynamic while an existing entry keeps its
     * flag. Always returns OK.
     */
    QResult setFaceBeautifyEnable(boolean enabled, String deviceId) {
        getOrCreate(deviceId).faceBeautifyEnabled = enabled;
        return QResult.OK;
    }

    /**
     * Follows the same entry rule as setFaceBeautifyEnable; the intensity is stored without any
     * range check.
     */
    QResult updateFaceBeautifyIntensity(float intensity, String deviceId) {
        getOrCreate(deviceId).faceBeautifyIntensity = intensity;
        return QResult.OK;
    }

    /**
     * A null filter clears the device's texture filter.
     */
    QResult setLocalVideoFilter(RtcVideoTextureFilter filter, RtcVideoTextureFilterConfig config, String deviceId, boolean dynamic) {
        // Also overwrites the flag of an existing entry, so a later call with dynamic=true turns
        // an explicitly bound device into a dynamic one.
        DeviceFilters filters = getOrCreate(deviceId, dynamic);
        filters.textureFilter = filter;
        filters.textureFilterConfig = config;
        return QResult.OK;
    }

    QResult setFaceBeautify(FaceBeautifyParams params, String deviceId, boolean dynamic) {
        DeviceFilters filters = getOrCreate(deviceId, dynamic);
        // params is dereferenced here, so null throws. Its two fields are copied rather than
        // keeping the object.
        filters.faceBeautifyEnabled = params.enable;
        filters.faceBeautifyIntensity = params.intensity;
        return QResult.OK;
    }

    QResult setBuiltinTransform(BuiltinTransformParams params, String deviceId, boolean dynamic) {
        // Keeps the caller's params object itself, so later changes to that object show here; null
        // clears the setting.
        getOrCreate(deviceId, dynamic).builtinTransform = params;
        return QResult.OK;
    }

    QResult setQuadTransform(QuadTransformParams params, String deviceId, boolean dynamic) {
        getOrCreate(deviceId, dynamic).quadTransform = params;
        return QResult.OK;
    }

    /**
     * Enabling creates the device's brightness filter (once) and applies the values; disabling
     * destroys it.
     */
    QResult setVideoBrightness(VideoBrightnessParams params, String deviceId, boolean dynamic) {
        DeviceFilters filters = getOrCreate(deviceId, dynamic);
        filters.brightness = params;
        // A null params counts as disabled and destroys the device's brightness filter.
        applyBrightness(filters);
        return QResult.OK;
    }

    /**
     * Copies the dynamic filter settings of oldDeviceId to newDeviceId, unless the new device has
     * filters bound to it.
     */
    void transFilterParamIfDynamic(String oldDeviceId, String newDeviceId) {
        DeviceFilters from = mFilters.get(oldDeviceId);
        DeviceFilters existing = mFilters.get(newDeviceId);
        // Nothing is copied when the old device has no entry, its entry is bound, or the new
        // device has a bound entry. Example: old dynamic and new absent gives a copy; old dynamic
        // and new bound leaves both as they are.
        if (from == null || !from.dynamic || (existing != null && !existing.dynamic)) {
            return;
        }
        PLogger.i(TAG, "transFilterParamIfDynamic, " + oldDeviceId + " -> " + newDeviceId);
        if (existing != null) {
            // Releases the replaced entry's brightness filter before the map drops its only
            // reference to it.
            destroyBrightnessFilter(existing);
        }
        // Copies into a fresh entry instead of moving: the old entry stays in the map, and both
        // entries share the same params and texture filter objects.
        DeviceFilters to = new DeviceFilters();
        to.dynamic = true;
        to.faceBeautifyEnabled = from.faceBeautifyEnabled;
        to.faceBeautifyIntensity = from.faceBeautifyIntensity;
        to.builtinTransform = from.builtinTransform;
        to.quadTransform = from.quadTransform;
        to.brightness = from.brightness;
        to.textureFilter = from.textureFilter;
        to.textureFilterConfig = from.textureFilterConfig;
        // The brightness filter is not shared: applyBrightness creates a new one for the new
        // device, and it initialises on its first draw there.
        applyBrightness(to);
        mFilters.put(newDeviceId, to);
    }

    /**
     * Removes the filters of deviceId if they are dynamic.
     */
    void closeFilterIfDynamic(String deviceId) {
        DeviceFilters filters = mFilters.get(deviceId);
        if (filters != null && filters.dynamic) {
            // The filter is destroyed before removal because this entry is its only holder.
            destroyBrightnessFilter(filters);
            mFilters.remove(deviceId);
        }
    }

    /**
     * Destroys every brightness filter, bound or dynamic, then empties the map; any later setter
     * starts a new entry.
     */
    void release() {
        for (DeviceFilters filters : mFilters.values()) {
            destroyBrightnessFilter(filters);
        }
        mFilters.clear();
    }

    /** For calls that carry no dynamic flag: a new device entry counts as dynamic. */
    private DeviceFilters getOrCreate(String deviceId) {
        DeviceFilters filters = mFilters.get(deviceId);
        if (filters == null) {
            filters = new DeviceFilters();
            filters.dynamic = true;
            mFilters.put(deviceId, filters);
        }
        return filters;
    }

    /**
     * Always overwrites the flag, whether the entry is new or already existed.
     */
    private DeviceFilters getOrCreate(String deviceId, boolean dynamic) {
        DeviceFilters filters = getOrCreate(deviceId);
        filters.dynamic = dynamic;
        return filters;
    }

    private static void applyBrightness(DeviceFilters filters) {
        VideoBrightnessParams params = filters.brightness;
        if (params == null || !params.enable) {
            destroyBrightnessFilter(filters);
            return;
        }
        // An existing filter is reused and only gets new values, so its initialised GL state and
        // size survive a brightness change.
        if (filters.brightnessFilter == null) {
            filters.brightnessFilter = new GPUImageExtBrightnessFilter(BRIGHTNESS_VERTEX_SHADER, BRIGHTNESS_FRAGMENT_SHADER_OES,
                    BRIGHTNESS_VERTEX_SHADER, BRIGHTNESS_FRAGMENT_SHADER_2D, true);
        }
        filters.brightnessFilter.setBrightness(params.brightness);
        filters.brightnessFilter.setDistanceNormalizationFactor(params.distanceNormalizationFactor);
    }

    /** GPUImageInput.destroy makes no GL call for a filter that was never initialized. */
    private static void destroyBrightnessFilter(DeviceFilters filters) {
        // Zeroing the size makes any later filter for this entry run onInit again on its first
        // draw.
        if (filters.brightnessFilter != null) {
            filters.brightnessFilter.destroy();
            filters.brightnessFilter = null;
            filters.brightnessWidth = 0;
            filters.brightnessHeight = 0;
        }
    }

    private static FloatBuffer floats(float... values) {
        // A direct buffer in native byte order at 4 bytes per float, which is how GL reads client
        // arrays. Resetting the position to 0 after put makes reading start at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
