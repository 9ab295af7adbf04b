/*
 * Base for OpenYOLO filling activities: on creation it records the calling package's
 * authentication domain and a display name for the calling app, which subclasses insert into
 * string templates. It also reports that the agilekeychain format is unsupported.
 */
package com.landeria.onepassword.filling.openyolo;

import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.annotation.Nullable;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.filling.FillingBaseActivity;

import org.openyolo.protocol.AuthenticationDomain;

public abstract class OpenYoloBaseActivity extends FillingBaseActivity{
    protected String                    mCallingAppName;
    @Nullable protected AuthenticationDomain mAuthDomainForPackage;


    protected CharSequence getStringWithAppNameFromTemplate(int resId){
        return B5Utils.getFormattedString(this, resId, mCallingAppName);
    }


    @Override protected void onCreate(Bundle saveInstanceState){
        super.onCreate(saveInstanceState);
        mAuthDomainForPackage = AuthenticationDomain.fromPackageName(this, getCallingPackage());

        try {
            final PackageManager pm = getPackageManager();
            // If the package manager cannot find the calling package, a fixed unknown-app string
            // is used instead.
            mCallingAppName = pm.getApplicationLabel(pm.getApplicationInfo(getCallingPackage(), 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            mCallingAppName = getString(R.string.openyolo_unknown_app_name);
        }
    }


    @Override protected boolean supportsAgilekeychainFormat(){
        return false;
    }
}
