/*
 * Drives a tag picker in a RecyclerView. Row 0 is a header holding a ChipGroup of selected tags
 * and a search field. Row 1 offers the typed text as a new tag, and rows from 2 on are the known
 * tags that match the search and are not selected. mSortedTags holds those rows, and its callback
 * shifts insert and remove notifications by 2 past the fixed rows. Binding the header makes it the
 * target for list clicks and back presses, and its watchers drive filter and the add-tag row
 * through the shared mCurrentSearchText.
 */
package com.landeria.onepassword.adapter;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TagRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface BackPressListener {
        void onBackPress();
    }
    public interface FocusListener {
        void notifyFocusReleased();
    }
    public interface ListClickListener {
        void onItemClick(String newTag);
    }
    public interface TagNameListener {
        void onNameUpdated(String tagName);
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_ADD_TAG = 2;

    /**
     * All known tags; the constructor adds the selected tags to the caller's list, and addNewChip
     * appends new names.
     */
    private List<String> mAllTags;
    /**
     * Tags shown as chips; filter removes these from mSortedTags at its end so selected tags are
     * not offered as rows.
     */
    private Set<String> mSelectedTags;
    /**
     * Visible tag rows; adapter position is the sorted index plus 2.
     */
    private SortedList<String> mSortedTags;
    /**
     * Last text typed into the header's field, written both by the header's watcher and by the
     * add-tag row.
     */
    private String mCurrentSearchText;
    /**
     * Set to the add-tag row when it is bound; until then a search text change only updates
     * mCurrentSearchText.
     */
    private TagNameListener mTagNameListener;
    /**
     * The header holder once it is bound; item and add-tag clicks do nothing before that.
     */
    private ListClickListener mListClickListener;
    private BackPressListener mBackPressListener;
    private FocusListener mFocusListener;

    public TagRecyclerViewAdapter(List<String> allTags, Set<String> selectedTags, FocusListener focusListener) {
        mSortedTags = new SortedList<>(String.class, new SortedList.Callback<String>() {
            @Override
            public int compare(String o1, String o2) {
                // String.compareTo makes the order case-sensitive, with uppercase letters sorting
                // before lowercase ones.
                return o1.compareTo(o2);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(String oldItem, String newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(String item1, String item2) {
                return item1.equals(item2);
            }

            @Override
            public void onInserted(int position, int count) {
                // Adds 2 to turn a sorted-list index into an adapter position past the header and
                // add-tag rows, so index 0 is position 2.
                notifyItemRangeInserted(position + 2, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position + 2, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }
        });
        mFocusListener = focusListener;
        mAllTags = allTags;
        // Selected tags join the caller's list so they can be listed again once their chip is
        // removed.
        mAllTags.addAll(selectedTags);
        mSelectedTags = selectedTags;
        // Runs after mSelectedTags is set, because filter ends by removing the selected tags from
        // the initial list.
        filter("");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Item and add-tag rows share a layout; every other type, here TYPE_HEADER, gets the
        // header layout.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_list_item, parent, false);
            return new ViewHolderItem(view);
        } else if (viewType == TYPE_ADD_TAG)  {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_list_item, parent, false);
            return new ViewHolderAddTag(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_list_item_header, parent, false);
            return new ViewHolderHeader(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolderItem) {
            final ViewHolderItem castHolder = (ViewHolderItem) holder;
            castHolder.mTagName = getItem(position);
            castHolder.mTextView.setText(getItem(position));

            castHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListClickListener != null) {
                        mListClickListener.onItemClick(castHolder.mTagName);
                    }
                }
            });
        } else if (holder instanceof ViewHolderAddTag) {
            final ViewHolderAddTag castHolder = (ViewHolderAddTag) holder;
            // Registers this holder so the header's watcher can push each new search text to it.
            mTagNameListener = castHolder;
            castHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListClickListener != null) {
                        // Offers the typed search text as a new tag; addNewChip sanitizes it and
                        // ignores it if empty.
                        mListClickListener.onItemClick(mCurrentSearchText);
                    }

                }
            });
            castHolder.mView.setVisibility(TextUtils.isEmpty(mCurrentSearchText) ? View.GONE : View.VISIBLE);
            castHolder.mIcon.setImageResource(R.drawable.ic_plus);
        } else if (holder instanceof ViewHolderHeader) {
            ViewHolderHeader castHolder = (ViewHolderHeader) holder;
            // Each bind asks for focus on the search field and makes this header the target for
            // list clicks and back presses.
            castHolder.mAddTagEditText.requestFocus();
            mListClickListener = castHolder;
            mBackPressListener = castHolder;
            // Drops the watcher from an earlier bind so rebinding the same holder does not stack
            // watchers; the filter watcher added in the constructor stays.
            if (castHolder.mSearchWatcher != null) {
                castHolder.mAddTagEditText.removeTextChangedListener(castHolder.mSearchWatcher);
            }
            castHolder.mSearchWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Stored before notifying the add-tag row, whose onNameUpdated writes the same
                    // value again and redraws the row.
                    mCurrentSearchText = s.toString();
                    if(mTagNameListener != null) {
                        mTagNameListener.onNameUpdated(s.toString());
                    }
                }
            };
            castHolder.mAddTagEditText.addTextChangedListener(castHolder.mSearchWatcher);
        }
    }

    public BackPressListener getBackPressListener() {
        return mBackPressListener;
    }

    private void filter(String text) {
        // Empty text puts every known tag back; SortedList treats an equal string as the same
        // entry, so a tag already shown is updated rather than added twice.
        if(text.isEmpty()) {
            addAll(mAllTags);
        } else {
            List<String> result = new ArrayList<>();
            // Case-insensitive substring match: with tags Work, Home and Homework, the text ho
            // keeps Home and Homework.
            text = text.toLowerCase();
            for(String tag: mAllTags) {
                if(tag.toLowerCase().contains(text)) {
                    result.add(tag);
                }
            }
            replaceAll(result);
        }
        // Selected tags come out last, so if Home is already a chip, the example above shows only
        // Homework.
        remove(new ArrayList<>(mSelectedTags));
    }

    @Override
    public int getItemCount() {
        // Plus the header and add-tag rows, so an empty tag list still gives 2 rows.
        return mSortedTags.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        else if (isPositionAddTag(position))
            return TYPE_ADD_TAG;
        return TYPE_ITEM;
    }

    private String getItem(int position) {
        // Position 2 is the first sorted tag; only valid for TYPE_ITEM positions.
        return mSortedTags.get(position - 2);
    }

    private void addAll(List<String> items) {
        mSortedTags.addAll(items);
    }

    private void remove(List<String> items) {
        mSortedTags.beginBatchedUpdates();
        for (String item : items) {
            mSortedTags.remove(item);
        }
        mSortedTags.endBatchedUpdates();
    }

    private void replaceAll(List<String> items) {
        mSortedTags.beginBatchedUpdates();
        // Walks backwards so that removing an element does not shift the indexes still to visit.
        for (int i = mSortedTags.size() - 1; i >= 0; i--) {
            final String item = mSortedTags.get(i);
            if (!items.contains(item)) {
                mSortedTags.remove(item);
            }
        }
        mSortedTags.addAll(items);
        mSortedTags.endBatchedUpdates();
    }

    private String sanitizeTagName(String tagName) {
        // Commas become spaces, then leading and trailing slashes are stripped: " /a,b/ " trims to
        // "/a,b/", becomes "/a b/" and ends as "a b".
        tagName = tagName.trim().replace(",", " ");
        while (tagName.startsWith("/")) {
            tagName = tagName.substring(1);
        }
        while (tagName.endsWith("/")) {
            tagName = tagName.substring(0, tagName.length() - 1);
        }
        return tagName;
    }

    public class ViewHolderItem extends RecyclerView.ViewHolder {

        final View mView;
        final TextView mTextView;
        String mTagName;

        ViewHolderItem(View view) {
            super(view);
            this.mView = view;
            mTextView = (TextView) view.findViewById(R.id.content);
        }
    }

    /**
     * Row 1: shows the current search text formatted into R.string.tag_name and adds it as a tag
     * when clicked.
     */
    public class ViewHolderAddTag extends RecyclerView.ViewHolder implements TagNameListener {

        final View mView;
        final TextView mTextView;
        final ImageView mIcon;

        ViewHolderAddTag(View view) {
            super(view);
            this.mView = view;
            mTextView = (TextView)view.findViewById(R.id.content);
            mIcon = (ImageView)view.findViewById(R.id.icon);
            // Applied at creation so a new holder starts collapsed or expanded to match the
            // current search text.
            updateTextAndVisibility();
        }

        @Override
        public void onNameUpdated(String newTag) {
            mCurrentSearchText = newTag;
            updateTextAndVisibility();
        }

        // collapses the row entirely while there is no search text
        private void updateTextAndVisibility() {
            mTextView.setText(String.format(mView.getResources().getString(R.string.tag_name), mCurrentSearchText));
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if(!TextUtils.isEmpty(mCurrentSearchText)) {
                layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                layoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT;
                mView.setVisibility(View.VISIBLE);
            } else {
                mView.setVisibility(View.GONE);
                layoutParams.height = 0;
                layoutParams.width = 0;
            }
            mView.setLayoutParams(layoutParams);
        }
    }

    /**
     * mChipGroup's last child is never treated as a chip: addChip inserts before it and the scans
     * stop short of it, so a child count of 1 means no chips.
     */
    public class ViewHolderHeader extends RecyclerView.ViewHolder implements ListClickListener, BackPressListener {

        final View mView;
        final EditText mAddTagEditText;
        ChipDrawable mChipDrawable;
        View.OnKeyListener mOnKeyListener;
        TextWatcher mSearchWatcher;
        final ChipGroup mChipGroup;

        ViewHolderHeader(View view) {
            super(view);
            this.mView = view;
            mAddTagEditText = (EditText) view.findViewById(R.id.addTagView);
            mChipDrawable = ChipDrawable.createFromResource(view.getContext(), R.xml.standalone_chip);
            mChipGroup = (ChipGroup) view.findViewById(R.id.chipGroup);
            mAddTagEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Enter adds the typed text as a chip; true is returned for every editor
                    // action, so none reaches the default handling.
                    if (ActivityHelper.isEditorActionEnterKey(actionId, event)) {
                        addNewChip(mAddTagEditText.getText().toString());
                    }
                    return true;
                }
            });
            mAddTagEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    filter(s.toString());
                }
            });
            mOnKeyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    // Only a key-down of the delete key is handled; returning false in every case
                    // lets the field still process the key.
                    if(keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    }
                    if(i != KeyEvent.KEYCODE_DEL) {
                        return false;
                    }
                    // Tried before checking a chip, so a press removes a chip already checked
                    // instead of checking another.
                    if(removeSelectedChip()) {
                        return false; // let chip go first
                    }
                    // With the focused field empty, delete checks the last chip, at child count
                    // minus 2 because the final child is not a chip, which readies it for
                    // removeSelectedChip.
                    if(mAddTagEditText.hasFocus() && mAddTagEditText.getText().length() == 0) {
                        if(mChipGroup.getChildCount() > 1) {
                            Chip closeChip = (Chip) mChipGroup.getChildAt(mChipGroup.getChildCount() - 2);
                            closeChip.setChecked(true);
                        }
                    }
                    return false;
                }
            };
            mAddTagEditText.setFilters(new InputFilter[]{ new InputFilter() {
                private String blockCharacterSet = ",";
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Drops an insertion only when its whole text is a single comma; pasted text
                    // containing commas passes, and sanitizeTagName later turns those commas into
                    // spaces.
                    if (source != null && blockCharacterSet.contains(source+"")) {
                        return "";
                    }
                    return null;
                }
            }});
            mAddTagEditText.setOnKeyListener(mOnKeyListener);
            mAddTagEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Returning to the field unchecks every chip, so delete edits text again.
                    if(hasFocus) {
                        mChipGroup.clearCheck();
                    }
                }
            });
            mAddTagEditText.setBackground(mChipDrawable);
            setupInitialChips();
        }

        private void setupInitialChips() {
            if(!mSelectedTags.isEmpty()) {
                for(String tag: mSelectedTags) {
                    addChip(tag);
                }
            }
        }

        private void addChip(final String tag) {
            final Chip chip = new Chip(mView.getContext());
            chip.setText(tag);
            chip.setTextAppearanceResource(R.style.TextView_TagChip);

            // The close icon is visible but empty until the chip is checked, so only a checked
            // chip shows its remove button.
            chip.setCloseIconVisible(true);
            chip.setCheckable(true);
            chip.setCheckedIcon(null);
            chip.setCloseIcon(null);
            chip.setCloseIconSizeResource(R.dimen.item_row_icon_size);
            chip.setCloseIconTintResource(R.color.chip_close_selector);
            chip.setChipBackgroundColorResource(R.color.chip_selector);

            // Inserted just before the final child, so chips keep the order they were added in,
            // ahead of it.
            mChipGroup.addView(chip, mChipGroup.getChildCount() - 1);

            chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b) {
                        // Checking a chip clears the search text, which refilters to all tags, and
                        // moves focus away from the field.
                        mAddTagEditText.setText("");
                        mAddTagEditText.clearFocus();
                        if(mFocusListener != null) {
                            mFocusListener.notifyFocusReleased();
                        }
                        chip.setCloseIcon(ContextCompat.getDrawable(mView.getContext(), R.drawable.ic_tag_remove));
                    } else {
                        chip.setCloseIcon(null);
                    }
                }
            });
            chip.setOnCloseIconClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing a chip deselects its tag and refilters with empty text so the tag
                    // reappears as a list row.
                    mChipGroup.removeView(chip);
                    mSelectedTags.remove(chip.getText().toString());
                    filter("");
                }
            });
        }

        private boolean removeSelectedChip() {
            if(mChipGroup.getChildCount() > 1) {
                for(int i = 0; i < mChipGroup.getChildCount() - 1; i++) {
                    Chip childCloseChip = ((Chip) mChipGroup.getChildAt(i));
                    if(childCloseChip.isChecked()) {
                        mChipGroup.removeView(childCloseChip);
                        mSelectedTags.remove(childCloseChip.getText().toString());
                        // Checks the chip to the left, so repeated back presses remove chips from
                        // right to left.
                        if(i > 0) {
                            ((Chip) mChipGroup.getChildAt(i-1)).setChecked(true);
                        }
                        filter("");
                        return true;
                    }
                }
            }
            return false;
        }

        void addNewChip(String newTag) {
            newTag = sanitizeTagName(newTag);
            if(TextUtils.isEmpty(newTag)) {
                return;
            }
            if(mSelectedTags.contains(newTag)) {
                ActivityHelper.showToast(mView.getContext(),
                        mView.getContext().getString(R.string.tag_already_added_toast),
                        Toast.LENGTH_SHORT);
                return;
            }
            // Unchecks any chip before adding, so none is left ready for removal.
            mChipGroup.clearCheck();
            addChip(newTag);

            // New names join mAllTags so they stay available as list rows once their chip is
            // removed.
            if(!mAllTags.contains(newTag)) {
                mAllTags.add(newTag);
            }
            // Added to mSelectedTags before the field is cleared, because clearing fires the
            // filter watcher, and filter must already exclude the new tag.
            mSelectedTags.add(newTag);
            mAddTagEditText.setText("");
        }

        @Override
        public void onItemClick(String newTag) {
            addNewChip(newTag);
        }

        @Override
        public void onBackPress() {
            // Back removes a checked chip if there is one; otherwise nothing changes.
            removeSelectedChip();
        }
    }

    private boolean isPositionAddTag(int position) {
        return position == 1;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }
}
