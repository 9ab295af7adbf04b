/*
 * Builds a tree of tags from slash-separated tag paths. processTag splits a path such as a/b/c
 * into segments, creates any missing child nodes, and records the item id on the leaf. The id goes
 * in the B5 list when the item has a vault and in the Opv list otherwise. Children are kept sorted
 * by tag. A root made with the no-argument constructor has a null tag, and getParent reports null
 * instead of returning that root. Equality and hashing use the tag alone.
 */
package com.landeria.onepassword.control;

import com.landeria.onepassword.item.GenericItemBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class TagNode implements Serializable, Comparable<TagNode>
{
    /**
     * A TreeMap keeps children in tag order; adding a child whose tag already exists replaces the
     * earlier child.
     */
    private Map<String, TagNode> mChildren = new TreeMap<>();

    private String               mTag;

    private TagNode              parent    = null;

    private ArrayList<Integer>   mItemOpvIds;

    private ArrayList<Integer>   mItemB5Ids;

    /**
     * Leaves the tag and both id lists null; the id methods need the String constructor, so a node
     * built this way suits only a root that holds children.
     */
    public TagNode()
    {
    }

    public TagNode(String tag)
    {
        mTag = tag;
        mItemOpvIds = new ArrayList<>();
        mItemB5Ids = new ArrayList<>();
    }

    public void addChild(TagNode child)
    {
        child.setParent(this);
        mChildren.put(child.getTag(), child);
    }

    /**
     * Gets or creates the child: a missing tag is created and linked back to this node before it
     * is returned.
     */
    public TagNode getChild(String tag)
    {
        if (!mChildren.containsKey(tag))
        {
            addChild(new TagNode(tag));
        }
        return mChildren.get(tag);
    }

    public Map<String, TagNode> getChildren()
    {
        return mChildren;
    }

    public void addOpvItem(int itemId)
    {
        // Uses a linear contains check, so each id is stored only once per node.
        if (!mItemOpvIds.contains(itemId))
        {
            mItemOpvIds.add(itemId);
        }
    }

    public void addB5Item(int itemId)
    {
        if (!mItemB5Ids.contains(itemId))
        {
            mItemB5Ids.add(itemId);
        }
    }

    private void setParent(TagNode node)
    {
        parent = node;
    }

    /**
     * A parent with a null tag, the root, is reported as null, so callers climbing the tree stop
     * at the top-level tags.
     */
    public TagNode getParent()
    {
        if ((parent != null) && (parent.getTag() != null))
            return parent;
        else
            return null;
    }

    public String getTag()
    {
        return mTag;
    }

    public void setTag(String tag)
    {
        this.mTag = tag;
    }

    /**
     * Copies the boxed ids into a new int array in insertion order.
     */
    public int[] getItemOpvIds()
    {
        int size = mItemOpvIds.size();
        int[] retArr = new int[size];
        Iterator<Integer> itr = mItemOpvIds.iterator();
        for (int idx = 0; idx < size; idx++)
        {
            retArr[idx] = itr.next();
        }

        return retArr;
    }

    /**
     * Returns the internal list itself, so changes made by the caller change this node.
     */
    public List<Integer> getItemOpvList()
    {
        return mItemOpvIds;
    }

    public int[] getItemB5Ids()
    {
        int size = mItemB5Ids.size();
        int[] retArr = new int[size];
        Iterator<Integer> itr = mItemB5Ids.iterator();
        for (int idx = 0; idx < size; idx++)
        {
            retArr[idx] = itr.next();
        }

        return retArr;
    }

    public List<Integer> getItemB5List()
    {
        return mItemB5Ids;
    }

    public int getNoOfOpvItems()
    {
        return mItemOpvIds.size();
    }

    public int getNoOfItemsAllVaults()
    {
        return (getNoOfOpvItems() + getNoOfB5Items());
    }

    public int getNoOfB5Items()
    {
        return mItemB5Ids.size();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof TagNode)) return false;
        TagNode node = (TagNode) o;
        return Objects.equals(mTag, node.mTag);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mTag);
    }

    @Override
    public int compareTo(TagNode o)
    {
        // Uses natural String order, the same order the TreeMap gives sibling nodes.
        return this.mTag.compareTo(o.getTag());
    }

    public void processTag(GenericItemBase item, String tagStr)
    {
        String remainingStr = null;
        String indexStr = null;

        // if there is scope within tag, get the first segment and continue parsing the rest of the scope string
        if (tagStr.contains("/"))
        {
            // Splits at the first slash only, e.g. work/email/home gives the segment work and the
            // rest email/home, and the recursion goes on down to home.
            int end = tagStr.indexOf("/");
            indexStr = tagStr.substring(0, end);
            remainingStr = tagStr.substring(end + 1);
        }
        else
        {
            indexStr = tagStr;
        }

        TagNode child = getChild(indexStr);

        if (remainingStr != null)
        {
            child.processTag(item, remainingStr);
        }
        else
        {
            // The item's id is narrowed to int before it is stored.
            if (item.getVaultB5() != null)
                child.addB5Item((int) item.id);
            else
                child.addOpvItem((int) item.id);
        }
    }
}
