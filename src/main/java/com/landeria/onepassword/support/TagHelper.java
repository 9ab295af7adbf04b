package com.landeria.onepassword.support;

import android.content.Intent;

import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.control.TagNode;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.mgr.RecordMgrOpv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** Provides helper methods for the tag tree for use as a Singleton */
public class TagHelper implements Serializable {

    private String mSelectedAccountUuid;
    private List<String> mTagPath;
    private TagNode mRootTagNode;
    private Set<String> mTagSet;
	private boolean mIsAllVaults;
    private VaultB5 mVault;
    /**
     * Volatile so a thread that sees a non-null instance without taking the lock also sees its
     * fields fully initialised.
     */
    private static volatile TagHelper sSoleInstance;

    private TagHelper() {
        // Only getInstance() may construct; a second construction attempt, for example through
        // reflection, fails here.
        if (sSoleInstance != null) {
			throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }else{
            mTagPath = new ArrayList<>();
        }
    }

    /**
     * Double-checked locking: the lock is taken only until the instance exists.
     */
    public static TagHelper getInstance() {
		if (sSoleInstance == null) {
			synchronized (TagHelper.class) {
				if (sSoleInstance == null) sSoleInstance = new TagHelper();
			}
		}
        return sSoleInstance;
    }

	/**
	 * Deserialisation hands back the live singleton instead of the copy just read, so any state
	 * stored in the stream is discarded.
	 */
	protected TagHelper readResolve() {
	    return getInstance();
	}

    public TagNode getRootTagNode() {
        return mRootTagNode;
    }

    public void setRootTagNode(final TagNode rootTagNode) {
        mRootTagNode = rootTagNode;
    }

    /**
     * A slash-separated tag adds one element per segment: "Work/Clients" appends "Work", then
     * "Clients". split drops trailing empty segments, so "Work/" adds only "Work".
     */
    public void addPathElement(String tag) {
        if (tag.contains("/")) {
            mTagPath.addAll(Arrays.asList(tag.split("/")));
        } else {
            mTagPath.add(tag);
        }
    }

    /**
     * Returns the live list, so changes made by the caller alter the current path.
     */
    public List<String> getTagPath() {
        return mTagPath;
    }

    /**
     * Replaces the list rather than clearing it, so a list returned earlier by getTagPath keeps
     * its elements.
     */
    public void cleanTagPath() {
		mTagPath = new ArrayList<>();
	}

    public void setTagPath(final List<String> tagPath) {
        mTagPath = tagPath;
    }

    /**
     * Throws IndexOutOfBoundsException on an empty path; callers check the size first.
     */
    public void removeLastPathElement() {
        mTagPath.remove(mTagPath.size() - 1);
    }

    /** Return the lowest node in the path hierarchy */
    public TagNode getLastNodeInPath() {
        // With an empty path this returns the root itself, which may be null.
        TagNode node = mRootTagNode;
        for (String s : mTagPath) {
            node = node.getChild(s);
        }
        return node;
    }

	/** Find a node that match these conditions */
	public TagNode findNode(final TagNode startingNode, final List opvItemList, final List b5ItemList) {
		// Matches only when both lists are non-null and equal element by element in order; the
		// search is depth-first and returns the first match, or null.
		if ((startingNode.getItemB5List() != null) && startingNode.getItemB5List().equals(b5ItemList)
				&& (startingNode.getItemOpvList() != null) && startingNode.getItemOpvList().equals(opvItemList)) {
			return startingNode;
		}
		TagNode result;
		for (TagNode child : startingNode.getChildren().values()) {
			result = findNode(child, opvItemList, b5ItemList);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	public Intent getDrillDownIntent() {
		Intent intent = new Intent("_%BROADCAST_REPLACE_FRAGMENT%_");
		intent.putExtra("FRAG_TO_SHOW", "ItemListFrag");
		return intent;
	}

    /** Get the tag names from the parent down, separated by a / */
	public String getParentTagName(TagNode node) {
		// The node's own tag is left out: for A→B→C, where A has no parent, calling this on C
		// gives "A/B/".
		StringBuilder parentName = new StringBuilder();
		while (node.getParent() != null) {
			node = node.getParent();
			parentName.insert(0, node.getTag() + "/");
		}
		return parentName.toString();
	}

	/**
	 * Recurses the tree and update the name of any existing tags to match the
	 * given name and updates the tags of the affected items, collecting them in genItems.
	 */
	public void updateTagNames(final TagNode node, final String newName, String path,
			String newMergedName, final RecordMgrOpv rmo,
			final RecordMgrB5 rm5, final ArrayList<GenericItem> genItems) {

		// Create fully qualified tag names for access the child maps
		String fullyQualifiedTag = path + node.getTag();
		// Old and new full names differ only in the renamed segment. Renaming "Work" under "Home/"
		// to "Job" turns the child "Home/Work/Tax" into "Home/Job/Tax".
		String newFullyQualifiedTag = newMergedName + (newName != null ? newName : node.getTag());

		// Rename the node
		if (newName != null) {
			// fullyQualifiedTag was built before this rename, so items are still found and
			// stripped under their old name.
			node.setTag(newName);
		}

		// Add the items to update
		List<GenericItem> genList = null;
		if (node.getItemB5Ids().length > 0) {
			genList = rm5.getGenericItems(node.getItemB5Ids());
		}
		if (node.getItemOpvIds().length > 0) {
			if (genList != null) {
				genList.addAll(rmo.getGenericItems(node.getItemOpvIds()));
			}else {
				genList = rmo.getGenericItems(node.getItemOpvIds());
			}
		}
		if (genList != null) {
			for (GenericItem gi : genList) {
				// An item tagged at several nodes of this subtree is added to genItems once per
				// node.
				gi.getTags().remove(fullyQualifiedTag);
				gi.getTags().add(newFullyQualifiedTag);
				genItems.add(gi);
			}
		}

		// Create the nested path name
		path = fullyQualifiedTag + "/";
		newMergedName = newMergedName + (newName != null ? newName : node.getTag()) + "/";

		// Recurse
		for (TagNode child : node.getChildren().values()) {
			// Children get null, so they keep their own tag and only take the new prefix.
			updateTagNames(child, null, path, newMergedName, rmo, rm5, genItems);
		}
	}

	/** Remove an item from the tree and removes any empty child references */
    public void updateTagsFromItem(final GenericItemBase item) {
       // Does nothing without a tree or a selected path; the item is removed from the node at the
       // current path.
       if ((mRootTagNode != null) && (mTagPath.size() > 0)) {

	       // Remove the item id reference
           TagNode currNode = getLastNodeInPath();
           if (item.getVaultB5() != null) {
               // The Integer object makes this List.remove(Object), removing by value rather than
               // by index; the long id is truncated to int.
               currNode.getItemB5List().remove(Integer.valueOf((int) item.id));
           } else {
               currNode.getItemOpvList().remove(Integer.valueOf((int) item.id));
           }

		   // Working up the tree, remove any empty childless branches
           while ((currNode != null) && (mTagPath.size() > 0)
                   && (currNode.getItemB5Ids().length <= 0)
                   && (currNode.getItemOpvIds().length <= 0)
                   && currNode.getChildren().isEmpty()) {
               // Each emptied level pops one path element and is detached from its parent by tag.
               // This stops at the first node that still holds item ids or child tags, or when the
               // path is empty.
               removeLastPathElement();
               String cName = currNode.getTag();
               currNode = currNode.getParent();
               if (currNode != null) {
                   currNode.getChildren().remove(cName);
               }
           }
       }
    }

    /** Parse a set of tag paths and add to the tree */
    public void updateTreeAddition(final GenericItemBase aCurrItem, final Set<String> aTagSet) {

        if (mRootTagNode == null) {
            mRootTagNode = new TagNode();
        }

		// Traverse through each tag, creating the path as we go
        TagNode currNode;
        int nextIndex;
        for (String tt : aTagSet) {
            currNode = mRootTagNode;
            // "A/B/C" walks A, then B, and C receives the item id; each tag in the set adds one
            // id.
            while (tt.contains("/")) {
                nextIndex = tt.indexOf("/");
                currNode = currNode.getChild(tt.substring(0, nextIndex));
                tt = tt.substring(nextIndex + 1);
            }
            currNode = currNode.getChild(tt);
            if (aCurrItem.getVaultB5() != null) {
                currNode.getItemB5List().add(Integer.valueOf((int) aCurrItem.id));
            } else {
                currNode.getItemOpvList().add(Integer.valueOf((int) aCurrItem.id));
            }
        }
    }

    /** Parse a set of tag names and remove them from the tree */
	public void updateTreeRemoval(final GenericItemBase aCurrItem, final Set<String> aTagSet) {
		// Traverse the tags
		TagNode currNode;
		int nextIndex;
		// An intermediate segment that is missing from the tree skips the whole tag.
		tagLoop:
		for (String tt : aTagSet) {
			// Unlike updateTreeAddition, this does not create the root; it must already be set.
			currNode = mRootTagNode;
			while (tt.contains("/")) {
				// Traverse each tag path, skipping tags that are not in the tree
				nextIndex = tt.indexOf("/");
				String tTag = tt.substring(0, nextIndex);
				if (currNode.getChildren().containsKey(tTag)) {
					currNode = currNode.getChild(tTag);
				} else {
					continue tagLoop;
				}
				// The pre-increment steps past the slash.
				tt = tt.substring(++nextIndex);
			}

			// Remove the tag reference from the item
			currNode = currNode.getChild(tt);
			if (aCurrItem.getVaultB5() != null) {
				currNode.getItemB5List().remove(Integer.valueOf((int) aCurrItem.id));
			} else {
				currNode.getItemOpvList().remove(Integer.valueOf((int) aCurrItem.id));
			}

			// If this node has no items and no child tags left, we want to remove it from the tree
			if (currNode.getItemB5List().isEmpty() && currNode.getItemOpvList().isEmpty()
					&& currNode.getChildren().isEmpty()) {
				if (currNode.getParent() != null) {
					currNode.getParent().getChildren().remove(currNode.getTag());
				} else {
					// No parent, so remove it from the root
					mRootTagNode.getChildren().remove(currNode.getTag());
				}
			}
		}
	}

	public Set<String> getTagSet() {
		return mTagSet;
	}

	public void setTagSet(final Set<String> tagSet) {
		mTagSet = tagSet;
	}

	/** Is the selected vault is ALL */
	public boolean isAllVaults() {
		return mIsAllVaults;
	}

	/** Set whether all vaults are selected; selecting all clears the selected account */
	public void setAllVaults(final boolean allVaults) {
		// Selecting all vaults clears the account but leaves mVault unchanged.
		if(allVaults) {
			mSelectedAccountUuid = null;
		}
		mIsAllVaults = allVaults;
	}

	/** Get the selected account UUID or null if none is selected */
	public String getSelectedAccountUuid() {
		return mSelectedAccountUuid;
	}

	/** Set the selected account or null if none is to be selected */
	public void setSelectedAccountUuid(final String uuid) {
		// A non-null account clears both the all-vaults flag and the vault; null changes only the
		// account.
		if(uuid != null) {
			mIsAllVaults = false;
			mVault = null;
		}
		mSelectedAccountUuid = uuid;
	}

	/** Set the current vault or null if no vault is choosen */
	public void setVault(VaultB5 vault) {
		// A non-null vault clears the account but not the all-vaults flag.
		if(vault != null) {
			mSelectedAccountUuid = null;
		}
		mVault = vault;
	}

	/** Get the current selected vault or null */
	public VaultB5 getVault() {
		return mVault;
	}
}
