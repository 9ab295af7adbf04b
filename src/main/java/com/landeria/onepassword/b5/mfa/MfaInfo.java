/*
 * Parses a server MFA configuration JSON object into flags and parameters for each method, so
 * callers can check which methods are usable and read the data each method needs. The constructor
 * does all the parsing once, and the getters only read the resulting fields. validate decides
 * whether sign-in can go on: it passes when any known method is enabled, and otherwise signals
 * that MFA must first be enabled or that only an unsupported method is on. printInfo builds a
 * compact log line from the same fields.
 */
package com.landeria.onepassword.b5.mfa;

import android.text.TextUtils;

import com.landeria.onepassword.support.CommonConstants;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MfaInfo {
    boolean mDSecretEnabled;
    boolean mHasUnsupportedMfa;
    boolean mDuoEnabled;
    boolean mTotpEnabled;
    String mUnsupportedMfaType;
    int mTotpDigits;
    String mDuoHost, mSigRequest, mAuthURL;
    boolean mWebAuthnEnabled;
    String mWebAuthnChallenge;
    ArrayList<String> mWebAuthnKeyHandles;
    boolean mCodeEnabled;
    String mCodeMethod;
    boolean mMustEnable;

    public MfaInfo(JSONObject jsonObject) {
        JSONObject obj = jsonObject.optJSONObject("mustEnable");
        // mustEnable counts only when its object has enabled true; a missing object means false.
        mMustEnable = obj != null ? obj.optBoolean("enabled") : false;

        Iterator<String> keys = jsonObject.keys();
        // Finds the first enabled key that is not a known name. For
        // {"totp":{...},"xyz":{"enabled":true}} the flag ends true with type "xyz". The flag is
        // reassigned on each unknown key, so a disabled unknown key seen earlier leaves no trace.
        while (keys.hasNext()) {
            String name = keys.next();
            // Known MFA types are handled below; any other enabled one is unsupported
            if ("totp".equalsIgnoreCase(name) || "duo".equalsIgnoreCase(name)
                    || "dsecret".equalsIgnoreCase(name) || "code".equalsIgnoreCase(name)
                    || "dsecretProxy".equalsIgnoreCase(name) || "webAuthn".equalsIgnoreCase(name)
                    || "mustEnable".equalsIgnoreCase(name)) {
                continue;
            }

            JSONObject enabledObj = jsonObject.optJSONObject(name);
            mHasUnsupportedMfa = enabledObj != null && enabledObj.optBoolean("enabled");
            if (mHasUnsupportedMfa) {
                mUnsupportedMfaType = name;
                break;
            }
        }

        JSONObject secretJobj = jsonObject.optJSONObject("dsecret");
        mDSecretEnabled = secretJobj != null ? secretJobj.optBoolean("enabled") : false;

        obj = jsonObject.optJSONObject("totp");
        if (obj != null) {
            mTotpEnabled = obj.optBoolean("enabled");
            // The default constant is used when digits is absent. A missing totp object leaves 0,
            // which getNoTotpDigits also maps to the default.
            mTotpDigits = obj.optInt("digits", CommonConstants.TOTP_DIGITS_NUMBER_DEFAULT);
        }

        obj = jsonObject.optJSONObject("code");
        if (obj != null) {
            mCodeEnabled = obj.optBoolean("enabled");
            // Only email codes are usable, and mCodeMethod is set only when some entry equals
            // email, ignoring case. An enabled code with methods ["sms"] marks the config
            // unsupported with type ["sms"], replacing any type found by the key scan above.
            if (obj.has("methods")) {
                JSONArray jsonArray = obj.optJSONArray("methods");
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (jsonArray.optString(i).equalsIgnoreCase("email")) {
                        mCodeMethod = "email";
                        break;
                    }
                }
                if (mCodeEnabled && !isEmailCodeEnabled()) {
                    mHasUnsupportedMfa = true;
                    mUnsupportedMfaType = jsonArray.toString();
                }
            }
        }

        obj = jsonObject.optJSONObject("duo");
        if (obj != null) {
            mDuoEnabled = obj.optBoolean("enabled");
            mDuoHost = obj.optString("host");
            mSigRequest = obj.optString("sigRequest");
            mAuthURL = obj.optString("authURL");
        }

        obj = jsonObject.optJSONObject("webAuthn");
        if (obj != null) {
            mWebAuthnEnabled = obj.optBoolean("enabled");
            mWebAuthnChallenge = obj.optString("challenge");
            // mWebAuthnKeyHandles stays null when keyHandles is absent, and entries that getString
            // rejects are skipped.
            JSONArray jsonArray = obj.optJSONArray("keyHandles");
            if (jsonArray != null) {
                mWebAuthnKeyHandles = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        mWebAuthnKeyHandles.add(jsonArray.getString(i));
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
    }

    public String printInfo() {
        // When mustEnable is set, only that flag is printed and every other field is left out.
        if (mMustEnable) {
            return "MFA=> mustEnable:true";
        } else {
            String strInfo = "|Totp:" + (mTotpEnabled ? "T" : "F")
                    + "|Duo:" + (mDuoEnabled ? "T" : "F") + "|Secret:" + (mDSecretEnabled ? "T" : "F")
                    + "|Digits:" + mTotpDigits + "|HasUnsupported:" + mHasUnsupportedMfa;

            if (mDuoEnabled) {
                strInfo += "|host:" + (!TextUtils.isEmpty(mDuoHost) ? "Set" : "Not Set")
                        + "|sigRequest:" + (TextUtils.isEmpty(mSigRequest) ? "Not Set" : "Set");
            }
            if (mCodeEnabled) {
                strInfo += "|Code:T Email:" + isEmailCodeEnabled();
            }
            if (mWebAuthnEnabled) {
                strInfo += "|Web:T (challenge:" + (!TextUtils.isEmpty(mWebAuthnChallenge) ? "Y" : "N")
                        + " handles:" + (mWebAuthnKeyHandles != null ? mWebAuthnKeyHandles.size() : 0);
            }

            return strInfo;
        }
    }

    public boolean isEmailCodeEnabled() {
        return !TextUtils.isEmpty(mCodeMethod) && mCodeMethod.equalsIgnoreCase("email");
    }

    public String getCodeMethod() {
        return mCodeMethod;
    }

    public boolean isTotpEnabled() {
        return mTotpEnabled;
    }

    public boolean isDuoEnabled() {
        return mDuoEnabled;
    }

    public boolean isDsecretEnabled() {
        return mDSecretEnabled;
    }

    public boolean isWebAuthnEnabled() {
        return mWebAuthnEnabled;
    }

    /**
     * Unlike validate, this ignores dsecret and counts the code method only when it is email.
     */
    public boolean isAtLeastOneMfaMethodEnabled() {
        return isWebAuthnEnabled() || isDuoEnabled() || isTotpEnabled() || isEmailCodeEnabled();
    }

    public int getNoTotpDigits() {
        return mTotpDigits > 0 ? mTotpDigits : CommonConstants.TOTP_DIGITS_NUMBER_DEFAULT;
    }

    public String getDuoHost() {
        return mDuoHost;
    }

    public String getDuoSigRequest() {
        return mSigRequest;
    }

    public String getAuthURL() {
        return mAuthURL;
    }

    public String getWebAuthnChallenge() {
        return mWebAuthnChallenge;
    }

    public ArrayList<String> getWebAuthnKeyHandles() {
        return mWebAuthnKeyHandles;
    }

    public void validate() throws UnsupportedMfaException, MustEnableMfaException {
        // Any enabled known method passes, even if an unsupported one is also on; a code method
        // without email still passes here.
        if (mDuoEnabled || mDSecretEnabled || mTotpEnabled || mWebAuthnEnabled || mCodeEnabled) {
            return;
        }

        // mustEnable takes precedence over an unsupported method, and a config with no MFA at all
        // passes.
        if (mMustEnable) {
            throw new MustEnableMfaException();
        } else if (mHasUnsupportedMfa) {
            throw new UnsupportedMfaException(mUnsupportedMfaType);
        } else {
            return;
        }
    }
}
