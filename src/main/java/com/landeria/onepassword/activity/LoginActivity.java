/*
 * Acts as the login entry point: on Android 12 and later it animates the system splash icon away,
 * then loads the encryption key and hides the window if there is none. It stores or forwards deep
 * links. An instance that is not the task root closes at once; the root instance deletes leftover
 * directories. On the first launch after an upgrade it shows SplashActivity first, and only then
 * checks whether setup must start.
 */
package com.landeria.onepassword.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.DeepLinkValidator;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.dropbox.core.android.AuthActivity;

public class LoginActivity extends MasterPwdActivityAbs {
    /**
     * Set once in onCreate; false hides the window and makes checkEncrKeyReq start SetupActivity.
     */
    boolean mEncrKeyLoaded = false;

    private static final int SPLASH_DISMISS_ANIM_DURATION = 250;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read early, only to work out isReenter below.
        Activity current = ActivityLifecycleHandler.getCurrentActivity();
        // getSplashScreen and its exit listener exist only from API level 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSplashScreen().setOnExitAnimationListener(splashScreenView -> {
                // The ratio is the fraction of the view height where the replacement image sits;
                // multi-window mode and an active hardware keyboard use a separate ratio.
                float imagePositionRatio = getResources().getFloat(R.integer.guideline_percent);
                if (ActivityHelper.isInMultiWindowMode(this) || ActivityHelper.isHardwareKeyboardActive(getResources().getConfiguration()) ) {
                    imagePositionRatio = ResourcesCompat.getFloat(getResources(), R.dimen.guideline_percent_hw_keyboard);
                }
                float viewHeight = splashScreenView.getHeight();
                // Moves the icon from the vertical centre to the replacement image's position. For
                // example, a height of 2000 and a ratio of 0.4 give -(1000 - 800) = -200, so the
                // icon rises 200 pixels.
                ObjectAnimator translationY = ObjectAnimator.ofFloat(splashScreenView.getIconView(), View.TRANSLATION_Y, 0f,
                        -(viewHeight/2 - viewHeight * imagePositionRatio)); // Dismiss with animation to the position of the splash
                // replacement image
                translationY.setDuration(SPLASH_DISMISS_ANIM_DURATION);
                translationY.setInterpolator(new DecelerateInterpolator());
                translationY.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The splash view stays over the content until it is removed here, after
                        // the animation ends.
                        splashScreenView.remove();
                    }
                });
                translationY.start();
            });
        }
        // True when an ItemActivity launched in a mode other than VIEW is current; Watchtower
        // links are then not stored.
        boolean isReenter = current instanceof ItemActivity && ((ItemActivity)current).getLaunchType() != Enumerations.LaunchTypeEnum.VIEW;

        mEncrKeyLoaded = Utils.loadEncrKeyRec(this);
        if (!mEncrKeyLoaded) // no encryption key yet: keep the window hidden
            getWindow().getDecorView().setVisibility(View.GONE);

        LockMgr.setLockScreenDisplayed(LockMgr.LOGIN_ACTIVITY);

        Intent intent = getIntent();
        // getDataString is null when the intent carries no data URI, which skips deep-link
        // handling.
        if (intent.getDataString() != null) {
            DeepLinkValidator.DeepLink deepLink = DeepLinkValidator.INSTANCE.getDeepLink(intent.getDataString());
            if(deepLink != null) {
                switch (deepLink.getType()) {
                    case DROPBOX_AUTH:
                        // The Dropbox callback URI and any extras are forwarded unchanged to
                        // AuthActivity.
                        Intent authIntent = new Intent(LoginActivity.this, AuthActivity.class);
                        authIntent.setData(intent.getData());
                        if (intent.getExtras() != null) {
                            authIntent.putExtras(intent.getExtras());
                        }
                        startActivity(authIntent);
                        break;
                    case WATCHTOWER_COMPROMISED_NOTIFICATION_LIST:
                    case WATCHTOWER_COMPROMISED_NOTIFICATION_ITEM:
                        if(!isReenter) {
                            OnePassApp.setDeepLink(deepLink);
                        }
                        break;
                    case DUO_AUTH:
                    case DUO_V4_AUTH:
                        // The link is stored before the broadcast so that receivers can read it
                        // from OnePassApp.
                        OnePassApp.setDeepLink(deepLink);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("_%BROADCAST_DUO_RESPONSE_RECEIVED%_"));
                        break;

                    case DIAGNOSTICS:
                    case MINI_DIAGNOSTICS:
                    case B5_SIGN_IN:
                    case B5_ITEM_LINK:
                    case OP8_STANDALONE_MIGRATION:
                        OnePassApp.setDeepLink(deepLink);
                        break;
                    default:
                        break;
                }
            }
        }

        ActivityHelper.isReadyForSync(this);
        // Deep links were stored before this check, so a non-root instance that closes here still
        // leaves them set.
        if (!isTaskRoot()) {
            // Not at the task root: close this instance
            finish();
            return;
        } else {
            LogUtils.logLockMsg("LoginActivity.onCreate() At root (first login) => PROCEED ..... ");
        }
        // Remove files left over from a previous session
        Utils.deleteExternalCacheDir(this);
        // Cleanup runs only in the root instance.
        Utils.deleteDiagnosticsDir(this);
        Utils.deleteAttachmentDir(this);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Compared with the stored app version; a higher current code means the first launch
            // after an upgrade.
            int curVer = packageInfo.versionCode;
            int prevVer = MyPreferencesMgr.getCurrentAppVersion(this);

            // first launch after an upgrade
            if (curVer > prevVer) {
                Intent i = new Intent(this, SplashActivity.class);
                i.putExtra("VERSION_CODE", curVer);
                // checkEncrKeyReq then waits for onActivityResult, so setup can only start after
                // the splash closes.
                startActivityForResult(i, REQUEST_CODE_SPLASH_ACTIVITY);
            } else
                checkEncrKeyReq();
        } catch (PackageManager.NameNotFoundException e) {
            // When the package is not found, neither the splash nor checkEncrKeyReq runs.
            LogUtils.logMsg("internal error: package not found:" + Utils.getExceptionName(e));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The key check runs for any result code the splash returns.
        if (requestCode == REQUEST_CODE_SPLASH_ACTIVITY)
            checkEncrKeyReq();
    }

    @Override
    public void finish() {
        LockMgr.clearLockScreenDisplayed(LockMgr.LOGIN_ACTIVITY);
        super.finish();
    }

    /**
     * Does nothing when the key is loaded, so login continues; otherwise it starts setup, sets the
     * request-lock flag and closes this activity.
     */
    private void checkEncrKeyReq() {
        // No encryption key loaded: start the setup
        if (!mEncrKeyLoaded) {
            startActivity(new Intent(this, SetupActivity.class));
            setRequestLockFlag();
            finish();
        }
    }
}
