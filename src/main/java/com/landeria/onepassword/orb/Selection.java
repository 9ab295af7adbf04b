package com.landeria.onepassword.orb;

/**
 * A WHERE clause with its '?' arguments in order (args may be null when the clause has none).
 */
public class Selection {
    private final String mWhere;
    private final String[] mArgs;

    public Selection(String where, String[] args) {
        mWhere = where;
        mArgs = args;
    }

    public String getWhere() {
        return mWhere;
    }

    public String[] getArgs() {
        return mArgs;
    }
}
