/*
 * A dialog that shows a password full-width in Roboto Mono, coloring its characters with three
 * colors through Utils.colorizePwd. Unless screenshots are enabled in preferences, the window gets
 * FLAG_SECURE. It has no dim and a transparent background, and any touch-down closes it.
 * setPassword fills the text after construction, which sets up the view and colors it uses.
 */
package com.landeria.onepassword.control;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.method.SingleLineTransformationMethod;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.Utils;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class LargetypeDialog extends Dialog {

    /**
     * Shared by all instances, with -1 meaning not yet read. The constructor reads the three
     * colors whenever this is still negative.
     */
    private static int LARGETYPE_COLOR_WHITE = -1;
    private static int LARGETYPE_COLOR_BLUE;
    private static int LARGETYPE_COLOR_RED;
    private TextView mTextView;

    public LargetypeDialog(Context context) {
        super(context);
        Window window = getWindow();
        if (!MyPreferencesMgr.isScreenshotEnabled(context)) {
            // FLAG_SECURE stops the window from being captured in screenshots or shown in the
            // recent-apps preview.
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.getDecorView().setBackgroundResource(android.R.color.transparent);
        window.setLayout(MATCH_PARENT, WRAP_CONTENT);

        setContentView(R.layout.largetype_dialog);
        Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.roboto_mono);

        mTextView = findViewById(R.id.textView);
        // Turns line breaks into spaces, so the password always renders on one line.
        mTextView.setTransformationMethod(SingleLineTransformationMethod.getInstance());
        mTextView.setTypeface(typeface);

        if (LARGETYPE_COLOR_WHITE < 0) {
            LARGETYPE_COLOR_WHITE = ContextCompat.getColor(context, R.color.largetype_fld_white);
            LARGETYPE_COLOR_BLUE = ContextCompat.getColor(context, R.color.largetype_fld_blue);
            LARGETYPE_COLOR_RED = ContextCompat.getColor(context, R.color.largetype_fld_red);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN dismisses, and only when the dialog is showing. Returning true consumes
        // every touch event either way.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.isShowing()) {
                this.dismiss();
            }
        }
        return true;
    }

    public void setPassword(String password) {
        mTextView.setText(Utils.colorizePwd(password, LARGETYPE_COLOR_WHITE, LARGETYPE_COLOR_BLUE, LARGETYPE_COLOR_RED));
    }
}
