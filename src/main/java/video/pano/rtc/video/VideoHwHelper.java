/*
 * Decides whether the device offers an H.264 hardware encoder or decoder. Each public check first
 * rejects devices whose Build.MODEL exactly equals a listed model. findCodecForType then walks the
 * platform codec list and keeps only codecs of the wanted direction that list the codec's MIME
 * type. It accepts the first of these whose name begins with a known vendor prefix. No state is
 * kept between calls, so each call queries the codec list again.
 */
package video.pano.rtc.video;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.Arrays;

import video.pano.rtc.impl.PLogger;

public class VideoHwHelper {
    private static final String TAG = "VideoHwHelper";

    /**
     * Matched against Build.MODEL with exact, case-sensitive equality, so a model string with any
     * extra suffix is not caught.
     */
    private static final String[] H264_HW_ENCODE_BLACKLIST = new String[] {
            "SAMSUNG-SGH-I337",
            "Nexus 7",
            "Nexus 4",
            "P6-C00",
            "HM 2A",
            "XT105",
            "XT109",
            "XT1060",
            "vivo Y67A",
            "PAFM00"
    };
    private static final String[] H264_HW_DECODE_BLACKLIST = new String[] {
            "SAMSUNG-SGH-I337",
            "Nexus 7",
            "Nexus 4",
            "P6-C00",
            "HM 2A",
            "XT105",
            "XT109",
            "XT1060",
            "vivo Y67A",
            "PAFM00"
    };

    private static final String[] supportedH264HwCodecPrefixes =
            {"OMX.qcom.", "OMX.Exynos.", "OMX.MTK.", "OMX.IMG.TOPAZ.", "OMX.hisi.", "OMX.k3.", "OMX.amlogic.", "OMX.rk."};

    /**
     * Support H264 hardware encoder
     * @return true if supported
     */
    public static boolean hasH264HwEncoder() {
        if (Arrays.asList(H264_HW_ENCODE_BLACKLIST).contains(Build.MODEL)) {
            return false; // Don't use HW encoder
        }
        return findCodecForType(VideoHwCodecType.H264, true);
    }

    /**
     * Support H264 hardware decoder
     * @return true if supported
     */
    public static boolean hasH264HwDecoder() {
        if (Arrays.asList(H264_HW_DECODE_BLACKLIST).contains(Build.MODEL)) {
            return false; // Don't use HW decoder
        }
        return findCodecForType(VideoHwCodecType.H264, false);
    }

    private static boolean findCodecForType(final VideoHwCodecType codec, final boolean encode) {
        // Before KitKat no codec is reported, and the list is not queried.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }

        MediaCodecInfo[] codecInfos = getCodecInfos();
        if (codecInfos == null) {
            PLogger.i(TAG, "Cannot retrieve codec info.");
            return false;
        }

        for (MediaCodecInfo info : codecInfos) {
            // && binds tighter than ||, so this skips null entries and codecs of the other
            // direction: an encoder search drops decoders, and a decoder search drops encoders.
            if (info == null || encode && !isEncoder(info) || !encode && isEncoder(info)) {
                continue;
            }

            for (String mimeType : info.getSupportedTypes()) {
                if (codec.mimeType().equals(mimeType) && isHardwareSupported(info, codec)) {
                    String type = encode ? "encoder" : "decoder";
                    PLogger.d(TAG, "Found available " + type + ": " + info.getName());
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isEncoder(final MediaCodecInfo codecInfo) {
        return (codecInfo != null && codecInfo.isEncoder());
    }

    @SuppressWarnings("deprecation")
    private static MediaCodecInfo[] getCodecInfos() {
        // From API 22 on, the MediaCodecList instance API with REGULAR_CODECS is used; API 21 and
        // older fall back to the static per-index calls.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            return mediaCodecList.getCodecInfos();
        }
        MediaCodecInfo[] infos = new MediaCodecInfo[MediaCodecList.getCodecCount()];
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            // A failed lookup leaves that slot null, which findCodecForType skips.
            try {
                infos[i] = MediaCodecList.getCodecInfoAt(i);
            } catch (Exception e) {
                //ignore
            }
        }
        return infos;
    }

    /**
     * Only the H264 case checks names; any other codec type falls through to false. E.g.
     * "OMX.qcom.video.encoder.avc" starts with "OMX.qcom." and returns true, while
     * "OMX.google.h264.encoder" matches no prefix.
     */
    private static boolean isHardwareSupported(final MediaCodecInfo codecInfo, VideoHwCodecType codec) {
        String name = codecInfo.getName();
        switch (codec) {
            case H264:
                for (String coderPrefix : supportedH264HwCodecPrefixes) {
                    if (name.startsWith(coderPrefix)) {
                        return true;
                    }
                }
                break;
        }
        return false;
    }
}
