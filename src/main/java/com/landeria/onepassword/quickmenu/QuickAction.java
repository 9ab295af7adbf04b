/*
 * Shows a row of action icons in a transparent PopupWindow placed below an anchor view, or above
 * it when it would run past the screen bottom. Callers add ActionItems in order, set listeners,
 * then call show. Each item becomes an inflated child of a horizontal LinearLayout, and a click
 * reports the item's index and action enum before the popup dismisses itself. While shown, a local
 * broadcast receiver listens for a close-window action. It is registered in beforeShow and
 * unregistered on any touch, in dismiss, and in the window's own dismiss callback.
 */
package com.landeria.onepassword.quickmenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.landeria.onepassword.R;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.Utils;

import java.util.ArrayList;
import java.util.List;

public class QuickAction implements PopupWindow.OnDismissListener {
	private Context mContext;
	private PopupWindow mWindow;
	private LinearLayout mRootView;
	private OnDismissListener mDismissListener;
	private OnActionItemClickListener mItemClickListener;
	/**
	 * Index the next added item takes in mRootView; it is also the pos reported to the click
	 * listener.
	 */
	private int mChildPos = 0;
	private List<ActionItem> mActionItemList = new ArrayList<>();

    public QuickAction(Context context) {
		mContext = context;

		mWindow = new PopupWindow(context);
		mRootView = new LinearLayout(mContext);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT));

		mWindow.setOnDismissListener(this);
		// Runs for every touch the popup window receives; returning false lets the touch proceed
		// normally, but after the first touch the close broadcast no longer dismisses the popup.
		mWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Utils.logMsg("onTouch() unregistered Reciever event.getAction()=" + event.getAction());

				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
				return false;
			}
		});

		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);


		mWindow.setContentView(mRootView);
		mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

		// Transparent, so only the per-item backgrounds chosen in beforeShow are visible.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mChildPos = 0;
	}

	public void addActionItem(ActionItem action) {
		mActionItemList.add(action);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Only the icon is bound to the inflated view; the title stays in mActionItemList.
		View container = inflater.inflate(R.layout.qa_item, null);

		ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
		img.setImageDrawable(action.getIcon());

		// Captured before the increment below, so the first item reports 0 and the second 1.
		final int pos = mChildPos;
		final CommonConstants.QA_ACTIONEnum requestedAction = action.getActionId();

		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, requestedAction);
				}

				// Dismissal is deferred through Utils.delayAction with 150, after the listener has
				// already run.
				Utils.delayAction(new Runnable() {
					@Override
					public void run() {
						dismiss();
					}
				}, 150);
			}
		});

		container.setFocusable(true);
		container.setClickable(true);

		// Inserting at mChildPos appends, keeping view order equal to call order.
		mRootView.addView(container, mChildPos);
		mChildPos++;
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(QuickAction.OnDismissListener listener) {
		mDismissListener = listener;
	}

	/**
	 * Called by PopupWindow for any dismissal, including outside touches, so the receiver is
	 * released here as well as in dismiss().
	 */
	@Override
	public void onDismiss() {
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
		if (mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}

	/**
	 * beforeShow runs first so item backgrounds are applied before the root view is measured.
	 */
	public void show(View anchor) {
		beforeShow();

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		// The measured size is used to right-align the popup and to decide whether it fits below
		// the anchor.
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootWidth = mRootView.getMeasuredWidth();
		int rootHeight = mRootView.getMeasuredHeight();

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;

		// Starts with the popup's right edge on the anchor's right edge: anchor right 680 and
		// rootWidth 300 give 380.
		int xPos = anchorRect.right - rootWidth;
		int yPos = anchorRect.bottom;

		Utils.logMsg("QA show  anchorRect left:"+anchorRect.left+", top:"+anchorRect.top+" right:"+anchorRect.right+" center:"+anchorRect.centerX()+" rootWidth:"+rootWidth + " screenWidth:"+screenWidth);

		boolean onTop = false;

		Utils.logMsg(" rootHeight="+rootHeight+" anchor.getTop()="+anchor.getTop()+" anchorRect.bottom="+anchorRect.bottom+" anchorRect.top="+anchorRect.top+" screenHeight="+screenHeight );
		// Flips above the anchor when it would overflow the bottom: anchor bottom 1800 plus
		// rootHeight 200 is 2000, above a screenHeight of 1920, so yPos becomes anchor top minus
		// 200.
		if (screenHeight < (anchorRect.bottom + rootHeight)) {
			yPos = anchorRect.top - rootHeight;
			onTop = true;
		}

		setAnimationStyle(screenWidth, onTop, anchorRect.centerX());
		int xPosAdj = anchor.getWidth()/2;
		Utils.logMsg("mWindow.showAtLocation(" + xPos + " [adj:" + xPosAdj + "], " + yPos + ")");
		// Then shifts left by half the anchor width: a width of 80 moves 380 to 340.
		xPos = xPos - xPosAdj;
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	/**
	 * Closes the window, which also triggers onDismiss, and releases the receiver; used after an
	 * item click and on the close broadcast.
	 */
	private void dismiss() {
		if (mWindow != null) {
			mWindow.dismiss();
		}

		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
		Utils.logMsg("onDismiss() unregistered Reciever");
	}

	/**
	 * Chooses the animation by which quarter of the screen the anchor centre falls in, using
	 * integer division. On a 1080-wide screen a centre of 270 or less is Left, 271 to 809 is
	 * Center, and 810 or more is Right. onTop selects the PopUp styles, otherwise the PopDown
	 * ones.
	 */
	private void setAnimationStyle(int screenWidth, boolean onTop, int arrowPos) {
		int animationStyle;

		if (arrowPos <= screenWidth / 4) {
			animationStyle = onTop ? R.style.PopUpMenu_Left : R.style.PopDownMenu_Left;
		} else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
			animationStyle = onTop ? R.style.PopUpMenu_Center : R.style.PopDownMenu_Center;
		} else {
			animationStyle = onTop ? R.style.PopUpMenu_Right : R.style.PopDownMenu_Right;
		}
		mWindow.setAnimationStyle(animationStyle);
	}

	/**
	 * Registers the close receiver on each show. The first child gets the left background, the
	 * last the right one, and the rest the middle one; a single item gets only the left
	 * background.
	 */
	private void beforeShow() {
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, new IntentFilter("com.landeria.onepassword.services.BROADCAST_CLOSE_QA_WINDOW"));
		Utils.logMsg("onShow() registered Reciever");

		View v = mRootView.getChildAt(0);

		int resId;
		for (int i = 0; i < mRootView.getChildCount(); i++) {
			v = mRootView.getChildAt(i);
			if (i == 0) {
				resId = R.drawable.qa_left_item;
			} else if (i == mRootView.getChildCount() - 1) {
				resId = R.drawable.qa_right_item;
			} else {
				resId = R.drawable.qa_mid_item;
			}
			v.setBackgroundResource(resId);
		}
	}

	/**
	 * Dismisses only on the exact close action; because it is registered through
	 * LocalBroadcastManager, only in-process local broadcasts reach it.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!TextUtils.isEmpty(action) && "com.landeria.onepassword.services.BROADCAST_CLOSE_QA_WINDOW".equals(action)) {
				Utils.logMsg("got broadcast:"+action);
				dismiss();
			}
		}
	};

	/**
	 * pos is the item's index in add order; actionId is the enum of its ActionItem.
	 */
	public interface OnActionItemClickListener {
		public abstract void onItemClick(QuickAction source, int pos, CommonConstants.QA_ACTIONEnum actionId);
	}

	/**
	 * Listener for "Dismiss" on the Quick Action dialog *
	 */
	public interface OnDismissListener {
		public abstract void onDismiss();
	}
}
