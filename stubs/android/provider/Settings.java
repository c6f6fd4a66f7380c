/*
 * Stand-in for the OMS phone platform's access point settings, which Android lacks: only the
 * nested Data_connection that the helpers call. Its one access point is this machine's own
 * connection, with an APN name and no proxy, user or password.
 */
package android.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;

public final class Settings {
    public static final class Data_connection {
        private static final String[] COLUMNS = {
                "_id", "name", "APN", "proxy", "port", "username", "password" };
        private static final Object[] ACCESS_POINT = { 1, "local", "local", null, 0, null, null };

        public static Cursor getConnectionList(ContentResolver resolver) {
            return cursorWhere(true);
        }

        public static Cursor getConnectionByID(ContentResolver resolver, int id) {
            return cursorWhere(ACCESS_POINT[0].equals(id));
        }

        public static Cursor getConnectionByApnName(ContentResolver resolver, String apn) {
            return cursorWhere(ACCESS_POINT[2].equals(apn));
        }

        private static Cursor cursorWhere(boolean matches) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            if (matches) {
                cursor.addRow(ACCESS_POINT);
            }
            return cursor;
        }
    }
}
