/*
 * Shows a date property as read-only text that changes only through a DatePickerDialog, and writes
 * the chosen date back to the property. The constructor reads the stored value into mYear, mMonth
 * and mDay; the value may be epoch seconds, yyyy-MM text or yyyyMM text. Tapping the text or its
 * icon opens a picker seeded from those fields. On OK, setDateForDisplay renders the picked date
 * into the text view. The property then stores epoch seconds at 12:01 UTC when days are shown, or
 * the yyyy-MM text when they are not. The static helpers change the time zone of formatters shared
 * through Utils.
 */
package com.landeria.onepassword.control;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.item.ItemPropertyDate;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Edit node for a date property.
 */
public class EditNodeDate extends EditNode {
    /**
     * Captured once at construction and read for today's date, so fallbacks use the time the node
     * was built, not the current time.
     */
    final Calendar mCalendar;

    int  mYear;
    /**
     * Month is 1-based here (1 to 12) and is converted to and from the 0-based Calendar month at
     * the picker. It starts at 0, which the constructor's range check treats as nothing read.
     */
    int  mMonth;
    /**
     * Starts at 1 so a month-only value still gives the picker a valid day.
     */
    int  mDay = 1;

    private DatePickerDialog mDatePickerDialog;

    /**
     * When false, the day is neither parsed nor shown, and the stored value is the year-month
     * text.
     */
    boolean      mShowDay;

	public EditNodeDate(LinearLayout nodesHolder, final ItemProperty element) {
		super(nodesHolder, element);
        mCalendar = Calendar.getInstance();

        // Properties that are not the date subtype always show the day.
        mShowDay = element instanceof ItemPropertyDate ? ((ItemPropertyDate)element).showDay() : true;

        if (element.hasPlaceholder())
            setHint(element.getPlaceholder());
        else {
            if (mShowDay)
                setHint(mContext.getString(R.string.dateHint_YYYY_MM_DD));
            else
                setHint(mContext.getString(R.string.dateHint_YYYY_MM));
        }

        if (element.hasValue()) {
            String dateStr = element.getValue();
            //Value may come as yyyyMM without a dash
            if (!mShowDay && !dateStr.contains("-") && dateStr.length() == 6) {
                // For example, 202403 becomes 2024-03.
                dateStr = dateStr.substring(0, 4) + "-" +
                          dateStr.substring(4, dateStr.length());
            }
            String[] dateItems = null;
            String[] splitItems = null;
            // -999 marks that no seconds value was parsed.
            long theSeconds = -999;
            try {
                // A leading dash means a negative number rather than date parts, so splitting is
                // skipped and the whole string goes to Long.decode.
                splitItems = dateStr.startsWith("-") ? null : dateStr.split("-");
                // A single part such as 1709640060 is read as seconds, while two or more parts
                // such as 2024-03-05 are treated as date items.
                if (splitItems == null || splitItems.length == 1)
                    theSeconds = Long.decode(dateStr);
                else
                    dateItems = splitItems;
            }
            catch (NumberFormatException ignore) {
                // Only a single-part or dash-led value reaches decode. A non-numeric single part
                // is kept as a one-item array, which setDateForDisplay rejects with a toast.
                dateItems = splitItems;
            }

            if (dateItems != null)
                setDateForDisplay(dateItems);
            else if (theSeconds != -999) {
                try {
                    setDateForDisplay(theSeconds);
                }
                catch (Exception e) {
                    // A seconds value that cannot be formatted falls back to today.
                    mYear = mCalendar.get(Calendar.YEAR);
                    mMonth = mCalendar.get(Calendar.MONTH) + 1;
                    mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
                }
            }
            else if (dateStr.length() >= 4) {
                // This branch is reached only when the value starts with a dash and is not a
                // number; the first four characters become the year and the rest the month.
                setDateForDisplay(new String[]{dateStr.substring(0, 4), dateStr.substring(4, dateStr.length())});
            }
            // mMonth still at 0 here means no month was read, for example after a rejected year.
            if (mMonth < 1 || mMonth > 12) {
                // A stored value that could not be read falls back to today's date.
                mYear = mCalendar.get(Calendar.YEAR);
                mMonth = mCalendar.get(Calendar.MONTH) + 1;
                mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
            }
        }
        else {
            // With no stored value the picker opens on today, while the text is left empty so the
            // hint shows.
            mYear = mCalendar.get(Calendar.YEAR);
            mMonth = mCalendar.get(Calendar.MONTH) + 1;
            mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
            if (isEnabled()) {
                //clear data entry above hint
                mDataView.setText("");
                mDataCpyView.setText("");
            }
        }

        // Swallowing every key event and reporting input type 0 leaves the view unable to take
        // typed text, so the picker is the only way to change it.
        mDataView.setKeyListener(new KeyListener() {
            @Override public int getInputType() { return 0; }
            @Override public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) { return true; }
            @Override public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) { return true; }
            @Override public boolean onKeyOther(View view, Editable text, KeyEvent event) { return true; }
            @Override public void clearMetaKeyState(View view, Editable content, int states) { }
        });

        mDataView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePickerDialog();
            }
        });

        mPropertyIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_calendar_picker));
        mPropertyIcon.setContentDescription(mContext.getString(R.string.accessibility_date_picker_show));
        mPropertyIcon.setVisibility(VISIBLE);
        mPropertyIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });
  	}

    /**
     * Builds a one-line title from the field label, ellipsized at the end. It needs
     * mDatePickerDialog to exist, so createDatePickerDialog calls it last.
     */
    private void setDatePickerTitle() {
        TextView pickerTitle = new TextView(mContext);
        TextViewCompat.setTextAppearance(pickerTitle, R.style.DatePickerTitle);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pickerTitle.setSingleLine();
        pickerTitle.setEllipsize(TextUtils.TruncateAt.END);
        pickerTitle.setLayoutParams(lp);
        pickerTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bits_blue_light));
        int  horizontalPadding = (int) getResources().getDimension(R.dimen.datepicker_title_padding_horizontal);
        int  topPadding = (int) getResources().getDimension(R.dimen.datepicker_title_padding_top);
        int  bottomPadding = (int) getResources().getDimension(R.dimen.datepicker_title_padding_bottom);
        //Center the title on older platforms
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
            pickerTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        pickerTitle.setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);
        pickerTitle.setText(mLabelView.getText());
        mDatePickerDialog.setCustomTitle(pickerTitle);
    }

    private void showDatePickerDialog() {
        // A fresh dialog is built on each call so it opens at the current mYear, mMonth and mDay.
        createDatePickerDialog();

        if (!mDataView.hasFocus())
            mDataView.requestFocus();

        // show is skipped if the dialog is already on screen.
        if (!mDatePickerDialog.isShowing()) {
            if (!hasFocus())
                requestFocus();
            mDatePickerDialog.show();
        }
    }

    /**
     * Formats epoch seconds and passes the dash-separated parts on. Only zero, or values at 12:01
     * UTC as getMillisFromDisplayFormat stores them, switch the shared formatter to UTC; other
     * values are formatted in whatever zone it last had. For example, 1709640060 formats back to
     * 2024, 03, 05.
     */
    private void setDateForDisplay(long theSeconds) {
        if (isInDisplayFormat(theSeconds) || theSeconds == 0)
            Utils.mDateFormatyyyyMMdd.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Seconds are multiplied by 1000 because Date takes milliseconds.
        String[] theDateItems = Utils.mDateFormatyyyyMMdd.format(new Date(theSeconds * 1000)).split("-");
        setDateForDisplay(theDateItems);
    }

    /**
     * Needs at least two items: year, month and an optional day. The text is rebuilt as year-MM,
     * and -dd is appended only for a valid day; for example, {"2024","3","5"} gives 2024-03-05. An
     * empty year or month keeps the previous field value.
     */
    private void setDateForDisplay(String[] theDateItems) {
        boolean error = false;
        String  zero;

        if (theDateItems.length > 1) {
            try {
                if (!TextUtils.isEmpty(theDateItems[0]))
                    mYear = Integer.parseInt(theDateItems[0]);
                // A negative year is rejected; there is no upper bound, and the year is not
                // padded.
                if (mYear < 0)
                    throw new Exception();
            }
            catch (Exception e) {
                error = true;
                LogUtils.logMsg("invalid year:" + theDateItems[0]);
            }

            if (!error) {
                try {
                    if (!TextUtils.isEmpty(theDateItems[1]))
                        mMonth = Integer.parseInt(theDateItems[1]);
                    // When the month is outside 1 to 12, the text view keeps its old text.
                    if (mMonth < 1 || mMonth > 12)
                        throw new Exception();
                }
                catch (Exception e) {
                    error = true;
                    LogUtils.logMsg("invalid month:" + theDateItems[1]);
                }

                if (!error) {
                    zero = mMonth < 10 ? "0" : "";
                    mDataView.setText(mYear + "-" + zero + mMonth);
                }
            }

            // The day is used only when exactly three items are given.
            if (!error && mShowDay && theDateItems.length == 3) {
                try {
                    mDay = Integer.parseInt(theDateItems[2]);
                    //check if date valid
                    Calendar cal = new GregorianCalendar();
                    // A non-lenient calendar makes getTime throw for days that do not exist, such
                    // as 2023-02-30, instead of rolling into the next month. mDay keeps the
                    // rejected value.
                    cal.setLenient(false);
                    cal.set(mYear, mMonth - 1, mDay);
                    cal.getTime();
                }
                catch (Exception e) {
                    error = true;
                    LogUtils.logMsg("invalid day:" + theDateItems[2]);
                }

                if (!error) {
                    zero = mDay < 10 ? "0" : "";
                    mDataView.append("-" + zero + mDay);
                }
            }

            // The copy view is updated only on success, so after an invalid day it keeps its
            // previous text while the data view shows year-month.
            if (!error)
                mDataCpyView.setText(mDataView.getText());
        }
        else
            error = true;

        if (error)
            ActivityHelper.showToast(mContext, R.string.InvalidDateMsg);
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        // Hiding the icon when disabled removes one of the two ways to open the picker.
        mPropertyIcon.setVisibility(isEnabled ? VISIBLE : GONE);
    }

    @Override
    protected void doOnFocusChange(TextView view, View delimiter, boolean isFocused) {
        super.doOnFocusChange(view, delimiter, isFocused);

        // Gaining focus on the text opens the picker, and focus is then cleared from the text
        // view.
        if (view == mDataView && isFocused) {
            showDatePickerDialog();
            mDataView.clearFocus();
        }
    }

    /**
     * Checks whether the given value, formatted as a UTC time, falls at 12:01:00:00.
     */
    protected static boolean isInDisplayFormat(long epochSeconds) {
        // Changes the shared formatter's zone for every later user. A long passed to format is
        // read as milliseconds, so the seconds are converted first.
        Utils.mDateFormatHHmmssSS.setTimeZone(TimeZone.getTimeZone("UTC"));
        String  time = Utils.mDateFormatHHmmssSS.format(epochSeconds * 1000L);
        return time.equals("12:01:00:00");
    }

    /**
     * Parses yyyy-MM-dd text as UTC midnight and adds the constant offset, so the result lands at
     * the time isInDisplayFormat checks for. Empty or unparseable text returns 0, which
     * setDateForDisplay(long) shows as 1970-01-01.
     */
    protected static long getMillisFromDisplayFormat(String yyyy_MM_dd) {
        Date  viewDate;
        long  epochMillis = 0L;
        if (!TextUtils.isEmpty(yyyy_MM_dd)) {
            // This sets the shared formatter's zone for every later user too.
            Utils.mDateFormatyyyyMMdd.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                viewDate = Utils.mDateFormatyyyyMMdd.parse(yyyy_MM_dd);
                epochMillis = viewDate.getTime() + CommonConstants.MSEC_FOR_TWELVE_HOURS_PLUS_ONE_MIN; //12:01:00.000;
            }
            catch (ParseException e) {
                LogUtils.logMsg("ERROR: cannot parse date (" + Utils.getExceptionName(e) + ") using zero date");
            }
        }
        return epochMillis;
    }

    private void createDatePickerDialog() {
        // The dialog has no date-set listener because the OK button below reads the picker itself.
        // Calendar months are 0-based, hence mMonth - 1.
        mDatePickerDialog = new DatePickerDialog(mContext, null, mYear, mMonth - 1, mDay);
        mDatePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DatePicker dpView = mDatePickerDialog.getDatePicker();
                dpView.clearFocus();
                mYear = dpView.getYear();
                mMonth = dpView.getMonth() + 1;
                mDay = dpView.getDayOfMonth();
                // Years before 1900 are replaced by the current year.
                if (mYear < 1900)
                    mYear = mCalendar.get(Calendar.YEAR);
                // For a month-only node the day is passed but not shown.
                setDateForDisplay(new String[]{"" + mYear, "" + mMonth, "" + mDay});
                // With days shown the value becomes epoch seconds, so 2024-03-05 becomes
                // 1709640060; otherwise the value is the yyyy-MM text itself.
                mItemProperty.setValue(mShowDay ? String.valueOf(getMillisFromDisplayFormat(mDataView.getText().toString()) / 1000L) : mDataView.getText().toString());
                moveFocusToNextControl();
            }
        });
        // Cancel only drops focus; the fields and the stored value stay unchanged.
        mDatePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(android.R.string.cancel), (dialog, which) -> mDataView.clearFocus());
        setDatePickerTitle();
    }
}
