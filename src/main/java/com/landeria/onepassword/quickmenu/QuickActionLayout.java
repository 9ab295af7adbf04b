/*
 * Wraps a list row's content view in a frame that can slide the content left to uncover a strip of
 * icon buttons built from the actions registered with addAction. Showing builds the strip behind
 * the content, hides whichever other layout is recorded in a static weak reference as open, then
 * slides the content by the strip's width. Hiding slides it back and removes the strip. A button
 * click first hides the strip and then reports the matching action to a weakly held listener.
 */
package com.landeria.onepassword.quickmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.landeria.onepassword.R;
import com.landeria.onepassword.control.CheckableFrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class QuickActionLayout extends CheckableFrameLayout implements View.OnClickListener {

    private View mContentView;
    /**
     * Set as soon as showActions starts, not when the animation ends, so a repeat call with the
     * same value during an animation is ignored.
     */
    private boolean mShowingActions;
    /**
     * Non-null only while actions are shown; removeActionsView sets it back to null.
     */
    private LinearLayout mActionsView;
    /**
     * Null before the first addAction and after clearActions; either way the strip is built with
     * no buttons.
     */
    private List<Action> mActions;
    /**
     * Held weakly so this layout does not keep the listener alive; if it has been collected,
     * clicks still hide the strip but report nothing.
     */
    private WeakReference<OnActionClickListener> mListener;

    public QuickActionLayout(View contentView) {
        super(contentView.getContext(), null);
        // AbsListView params let the layout be returned directly as a list row: full width, with
        // height taken from the content.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        mContentView = contentView;
        addView(mContentView);
        mShowingActions = false;
    }

    public void addAction(ActionType actionType, boolean actionEnabled){
        if (mActions == null){
            mActions = new ArrayList<>();
        }
        mActions.add(new Action(actionType, actionEnabled));
    }

    /**
     * A strip already on screen keeps its buttons; the change shows on the next showActions(true).
     */
    public void clearActions(){
        mActions = null;
    }

    public enum  ActionType{
        /**
         * actionId becomes the button's view id and is what onClick matches against; iconResId is
         * the button image.
         */
        DELETE(R.id.qa_delete_action, R.drawable.ic_delete_white_24dp),
        FAVORITE(R.id.qa_favorite_action, R.drawable.ic_star_white_24dp),
        UNFAVORITE(R.id.qa_unfavorite_action, R.drawable.ic_star_border_white_24dp),
        BROWSE(R.id.qa_browse_action, R.drawable.ic_open_in_browser_white_24dp),
        COPY(R.id.qa_copy_action, R.drawable.ic_copy_item),
        EDIT(R.id.qa_edit_action, R.drawable.ic_mode_edit_white_24dp);

        ActionType(int actionId, int resourceId){
            this.actionId = actionId;
            this.iconResId = resourceId;
        }

        public int actionId;
        public int iconResId;

    }

    /**
     * Static, so one open layout is tracked across all instances; weak so a discarded row can
     * still be garbage collected.
     */
    private static WeakReference<QuickActionLayout> mShowingLayout;

    /**
     * Does nothing if no layout is recorded, it was collected, or it is already hidden; otherwise
     * hides it with animation.
     */
    public static void stopShowingLayout(){
        QuickActionLayout layout = getShowingLayout();
        if (layout != null && layout.isShowingActions()){
            layout.showActions(false);
        }
    }

    private static QuickActionLayout getShowingLayout(){
       return mShowingLayout != null ? mShowingLayout.get() : null;
    }

    private static void setShowingLayout(QuickActionLayout layout){
        mShowingLayout = new WeakReference<>(layout);
    }

    public void setOnActionClickListener(OnActionClickListener listener){
        mListener = new WeakReference<>(listener);
    }

    public boolean isShowingActions(){
        return mShowingActions;
    }

    public void toggleShowActions() {
        showActions(!mShowingActions);
    }

    public void showActions(boolean show){
        showActions(show, true, null);
    }

    public void showActionsNoAnimation(boolean show){
        showActions(show, false, null);
    }

    @Override
    public void onClick(final View view) {
        // If several actions share a type, the first match wins; if none matches, the strip still
        // closes but no callback is made.
        final int clickedId = view.getId();
        Action action = null;
        if (mActions != null) {
            for (Action a: mActions) {
                if (clickedId == a.actionType.actionId){
                    action = a;
                    break;
                }
            }
        }
        final Action clickedAction = action;
        // The listener runs from the hide completion, so with animation it fires only after the
        // content has slid back.
        showActions(false, true, new CompletionHandler() {
            @Override
            public void onCompleted() {
        if (mListener != null){
            OnActionClickListener listener = mListener.get();
            if (listener != null && clickedAction != null){
                listener.onActionClick(clickedAction.actionType, clickedAction.enabled);
            }
        }
            }
        });
    }

    public interface OnActionClickListener {
        void onActionClick(ActionType actionType, boolean enabled);
    }

    private interface CompletionHandler {
        void onCompleted();
    }

    private void showActions(boolean show, final boolean animated, final CompletionHandler handler) {
        // An early return here also skips the handler, so onCompleted runs only when the state
        // actually changes.
        if (mShowingActions == show){
            return;
        }
        mShowingActions = show;
        if (mShowingActions){
            addActionsView();

            // The other layout's hide sets the static reference to null, so this layout must be
            // recorded after it, not before.
            QuickActionLayout showingLayout = getShowingLayout();
            if (showingLayout != null && showingLayout.isShowingActions()){
                showingLayout.showActions(false);
            }
            setShowingLayout(this);

            // Posted so the actions view has been laid out and its width is known
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (animated) {
                        // If the button width were 48px and the padding 16px, three buttons give a
                        // width of 16+144+16 = 176, so the content moves 176px left and exactly
                        // uncovers the right-aligned strip.
                        mContentView.animate().translationX(-mActionsView.getWidth()).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                if (handler != null) {
                                    handler.onCompleted();
                                }
                            }
                        });
                    }else {
                        mContentView.setTranslationX(-mActionsView.getWidth());
                        if (handler != null){
                            handler.onCompleted();
                        }
                    }
                }
            });
        }else {

            // Cleared when the hide starts, so stopShowingLayout during the slide-back finds no
            // layout to hide.
            setShowingLayout(null);

            if (animated) {
                mContentView.animate().translationX(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The strip is removed only once the content covers it again, so it stays
                        // visible through the slide.
                        removeActionsView();
                        if (handler != null) {
                            handler.onCompleted();
                        }
                    }
                });
            }else {
                mContentView.setTranslationX(0);
                removeActionsView();
                if (handler != null){
                    handler.onCompleted();
                }
            }
        }
    }

    private class Action {
        public Action(ActionType actionType, boolean enabled){
            this.actionType = actionType;
            this.enabled = enabled;
        }

        public ActionType actionType;
        public boolean enabled;
    }

    private void addActionsView() {
        Context ctx = getContext();
        mActionsView = new LinearLayout(ctx);
        mActionsView.setBackgroundResource(R.color.qa_button_bkg);
        int hPadding = ctx.getResources().getDimensionPixelSize(R.dimen.qa_layout_horizontal_padding);
        mActionsView.setPadding(hPadding, mActionsView.getPaddingTop(), hPadding, mActionsView.getPaddingBottom());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Pinned to the right edge, so a leftward shift of the content uncovers it from the right.
        layoutParams.gravity = Gravity.RIGHT;
        mActionsView.setLayoutParams(layoutParams);

        int buttonWidth = ctx.getResources().getDimensionPixelSize(R.dimen.qa_button_width);
        if (mActions != null && mActions.size() > 0) {
            for (Action action: mActions) {
                ImageButton button = new ImageButton(ctx);
                button.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT));
                button.setId(action.actionType.actionId);
                button.setImageResource(action.actionType.iconResId);
                button.setBackgroundResource(R.drawable.qa_button_bkg_sel);
                // Disabled actions are only dimmed and stay clickable; the enabled flag goes to
                // the listener to decide what to do.
                button.setAlpha(action.enabled ? 1.0f : 0.2f);
                button.setOnClickListener(this);
                mActionsView.addView(button);
            }
        }

        // Index 0 draws the strip beneath the content view, which hides it until the content
        // slides away.
        addView(mActionsView, 0);
    }

    private void removeActionsView(){
        // The null check makes a second removal harmless, for example a non-animated hide after
        // the strip is already gone.
        if (mActionsView != null){
            removeView(mActionsView);
            mActionsView = null;
        }
    }
}
