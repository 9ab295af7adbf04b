/*
 * Shows a QR code built from a string passed in the launch Intent, with the related sign-in
 * address, email address and secret key. It reads all four values from the QR_STRING,
 * SIGN_IN_ADDRESS, EMAIL_ADDRESS and SECRET_KEY extras. encodeAsBitmap turns the string into a
 * black-and-white bitmap. The three values fill editable nodes in the account details container,
 * and the secret key is revealed. If any value is missing or encoding fails, it sets
 * mErrorOccurred, which finish turns into the error result code for the caller.
 */
package com.landeria.onepassword.activity;

import static com.landeria.onepassword.enums.Enumerations.ItemPropertyTypeEnum.EMAIL;
import static com.landeria.onepassword.enums.Enumerations.ItemPropertyTypeEnum.LINK;
import static com.landeria.onepassword.enums.Enumerations.ItemPropertyTypeEnum.PWD_NO_GENERATOR;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.control.EditNode;
import com.landeria.onepassword.control.EditNodePwd;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.item.ItemPropertyPassword;
import com.landeria.onepassword.support.CommonConstants;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

public class QRDisplayActivity extends AbstractActivity {

  /**
   * Read by finish to choose the result code. It is set only when an input is missing or the QR
   * could not be encoded.
   */
  private boolean mErrorOccurred = false;

  public static final String QR_STRING = "QR_STRING";
  public static final String SIGN_IN_ADDRESS = "SIGN_IN_ADDRESS";
  public static final String EMAIL_ADDRESS = "EMAIL_ADDRESS";
  public static final String SECRET_KEY = "SECRET_KEY";
  /**
   * Width and height requested from the encoder. The encoder may return a larger matrix, so
   * encodeAsBitmap reads the real size back.
   */
  private static final int PIXELS = 57;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_qr_display);

    Toolbar toolBar = findViewById(R.id.toolbar);
    setSupportActionBar(toolBar);
    final ActionBar ab = getSupportActionBar();
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setTitle(R.string.qr_display_title);

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    String sInAdd = null;
    String emailAdd = null;
    String secKey = null;
    Bitmap bitmap = null;
    // Missing extras leave every value null, which the check below treats as an error.
    if (extras != null) {
      sInAdd = extras.getString(SIGN_IN_ADDRESS);
      emailAdd = extras.getString(EMAIL_ADDRESS);
      secKey = extras.getString(SECRET_KEY);
      String qr = extras.getString(QR_STRING);
      bitmap = encodeAsBitmap(qr);
    }
    if (bitmap == null || sInAdd == null || emailAdd == null || secKey == null) {
      mErrorOccurred = true;
      finish();
    }

    // Create the imageView and set the Bitmap image on it
    ImageView imageView = findViewById(R.id.qr_view);
    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
    // Anti-aliasing, dithering and filtering are turned off so the QR modules keep hard edges when
    // the small bitmap is scaled up, which helps it stay scannable.
    bitmapDrawable.setAntiAlias(false);
    bitmapDrawable.setDither(false);
    bitmapDrawable.setFilterBitmap(false);
    imageView.setImageDrawable(bitmapDrawable);

    // Set up the fields in the account details container
    LinearLayout accountDetailsContainer = findViewById(R.id.account_details_container);

    EditNode siAcNode =
        new EditNode(accountDetailsContainer, new ItemProperty("signInAddress", getString(R.string.b5TeamUrlLbl), LINK));
    siAcNode.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI
        | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    siAcNode.setHint(getString(R.string.b5TeamUrlHint));
    siAcNode.configureB5Node(true);
    siAcNode.setText(sInAdd);

    EditNode emailAdNode =
        new EditNode(accountDetailsContainer, new ItemProperty("emailAddress", getString(R.string.b5EmailLbl), EMAIL));
    emailAdNode.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    emailAdNode.setHint(getString(R.string.b5EmailHint));
    emailAdNode.configureB5Node(true);
    emailAdNode.setText(emailAdd);

    EditNodePwd pwdNode = new EditNodePwd(accountDetailsContainer, (ItemPropertyPassword)new ItemPropertyPassword(
        "accountKey", R.string.b5AccountKeyLbl, PWD_NO_GENERATOR).setValue(secKey));
    // Both audit arguments are null.
    pwdNode.setForAuditing(null, null);
    pwdNode.configureB5Node(false);
    // The key is shown in plain text rather than masked.
    pwdNode.revealPassword();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return false;
  }

  @Override
  public void finish() {

    // Every exit goes through this override, including Up and the error path, so the caller always
    // gets RESULT_CODE_OK or RESULT_CODE_ERROR.
    setResult(mErrorOccurred ? CommonConstants.RESULT_CODE_ERROR : CommonConstants.RESULT_CODE_OK);
    super.finish();

  }

  /**
   * Returns null instead of throwing when the encoder fails, for example on null or empty
   * contents. onCreate then treats that as an error.
   */
  private Bitmap encodeAsBitmap(String contents) {

    BitMatrix result;
    try {
      result = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, PIXELS, PIXELS, null);
    } catch (Exception ex) {
      return null;
    }

    int w = result.getWidth();
    int h = result.getHeight();
    int[] pixels = new int[w * h];
    // Fills a row-major ARGB array, so pixel (x, y) lands at index y * w + x. For example, with w
    // = 57, pixel (3, 2) goes to index 117. Set bits become bits_black and clear bits become
    // white.
    for (int y = 0; y < h; y++) {
      int offset = y * w;
      for (int x = 0; x < w; x++) {
        pixels[offset + x] = result.get(x, y) ? ContextCompat.getColor(this, R.color.bits_black) :
            ContextCompat.getColor(this, R.color.white);
      }
    }

    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    return bitmap;
  }
}
