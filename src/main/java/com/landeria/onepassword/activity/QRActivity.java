/*
 * Scans the back camera for a QR or Data Matrix code and hands its text back to the calling
 * activity when it starts with the prefix passed in the URL_PREFIX extra. onCreate builds the
 * detector and camera source, then registers this activity as both the surface callback and the
 * detector processor. The camera starts only once the surface exists and camera permission is
 * held, either directly in surfaceCreated or later in onRequestPermissionsResult. Decoded frames
 * reach receiveDetections, which finishes on the first match and otherwise shows a throttled
 * toast. Every failure ends the activity through finishWithResult with a RESULT_CODE value and an
 * ERROR_MESSAGE extra.
 */
package com.landeria.onepassword.activity;

import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.Utils;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

public class QRActivity extends AbstractActivity implements SurfaceHolder.Callback, Detector.Processor<Barcode> {

	public static final String URL_PREFIX = "URL_PREFIX";
	public static final String BARCODE_DISPLAY_VALUE = "BARCODE_DISPLAY_VALUE";
	public static final String ERROR_MESSAGE = "ERROR_MESSAGE";

	/**
	 * Result codes passed to setResult; finishWithResult also derives the error message from them.
	 */
	public static final int RESULT_CODE_QR_NOT_AVAILABLE = 1;
	public static final int RESULT_CODE_QR_CAMERA_NOT_AVAILABLE = 2;
	public static final int RESULT_CODE_QR_CODE_FOUND = 3;

	private SurfaceView mSurfaceView;
	private BarcodeDetector mBarcodeDetector;
	private CameraSource mCameraSource;
	private String mURLPrefix;
	/**
	 * Earliest time, in epoch milliseconds, at which the next invalid-code toast may appear; the
	 * initial 0 lets the first one through.
	 */
	private long mLastShownToastTime = 0;
	/**
	 * Set on the first accepted code so that detection frames still arriving before teardown
	 * neither vibrate nor finish again.
	 */
	private boolean mFoundUrl = false;

	/**
	 * Finish this activity with given value
	 */
	private void finishWithResult(final int resultCode, final String barcodValue) {
		Intent intentResult = new Intent();
		if (!TextUtils.isEmpty(barcodValue)) {
			intentResult.putExtra(BARCODE_DISPLAY_VALUE, barcodValue);
		}
		// Only error codes get a message: RESULT_CODE_QR_NOT_AVAILABLE maps to the QR text, and
		// any other non-found code maps to the camera text.
		if (resultCode != RESULT_CODE_QR_CODE_FOUND) {
			intentResult.putExtra(ERROR_MESSAGE, getString(resultCode == RESULT_CODE_QR_NOT_AVAILABLE ? R.string.QRNotAvailableMsg : R.string.QRCameraNotAvailableMsg));
		}
		setResult(resultCode, intentResult);
		finish();
	}

	/**
	 * Start camera (and QR detection)
	 */
	private void startCamera() {
		// Any exception here, such as the camera being unavailable, is logged and ends the
		// activity with the camera error code.
		try {
			mCameraSource.start(mSurfaceView.getHolder());
		} catch (Exception e) {
			Utils.logMsg("Unable to start camera for QR Code detection: " + Utils.getStackTrace(e));
			finishWithResult(RESULT_CODE_QR_CAMERA_NOT_AVAILABLE, null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.b5_qr_activity);

		//Set ActionBar
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(getString(R.string.b5QRUpTitleLbl));

		// A missing extra gives an empty prefix, so startsWith accepts every scanned code.
		mURLPrefix = getIntent().hasExtra(URL_PREFIX) ? getIntent().getStringExtra(URL_PREFIX) : "";
		mSurfaceView = (SurfaceView) findViewById(R.id.camera_view);
		mBarcodeDetector = new BarcodeDetector.Builder(this)
				.setBarcodeFormats(Barcode.QR_CODE | Barcode.DATA_MATRIX)
				.build();

		// Check if the barcode detector is operational
		if (!mBarcodeDetector.isOperational()) {
			Utils.logMsg("Barcode reader is not operational. Dependencies are not available at this time.");
			finishWithResult(RESULT_CODE_QR_NOT_AVAILABLE, null);
		}
		// Build camera instance
		mCameraSource = new CameraSource.Builder(getApplicationContext(), mBarcodeDetector)
				.setFacing(CameraSource.CAMERA_FACING_BACK)
				.setAutoFocusEnabled(true)
				.setRequestedPreviewSize(1600, 1024)
				.setRequestedFps(15.0f)
				.build();

		// Starting the camera from surfaceCreated rather than here ensures the preview holder is
		// ready first.
		mSurfaceView.getHolder().addCallback(this);
		mBarcodeDetector.setProcessor(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		boolean val = false;

		switch (itemId) {
			// Respond to a click on the "Up" arrow button in the app bar
			case android.R.id.home:
				finish();
				val = true;
				break;
		}

		return val;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// 2 is the camera permission request code
		if (requestCode == CommonConstants.REQUEST_PERMISSION_CAMERA) {
			// An empty grantResults array, as from an interrupted request, is treated as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startCamera();
			} else {
				//We do not have permission. Inform user.
				final AlertDialog.Builder alertDialogBuilder = ActivityHelper.getAlertDialogBuilder(this, getString(R.string.NoCameraPermissionTitle), getString(R.string.NoCameraPermissionMsg),
						getString(R.string.CancelBtn),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finishWithResult(RESULT_CODE_QR_CAMERA_NOT_AVAILABLE, null);
							}
						});

				// Opens this app's system settings page so the user can grant the camera
				// permission; the dialog closes, but the activity stays open.
				alertDialogBuilder.setPositiveButton(R.string.EnableBtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				});

				//CAnnot be cancelled.
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.show();
			}
		}
	}

	/**
	 * Detector processor release callback
	 */
	@Override
	public void release() {
	}

	/**
	 * Callback invoked whenever new QR codes where detected
	 */
	@Override
	public void receiveDetections(Detector.Detections<Barcode> detections) {
		// Only the first detected item, valueAt(0), is examined, even when several codes are in
		// view.
		final SparseArray<Barcode> barcodes = detections.getDetectedItems();
		if (!mFoundUrl && barcodes.size() != 0) {
			//If QR matches the expected prefix, return it
			if (barcodes.valueAt(0).displayValue.startsWith(mURLPrefix)) {
				mFoundUrl = true;
				//Zap, vibrate for 100 milliseconds
				final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(100);

				finishWithResult(RESULT_CODE_QR_CODE_FOUND, barcodes.valueAt(0).displayValue);
			} else {
				// The toast pushes the limit to now plus 2500 ms, so further non-matching frames
				// within 2.5 seconds neither vibrate nor show a toast.
				if (mLastShownToastTime < System.currentTimeMillis()) {
					//Zap, vibrate for 100 milliseconds
					final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(100);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mLastShownToastTime = System.currentTimeMillis() + 2500;
							ActivityHelper.showToast(getApplicationContext(), getString(R.string.InvalidQRCodeMsg));
						}
					});
				}
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Without permission, the request's answer arrives in onRequestPermissionsResult, which
		// starts the camera when it is granted.
		if (ActivityHelper.hasCameraPermission(this)) {
			startCamera();
		} else {
			//Request permission asynchronously
			ActivityHelper.requestCameraPermission(this);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the preview when the surface goes away; a new surface triggers surfaceCreated,
		// which starts the camera again.
		mCameraSource.stop();
	}

	@Override
	protected void onDestroy() {
		// Both objects are released here and never reused afterwards, since they are created only
		// in onCreate.
		mCameraSource.release();
		mBarcodeDetector.release();
		super.onDestroy();
	}
}
