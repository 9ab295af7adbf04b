/*
 * Scans Data Matrix and QR codes with the Play Services vision API and returns the first scanned
 * value that starts with the caller's prefix. The camera starts only once the preview surface
 * exists and the camera permission is held, asking for it if needed. The CameraSource feeds frames
 * to the detector, which hands results to receiveDetections; a match vibrates and ends the
 * activity with RESULT_CODE_QR_CODE_FOUND and the value in BARCODE_DISPLAY_VALUE. An unavailable
 * detector or camera, or the user declining the permission, ends it with one of the other result
 * codes.
 */
package com.landeria.onepassword.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

public class QRScanActivity extends AbstractActivity implements SurfaceHolder.Callback, Detector.Processor<Barcode> {
    /**
     * Intent extra with the prefix a scanned value must start with; when absent the prefix is
     * empty, and since String.startsWith of an empty prefix is true, any scanned value is
     * accepted.
     */
    public static final String  URL_PREFIX                          = "URL_PREFIX";
    /**
     * Result extra holding the matched value; it is added only when that value is not empty.
     */
    public static final String  BARCODE_DISPLAY_VALUE               = "BARCODE_DISPLAY_VALUE";
    public static final String  ERROR_MESSAGE                       = "ERROR_MESSAGE";
    public static final int     RESULT_CODE_QR_NOT_AVAILABLE        = 1;
    public static final int     RESULT_CODE_QR_CAMERA_NOT_AVAILABLE = 2;
    public static final int     RESULT_CODE_QR_CODE_FOUND           = 3;

    private BarcodeDetector mBarcodeDetector;
    private CameraSource    mCameraSource;
    private String          mURLPrefix;
    private SurfaceView     mSurfaceView;
    /**
     * Time before which no further unsupported-format toast or vibration is given; each toast sets
     * it 2500 ms ahead.
     */
    private long            mLastShownToastTime             = 0;
    /**
     * Set on the first match so later detections, which can keep arriving before the activity
     * finishes, are ignored.
     */
    private boolean         mFoundUrl = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.b5_qr_activity);
        ActivityHelper.requestPortraitOrientationOnPhone(this);

        ActionBar aba = getSupportActionBar();
        aba.setDisplayHomeAsUpEnabled(true);
        aba.setTitle(getString(R.string.QRCodeTitleLbl));

        mURLPrefix = getIntent().hasExtra(URL_PREFIX) ? getIntent().getStringExtra(URL_PREFIX) : "";
        mSurfaceView = (SurfaceView)findViewById(R.id.camera_view);

        // Detector for Data Matrix and QR codes
        mBarcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.DATA_MATRIX | Barcode.QR_CODE).build();
        // The detector is not operational when its dependencies are not yet available, and the
        // caller then gets RESULT_CODE_QR_NOT_AVAILABLE.
        if (!mBarcodeDetector.isOperational()) {
            LogUtils.logMsg("Barcode reader is not operational. Dependencies are not available at this time.");
            finishWithResult(RESULT_CODE_QR_NOT_AVAILABLE, null);
        }

        // Uses the rear camera when there is one and the front camera otherwise, with autofocus at
        // a requested 30 frames per second.
        mCameraSource = new CameraSource.Builder(this.getApplicationContext(), mBarcodeDetector).setFacing(B5Utils.isRearCameraAvailable(this) ? CameraSource.CAMERA_FACING_BACK : CameraSource.CAMERA_FACING_FRONT).setAutoFocusEnabled(true).setRequestedFps(30.0f).build();
        // The surface callbacks start and stop the camera, and the processor below receives the
        // detections.
        mSurfaceView.getHolder().addCallback(this);
        mBarcodeDetector.setProcessor(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // camera permission request
            case CommonConstants.REQUEST_PERMISSION_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                } else {
                    AlertDialog.Builder builder = ActivityHelper.getAlertDialogBuilder(this, getString(R.string.NoCameraPermissionTitle),
                            getString(R.string.NoCameraPermissionMsg), getString(R.string.CancelBtn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    QRScanActivity.this.finishWithResult(RESULT_CODE_QR_CAMERA_NOT_AVAILABLE, null);
                                }
                            });
                    builder.setPositiveButton(R.string.EnableBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // opens the settings screen
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + QRScanActivity.this.getPackageName()))
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                        }
                    });
                    // Not cancelable, so the user must pick one of the two buttons.
                    builder.setCancelable(false);
                    builder.show();
                }
                break;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The camera needs a ready surface, so startup waits for this callback and for the
        // permission; without the permission, onRequestPermissionsResult continues the startup.
        if (ActivityHelper.hasCameraPermission(this)) {
            startCamera();
        } else {
            ActivityHelper.requestCameraPermission(this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The camera stops drawing when the surface goes away; it is released only in onDestroy.
        mCameraSource.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releases the camera and the underlying barcode detector
        mCameraSource.release();
    }

    @Override
    public void release() {
    }

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        final SparseArray<Barcode> barcodes = detections.getDetectedItems();


        // Only the first detected barcode is checked.
        if (!mFoundUrl && barcodes.size() != 0 ) {
            // A value with the expected prefix vibrates for 100 ms and returns the value with
            // RESULT_CODE_QR_CODE_FOUND.
            if (barcodes.valueAt(0).displayValue.startsWith(mURLPrefix)) {
                mFoundUrl = true;
                Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);

                finishWithResult(RESULT_CODE_QR_CODE_FOUND, barcodes.valueAt(0).displayValue);
            }
            else if (mLastShownToastTime < System.currentTimeMillis()) {
                Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLastShownToastTime = System.currentTimeMillis() + 2500;
                        ActivityHelper.showToast(getApplicationContext(), getString(R.string.QRUnsupportedFormat));
                    }
                });
            }
        }
    }

    /**
     * Requests the camera to start detecting the data
     */
    private void startCamera() {
        // Any failure to start the camera is logged and returned as
        // RESULT_CODE_QR_CAMERA_NOT_AVAILABLE.
        try {
            mCameraSource.start(mSurfaceView.getHolder());
        } catch (Exception e) {
            LogUtils.logMsg("Unable to start camera for QR Code detection: " + Utils.getStacktraceString(e));
            finishWithResult(RESULT_CODE_QR_CAMERA_NOT_AVAILABLE, null);
        }
    }

    /**
     * Sets the result and finishes the activity
     * @param resultCode result code returned to the caller
     * @param barcodeDisplayValue the scanned value, added to the result if not empty
     */
    private void finishWithResult(int resultCode, String barcodeDisplayValue) {
        Intent resultIntent = new Intent();
        if (!TextUtils.isEmpty(barcodeDisplayValue)) {
            resultIntent.putExtra(BARCODE_DISPLAY_VALUE, barcodeDisplayValue);
        }
        // The result is set before finish so the caller receives both the code and the extra.
        setResult(resultCode, resultIntent);

        finish();
    }

}
