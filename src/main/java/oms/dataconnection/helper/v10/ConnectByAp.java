/*
 * Brings up a data connection on a named access point and blocks until the platform reports a
 * result or the timeout runs out. The two public connect overloads read the username and password
 * (and, when given an id, the APN) from the data connection settings. They hand these to a private
 * connect that installs a status listener, opens the connection and waits. The listener callbacks
 * and the waiting thread share mNetworkUp, mNetworkRetry and a semaphore that starts with no
 * permits; each callback that signals releases one permit. release and disconnect close an open
 * connection and clear mNetworkUp.
 */
package oms.dataconnection.helper.v10;

import android.content.Context;
import android.database.Cursor;
import android.net.DataConnection;
import android.provider.Settings;
import android.util.Log;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

// 根据设定的APN进行网络链接
public class ConnectByAp {
    private static final String TAG = ConnectByAp.class.getSimpleName();

    public ConnectByAp(Context context) {
        mContext = context;
        mDataConnection = DataConnection.getInstance();
    }

    /**
     *  根据APN进行网络链接
     * @param apn 用于判断指定的网络连接类型
     */
    public boolean connect(String apn, long millisec) {
        String username = null;
        String password = null;

        // Only the first matching row is read; when the cursor is null or empty the credentials
        // stay null and the connection is tried without them.
        Cursor cursor = Settings.Data_connection.getConnectionByApnName(
                mContext.getContentResolver(), apn);
        if (cursor != null && cursor.moveToNext()) {
            username = cursor.getString(cursor.getColumnIndex("username"));
            password = cursor.getString(cursor.getColumnIndex("password"));
        }
        if (cursor != null) {
            cursor.close();
        }

        return connect(apn, username, password, millisec, false);
    }

    public boolean connect(int apId, long millisec) {
        String apn = null;
        String username = null;
        String password = null;

        // An unknown id leaves apn null, so the private connect returns false at once.
        Cursor cursor = Settings.Data_connection.getConnectionByID(
                mContext.getContentResolver(), apId);
        if (cursor != null && cursor.moveToNext()) {
            apn = cursor.getString(cursor.getColumnIndex("APN"));
            username = cursor.getString(cursor.getColumnIndex("username"));
            password = cursor.getString(cursor.getColumnIndex("password"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return connect(apn, username, password, millisec, false);
    }

    /**
     * 链接网络方法
     */
    private boolean connect(String apn, String username, String password,
            long millisec, boolean beRetry) {
        if (apn == null) {
            return false;
        }

        // The listener of a retry attempt never asks for another retry; recursion goes at most one
        // level deep.
        mDataConnection
                .setNetworkStatusListener(new DataConnection.OnNetworkStatusListener() {
                    /**
                     * 网络打开结果
                     */
                    @Override
                    public void onOpenResult(boolean result) {
                        Log.d(TAG, "networking open result --> " + result);
                        mNetworkUp = result;
                        notifyState();
                    }

                    /**
                     * 网络状态变化
                     */
                    @Override
                    public void onStatusChanged(int status) {
                        Log.d(TAG, "networking status changed --> " + status);
                        // Status 2748 only marks the network down; it neither asks for a retry nor
                        // wakes the waiting thread.
                        if (status == 2748) {
                            mNetworkUp = false;
                        } else {
                            // Any other nonzero status counts as up without waking the waiter;
                            // zero on a first attempt sets the retry flag and wakes it.
                            mNetworkUp = (status != 0 ? true
                                    : false);
                            if (!mNetworkUp && !beRetry) {
                                mNetworkRetry = true;
                                notifyState();
                                Log.d(TAG, "retry connecting ...");
                            }
                        }
                    }
                });

        // 已连接到其他APN时断开现有链接
        if (mDataConnection.connectionOpened()) {
            // A connection already open on the same APN is reused and true is returned at once
            // without waiting; a different or unknown APN is closed first.
            String apnName = mDataConnection.getApn();
            if (apnName == null || !apnName.equals(apn)) {
                disconnect();
            } else {
                mNetworkUp = true;
                return true;
            }
        }
        // The platform timeout is in whole seconds, so 5000 ms becomes 5 and anything under 1000
        // ms becomes 0.
        mDataConnection.setTimeOut((int) (millisec / 1000));
        mNetworkUp = mDataConnection.openConnection(mContext, apn, username,
                password);
        if (mNetworkUp == false) {
            return false;
        }
        // The retry flag is cleared before waiting, so only a zero status reported after this
        // point can trigger the retry below.
        mNetworkRetry = false;
        waitNotification(millisec);
        // A retry happens only when a zero status set the flag and the network is still down once
        // the wait ends; a failed open result alone does not retry.
        if (mNetworkUp == false && mNetworkRetry == true) {
            return connect(apn, username, password, millisec, true);
        }
        return mNetworkUp;
    }

    private void waitNotification(long millisec) {
        // The timeout is split into about 100 slices: 5000 ms gives 50 ms per wait and at most 99
        // waits (about 4950 ms), any timeout up to 100 ms gives 1 ms waits, and a non-positive
        // timeout uses 300 ms waits.
        long try_delay = 0;
        if (millisec <= 0) {
            try_delay = 300;
        } else if (millisec <= 100) {
            try_delay = 1;
        } else {
            try_delay = millisec / 100;
        }

        int i = 1;
        while (i < 100) {
            if (waitState(try_delay)) {
                break;
            } else {
                // With a non-positive timeout the counter never advances, so the loop keeps
                // waiting until a notification arrives.
                if (millisec > 0) {
                    i++;
                }
            }
        }
    }

    public void release() {
        // Unlike disconnect, when a connection is open the listener is removed before closing, so
        // no later status callback changes this object's flags.
        if (mDataConnection.connectionOpened()) {
            mDataConnection.setNetworkStatusListener(null);
            mDataConnection.closeConnection();
        }
        mNetworkUp = false;
    }

    public void disconnect() {
        if (mDataConnection.connectionOpened()) {
            mDataConnection.closeConnection();
            Log.d(TAG, "connection will be closed");
        }
        mNetworkUp = false;
    }

    /**
     *  等待网络状态通知
     */
    private boolean waitState(long millisec) {
        boolean result = false;
        try {
            // A positive delay waits at most that long for a permit; otherwise the call blocks
            // until one is released. An interrupt counts as no notification.
            if (millisec > 0) {
                result = semaphore.tryAcquire(millisec, TimeUnit.MILLISECONDS);
            } else {
                semaphore.acquire();
                result = true;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return result;
    }

    /**
     * Each call adds one permit, so a notification given before the wait starts is still taken by
     * it.
     */
    private void notifyState() {
        semaphore.release();
    }

    private Context mContext;
    private DataConnection mDataConnection;
    private boolean mNetworkUp; // 网络是否已经启动
    private boolean mNetworkRetry; // 是否需要重新尝试连接网络
    private Semaphore semaphore = new Semaphore(0);
}
