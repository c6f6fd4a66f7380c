/*
 * Adds nothing to the v10 helper; the constructor only passes the context up.
 */
package oms.dataconnection.helper.v15;

import android.content.Context;

/**
 * The platform's later helper name; it works as the v10 one does.
 */
public class QueryApList extends oms.dataconnection.helper.v10.QueryApList {
    public QueryApList(Context context) {
        super(context);
    }
}
