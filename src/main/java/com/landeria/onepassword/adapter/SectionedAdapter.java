/*
 * Combines several captioned child adapters into one list, putting a header row in front of each
 * child's rows. Each Section counts one more row than its adapter, for that header. getItem,
 * getItemViewType, getView and getSectionForPosition all walk mSections the same way, subtracting
 * each section's size until the position falls inside one. View type 0 is the header, and each
 * child's own types follow as a block after the previous child's.
 */
package com.landeria.onepassword.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.landeria.onepassword.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SectionedAdapter extends ArrayAdapter<Object> implements SectionIndexer
{
    /**
     * Header view type; child view types are numbered from this value plus one.
     */
    public static int TYPE_SECTION_HEADER_POS = 0;

    protected boolean         mHideFirstHeader;
    protected LayoutInflater  mInflater;
    protected List<Section>   mSections = new ArrayList<>();
    /**
     * Read by getPositionForSection with a caption as key; a caption without an entry maps to
     * position 0.
     */
    protected Map<String, Integer> mAlphaIndexer = new HashMap<>();

    public SectionedAdapter(Context context)
    {
        // Resource id 0 and no backing array: every count, item and view comes from mSections
        // through the overrides below rather than from ArrayAdapter's own storage.
        super(context, 0);

        mInflater = LayoutInflater.from(context);
    }

    public void addSection(String caption, BaseAdapter aAdapter)
    {
        mSections.add(new Section(caption, aAdapter));
    }

    @Override
    public Object getItem(int position)
    {
        for (Section section : mSections)
        {
            int size = section.getCount();

            if (position < size)
                return section.getItem(position);

            position -= size;
        }

        return null;
    }

    @Override
    public int getCount()
    {
        int total = 0;

        for (Section section : mSections)
            total += section.getCount();

        return total;
    }

    @Override
    public int getViewTypeCount()
    {
        int total = 1; // views + section header

        for (Section section : mSections)
            total += section.mAdapter.getViewTypeCount();

        return total;
    }

    @Override
    public int getItemViewType(int position)
    {
        int type = TYPE_SECTION_HEADER_POS + 1;

        for (Section section : mSections)
        {
            if (position == 0)
                return TYPE_SECTION_HEADER_POS;

            int size = section.mAdapter.getCount() + 1;

            // Worked case: a first child with 2 rows and 1 view type covers positions 0 to 2.
            // Position 5 becomes 2 after it, and type moves to 2. In the next child that is row 1,
            // so the result is 2 plus that row's own type.
            if (position < size)
                return type + section.mAdapter.getItemViewType(position - 1);

            position -= size;
            type += section.mAdapter.getViewTypeCount();
        }

        return -1;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Header rows cannot be clicked or selected; the -1 returned for a position out of range
        // counts as enabled.
        return getItemViewType(position) != TYPE_SECTION_HEADER_POS;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        for (Section section : mSections)
        {
            if (position == 0)
                return getHeaderView(mSections.indexOf(section), section.mCaption, convertView, parent);

            int size = section.mAdapter.getCount() + 1;

            if (position < size)
                return section.mAdapter.getView(position - 1, convertView, parent);

            position -= size;
        }

        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /*
     * SectionIndexer Implementation
     */

    @Override
    public int getPositionForSection(int section)
    {
        // Looks up the caption at this index in mAlphaIndexer; an index beyond the captions, or a
        // caption without an entry, gives 0.
        if (section < getSections().length)
        {
            Object object = getSections()[section];

            if (mAlphaIndexer.containsKey(object))
                return mAlphaIndexer.get(object);
        }

        return 0;
    }

    @Override
    public int getSectionForPosition(int position)
    {
        int i;

        for (i = 0; i < mSections.size(); i++)
        {
            Section section = mSections.get(i);

            int size = section.getCount();

            if (position < size)
                break;

            position -= size;
        }

        // Header rows count toward their section; a position past every row leaves i equal to the
        // number of sections.
        return i;
    }

    @Override
    public Object[] getSections()
    {
        List<String> headers = new ArrayList<>();
        for (Section section : mSections)
        {
            headers.add(section.mCaption);
        }

        return headers.toArray();
    }

    public Section getSection(int index)
    {
        if (mSections == null || mSections.isEmpty() || mSections.size() <= index)
            return null;

        return mSections.get(index);
    }

    public class Section
    {
        protected BaseAdapter mAdapter; // data of section
        String mCaption;

        protected Section(String aCaption, BaseAdapter aAdapter)
        {
            mCaption = aCaption;
            mAdapter = aAdapter;
        }

        public int getCount()
        {
            return mAdapter.getCount() + 1;
        }

        public Object getItem(int position)
        {
            // TYPE_SECTION_HEADER
            if (position == 0)
                return null;

            return !mAdapter.isEmpty() ? mAdapter.getItem(position - 1) : null;
        }
    }

    protected View getHeaderView(int position, String caption, View convertView, ViewGroup parent)
    {
        View view;

        if (convertView == null)
            view = mInflater.inflate(R.layout.section_header, parent, false);
        else
            view = convertView;

        // Made visible first because a recycled header may still have its caption hidden from an
        // earlier use as the first header.
        view.findViewById(R.id.headerText).setVisibility(View.VISIBLE);

        // Only the first section's header drops its divider, and with mHideFirstHeader its caption
        // too, so the list starts without a rule or label.
        if (position == 0)
        {
            view.findViewById(R.id.headerDivider).setVisibility(View.GONE);
            if (mHideFirstHeader)
                view.findViewById(R.id.headerText).setVisibility(View.GONE);
        }
        else
            view.findViewById(R.id.headerDivider).setVisibility(View.VISIBLE);

        ((TextView) view.findViewById(R.id.headerText)).setText(caption);
        return view;
    }
}
