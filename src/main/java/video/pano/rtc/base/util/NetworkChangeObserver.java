/*
 * A one-method callback that NetworkChangeReceiver calls with the new network type.
 */
package video.pano.rtc.base.util;

public interface NetworkChangeObserver {
    void onNetworkChanged(NetworkUtils.NetworkType type);
}
