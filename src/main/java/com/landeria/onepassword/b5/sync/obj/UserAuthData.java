/*
 * Reads the auth method, algorithm, iteration count and salt from a JSON object, and all four
 * fields are required. printInfo logs the method but shows only whether the other values are
 * present.
 */
package com.landeria.onepassword.b5.sync.obj;

import android.text.TextUtils;

import com.landeria.onepassword.b5.utils.AppInternalError;

import org.json.JSONObject;

public class UserAuthData {

    public UserAuthData(JSONObject jsonData) throws AppInternalError {
        try {
            mMethod = jsonData.getString("method");
            mAlg = jsonData.getString("alg");
            mIterations = jsonData.getInt("iterations");
            mSalt = jsonData.getString("salt");

        } catch (Exception ex) {
            // Any missing or mistyped field ends up here, so a partly filled object is never
            // returned.
            throw new AppInternalError("Cannot get user auth data");
        }
    }

    public String mMethod; // - this is auth method
    public String mAlg;    //- algorithm
    public int mIterations;//- count of iterations
    public String mSalt;   // salt

    /**
     * Shows Y or EMPTY instead of the alg, salt and iteration values; for example, 0 iterations
     * prints it:EMPTY.
     */
    public String printInfo() {
        return ("UserAuthData: " +
                " mthd:" + mMethod + "|" +
                "alg:" + (!TextUtils.isEmpty(mAlg) ? "Y" : "EMPTY") + "|" +
                "salt:" + (!TextUtils.isEmpty(mSalt) ? "Y" : "EMPTY") + "|" +
                "it:" + (mIterations <= 0 ? "EMPTY" : "Y"));
    }
}
