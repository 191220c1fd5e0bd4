/*
 * A broadcast receiver that reduces connectivity broadcasts to real changes of network type and
 * forwards them to one observer. It does not register itself, so the caller must register it for
 * CONNECTIVITY_ACTION and set the observer.
 */
package video.pano.rtc.base.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * On each CONNECTIVITY_ACTION broadcast, reads the network type and tells the observer when it
 * differs from the last one seen (the first one is read at construction).
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private final Context mContext;
    /**
     * Starts as the type at construction, so a broadcast that repeats the current state is not
     * reported.
     */
    private NetworkUtils.NetworkType mLastType;
    private NetworkChangeObserver mObserver;

    public NetworkChangeReceiver(Context context) {
        mContext = context;
        mLastType = NetworkUtils.getConnectivityStatus(context);
    }

    public void setNetworkChangeObserver(NetworkChangeObserver observer) {
        mObserver = observer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        // Reads the type with the constructor's context, not the broadcast's.
        NetworkUtils.NetworkType type = NetworkUtils.getConnectivityStatus(mContext);
        if (type != mLastType) {
            // mLastType is updated even without an observer, so an observer set later hears only
            // changes after that point.
            mLastType = type;
            if (mObserver != null) {
                mObserver.onNetworkChanged(type);
            }
        }
    }
}
