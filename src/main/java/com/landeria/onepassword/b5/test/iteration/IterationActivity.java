/*
 * Runs the key-derivation timing test and shows its log on screen. The doTest button handler
 * disables the button, clears the panel and starts an IterationTask with an upper level of 120000.
 * The task reports back through TaskListener: onTaskStarted opens TestReport.txt in the app's
 * external files folder and writes a device header to the panel, each onProgressUpdate appends a
 * line, and onTaskCompeted re-enables the button, writes the whole panel text to the file and
 * closes it. A long press on the panel copies its text to the clipboard.
 */
package com.landeria.onepassword.b5.test.iteration;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.landeria.onepassword.R;
import com.landeria.onepassword.support.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IterationActivity extends Activity implements IterationTask.TaskListener {

    /**
     * Stays null when the report file could not be opened, and onTaskCompeted then skips saving.
     */
    FileWriter                     mLogFileWriter = null;
    DateFormat                     mDataFormat = new SimpleDateFormat("dd-MM HH:mm:ss");
    View                           mProgressBar;
    Button                         mIterationTestBtn;
    TextView                       mInfoPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iteration_test_activity);

        mProgressBar = findViewById(R.id.progressBar);
        mIterationTestBtn = (Button) findViewById(R.id.IterationTestBtn);
        mInfoPanel = (TextView) findViewById(R.id.InfoPanel);

        // copy to clipboard
        mInfoPanel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String text = "" + mInfoPanel.getText();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = android.content.ClipData.newPlainText("Test Results", text);
                clipboard.setPrimaryClip(clip);
                ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(400);
                Toast.makeText(IterationActivity.this, "Text results copied to clipboard", Toast.LENGTH_SHORT).show();
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
    }

    @Override
    public Context getContext() {
        // The task calls this in its onPreExecute and uses the application context for
        // ActivityManager.
        return getApplicationContext();
    }

    @Override
    public void onTaskStarted() {
        try {
            // Opened with append set to false, so each run replaces the previous report.
            mLogFileWriter = new FileWriter(new File(getExternalFilesDir(null), "TestReport.txt"), false);
        } catch (IOException e) {
            Toast.makeText(this, "unable to create a test file, see your test results on the screen", Toast.LENGTH_SHORT).show();
        }
        // Any earlier panel text is replaced by the device details and the start line.
        String device = Utils.getDetailedDeviceInfo(this);
        device += "\n====START TEST at " + mDataFormat.format(new Date()) + " =============\n";
        mInfoPanel.setText(device);
    }

    @Override
    public void onProgressUpdate(String message) {
        // Rebuilds the full panel text on each update, so this text is what gets saved at the end.
        mInfoPanel.setText(mInfoPanel.getText().toString() + "\n" + message);
    }

    @Override
    public void onTaskCompeted() {
        setButtonStatus(true);
        mProgressBar.setVisibility(View.GONE);
        // The completion line is added before the text is written, so the saved report contains
        // it.
        mInfoPanel.setText(mInfoPanel.getText() + "\n\n====COMPLETED TEST at " + mDataFormat.format(new Date()) + " =============\n");
        try {
            if (mLogFileWriter != null) {
                // The finally block closes the writer even when write throws; an IOException from
                // either write or close reaches the toast below.
                try {
                    mLogFileWriter.write(mInfoPanel.getText().toString());
                } finally {
                    mLogFileWriter.close();
                }
                Toast.makeText(this, "Saved test results in file " + getExternalFilesDir(null) + "\\IterationTestReport.txt", Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            Toast.makeText(this, "cannot save log file " + Utils.getExceptionName(e), Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * Responds to the test button click
     */
    public void doTest(View view) {
        // The button is re-enabled only by onTaskCompeted, which runs only after a task started
        // below has finished.
        setButtonStatus(false);
        mInfoPanel.setText("");

        if (view.getId() == R.id.IterationTestBtn) {
            mProgressBar.setVisibility(View.VISIBLE);
            // 120000 is also the highest level IterationTask accepts.
            IterationTask swipeTask = new IterationTask(this, 120000);
            swipeTask.execute();
        }
    }

    private void setButtonStatus(final boolean status) {
        mIterationTestBtn.setEnabled(status);
    }

}
