/*
 * Stand-in for org.openyolo.protocol.AuthenticationDomain of the OpenYOLO credential-provider protocol library
 * (org.openyolo:protocol, served by no registry), used by the filling code: the identity of an installed app as
 * "android://<base64url of the SHA-512 of its signing certificate>@<package name>", read through the
 * PackageManager. The Base64 keeps its "=" padding, as in the strings of filling/KnownBrowsers.
 */
package org.openyolo.protocol;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class AuthenticationDomain {

    private static final String SCHEME_ANDROID = "android://";

    private final String mDomain;

    private AuthenticationDomain(String domain) {
        mDomain = domain;
    }

    /**
     * The domain of an installed package, or null when the name is null or empty, the package is not
     * installed or has no signature.
     */
    public static AuthenticationDomain fromPackageName(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return null;
        }
        Signature signature = getSignature(context.getPackageManager(), packageName);
        if (signature == null) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-512").digest(signature.toByteArray());
            return new AuthenticationDomain(SCHEME_ANDROID
                    + Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP) + "@" + packageName);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private static Signature getSignature(PackageManager pm, String packageName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
                if (info.signingInfo != null) {
                    Signature[] signers = info.signingInfo.hasMultipleSigners()
                            ? info.signingInfo.getApkContentsSigners()
                            : info.signingInfo.getSigningCertificateHistory();
                    if (signers != null && signers.length > 0) {
                        return signers[0];
                    }
                }
                return info.signatures != null && info.signatures.length > 0 ? info.signatures[0] : null;
            }
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return info.signatures != null && info.signatures.length > 0 ? info.signatures[0] : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return mDomain;
    }
}
