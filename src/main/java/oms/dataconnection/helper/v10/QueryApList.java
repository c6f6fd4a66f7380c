/*
 * Reads the device's list of data connection access points once, at construction, into parallel
 * arrays of id, name, APN, proxy and proxy port, indexed by row position. The position getters let
 * a caller walk rows 0 to getApSize()-1, and the array getters hand back the stored arrays. When
 * the settings query returns no cursor, every array stays null, the size is 0 and each position
 * getter returns -1 or null.
 */
package oms.dataconnection.helper.v10;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

public class QueryApList {
    public QueryApList(Context context) {
        mContext = context;
        // Because the constructor calls this overridable method, a subclass override runs before
        // the subclass's own field initializers.
        loadApListInfo();
    }

    public int getApSize() {
        return (mListTitle == null ? 0 : mListTitle.length);
    }

    /**
     * Positions at or past the end map to -1 here and to -1 or null in the getters below; only the
     * upper bound is tested.
     */
    public int getApId(int position) {
        return (mListApId != null && position < mListApId.length ? mListApId[position]
                : -1);
    }

    public String getApTitle(int position) {
        return (mListTitle != null && position < mListTitle.length ? mListTitle[position]
                : null);
    }

    public String getApValue(int position) {
        return (mListApn != null && position < mListApn.length ? mListApn[position]
                : null);
    }

    public String getApProxy(int position) {
        return (mListProxy != null && position < mListProxy.length ? mListProxy[position]
                : null);
    }

    public int getApProxyPort(int position) {
        return (mListProxyPort != null && position < mListProxyPort.length ? mListProxyPort[position]
                : -1);
    }

    /**
     * The stored array itself is returned, so changes the caller makes show in later getter
     * results.
     */
    public int[] getApId() {
        return mListApId;
    }

    public String[] getApTitle() {
        return mListTitle;
    }

    public String[] getApValue() {
        return mListApn;
    }

    /**
     * The arrays are sized from the row count before iterating so that row i fills slot i of each;
     * with zero rows they are empty rather than null.
     */
    protected void loadApListInfo() {
        Cursor cursor = Settings.Data_connection.getConnectionList(mContext
                .getContentResolver());
        if (cursor != null) {
            int count = cursor.getCount();
            mListApId = new int[count];
            mListTitle = new String[count];
            mListApn = new String[count];
            mListProxy = new String[count];
            mListProxyPort = new int[count];

            String[] projection = { "_id",
                    "name",
                    "APN",
                    "proxy",
                    "port",
            };
            // Column indexes are looked up once by name in projection order, so indexTable[0]
            // holds _id and indexTable[4] holds port.
            int[] indexTable = new int[projection.length];
            for (int i = 0; i < projection.length; i++) {
                indexTable[i] = cursor.getColumnIndex(projection[i]);
            }

            int i = 0;
            try {
                while (cursor.moveToNext()) {
                    mListApId[i] = cursor.getInt(indexTable[0]);
                    mListTitle[i] = cursor.getString(indexTable[1]);
                    mListApn[i] = cursor.getString(indexTable[2]);
                    mListProxy[i] = cursor.getString(indexTable[3]);
                    mListProxyPort[i] = cursor.getInt(indexTable[4]);
                    i++;
                }
            } finally {
                // The cursor is closed even if a read throws, leaving earlier slots filled and the
                // rest at their default values.
                cursor.close();
            }
        }
    }

    protected Context mContext = null;
    protected int[] mListApId = null;
    protected String[] mListTitle = null;
    protected String[] mListApn = null;
    protected String[] mListProxy = null;
    protected int[] mListProxyPort = null;
}
