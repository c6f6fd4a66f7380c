/*
 * Stand-in for the OMS phone platform's data connection, which Android lacks. The device here
 * has one access point, this machine's own connection: opening it succeeds at once and is
 * reported to the listener.
 */
package android.net;

import android.content.Context;

public class DataConnection {
    public interface OnNetworkStatusListener {
        void onOpenResult(boolean result);

        void onStatusChanged(int status);
    }

    private static final DataConnection INSTANCE = new DataConnection();

    private OnNetworkStatusListener mListener;
    private String mApn;

    public static DataConnection getInstance() {
        return INSTANCE;
    }

    public synchronized void setNetworkStatusListener(OnNetworkStatusListener listener) {
        mListener = listener;
    }

    public synchronized boolean connectionOpened() {
        return mApn != null;
    }

    public synchronized String getApn() {
        return mApn;
    }

    public void setTimeOut(int seconds) {
    }

    public synchronized boolean openConnection(Context context, String apn, String username,
            String password) {
        mApn = apn;
        if (mListener != null) {
            mListener.onOpenResult(true);
        }
        return true;
    }

    public synchronized void closeConnection() {
        mApn = null;
    }
}
