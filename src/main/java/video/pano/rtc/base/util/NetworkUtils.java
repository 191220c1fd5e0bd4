/*
 * Maps the active network reported by ConnectivityManager onto the NetworkType numbers used by the
 * receiver and native code.
 */
package video.pano.rtc.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    /**
     * Network type as sent to native code: None 0 (not connected), Wifi 1, Mobile 2, Ethernet 3,
     * Unknown 4 (connected through any other transport).
     */
    public enum NetworkType {
        /**
         * getValue hands out the numbers, not the declaration order, so a new type needs a new
         * number.
         */
        None(0),
        Wifi(1),
        Mobile(2),
        Ethernet(3),
        Unknown(4);

        private final int mValue;

        NetworkType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    private NetworkUtils() {
    }

    /**
     * @return the type of the active network, None when there is none or it is not connected
     */
    public static NetworkType getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that exists but is still connecting counts as None.
        if (info == null || !info.isConnected()) {
            return NetworkType.None;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.Wifi;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.Mobile;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.Ethernet;
            // Any other transport, for example bluetooth tethering or VPN, gives Unknown.
            default:
                return NetworkType.Unknown;
        }
    }
}
