/*
 * Side menu that lists a fixed set of sections in a RecyclerView inside a SlidingPaneLayout. A row
 * tap closes the pane, records the selection and forwards it to the hosting MainActivity. The
 * fragment is its own adapter's click listener. Setting selectedNavMenuItem recomputes
 * selectedPosition and rebinds every row, so only the row at that position shows its active icon.
 * selectedPosition survives recreation through the saved-state bundle as an index into
 * NAV_ITEMS_B5_OPV. onActivityCreated must run before the first tap, because onNavMenuItemSelected
 * uses slidingLayout.
 */
package com.landeria.onepassword.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.slidingpanelayout.widget.SlidingPaneLayout
import com.landeria.onepassword.R

class NavMenuFrag : Fragment(), NavMenuListener {
	private lateinit var viewManager: RecyclerView.LayoutManager
	private lateinit var viewAdapter: NavMenuItemAdapter
	private var recyclerView: RecyclerView? = null
	/**
	 * -1 means no row is highlighted; the value is an adapter index, not an enum ordinal.
	 */
	private var selectedPosition = -1
	private lateinit var slidingLayout: SlidingPaneLayout
	/**
	 * The setter uses viewAdapter, so assigning before onCreateView throws. An item absent from
	 * the adapter's array, such as FOLDERS, gives -1, and then no row shows its active icon.
	 */
	var selectedNavMenuItem: NavMenuItem? = null
		set(navMenuItem) {
			field = navMenuItem
			selectedPosition = positionForNavMenuItem(navMenuItem)
			viewAdapter.notifyDataSetChanged()
		}
	private var listener: NavMenuListener? = null

	/**
	 * The pane closes first, then the local highlight updates, then the activity is told. After
	 * onDestroyView the listener is null, so the forward is skipped.
	 */
	override fun onNavMenuItemSelected(navMenuItem: NavMenuItem?) {
		slidingLayout.closePane()
		selectedNavMenuItem = navMenuItem
		listener?.onNavMenuItemSelected(navMenuItem)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		if (savedInstanceState != null) {
			// Restored before onCreateView; the adapter reads selectedPosition only when it binds
			// rows.
			selectedPosition = savedInstanceState.getInt(STATE_SELECTED_ITEM_ORDINAL)
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val rootView = inflater.inflate(R.layout.nav_menu_frag, container, false)

		viewManager = LinearLayoutManager(activity)
		// Only the items in NAV_ITEMS_B5_OPV are listed, and row taps come back to this fragment.
		viewAdapter = NavMenuItemAdapter(NAV_ITEMS_B5_OPV, this)

		// The cast throws ClassCastException if the host activity is not a MainActivity.
		listener = activity as MainActivity

		recyclerView = (rootView.findViewById<View>(R.id.recycler_view) as RecyclerView).apply {
			setHasFixedSize(true)
			layoutManager = viewManager
			adapter = viewAdapter
		}

		return rootView
	}

	override fun onDestroyView() {
		super.onDestroyView()
		listener = null
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		val activity = activity
		if (activity != null) {
			// The sliding pane lives in the activity's layout, not this fragment's, so it is
			// looked up once the activity exists.
			slidingLayout = requireActivity().findViewById(R.id.sliding_pane_layout)
		}
	}

	override fun onSaveInstanceState(savedInstanceState: Bundle) {
		super.onSaveInstanceState(savedInstanceState)
		savedInstanceState.putInt(STATE_SELECTED_ITEM_ORDINAL, selectedPosition)
	}

	/**
	 * Linear search using enum equality. For example, TAGS gives 2 and FOLDERS gives -1, since
	 * FOLDERS is not in NAV_ITEMS_B5_OPV.
	 */
	private fun positionForNavMenuItem(navMenuItem: NavMenuItem?): Int {
		val adapterCount = viewAdapter.itemCount
		for (i in 0 until adapterCount) {
			val rowItem = viewAdapter.getItem(i)
			if (rowItem == navMenuItem) {
				return i
			}
		}

		return -1
	}

	/**
	 * Inner, so rows read the fragment's selectedPosition each time they are bound.
	 */
	private inner class NavMenuItemAdapter(val items: Array<NavMenuItem>, private val itemClickListener: NavMenuListener) : RecyclerView.Adapter<NavMenuItemAdapter.MenuItemHolder>() {

		inner class MenuItemHolder(view: View) : RecyclerView.ViewHolder(view) {
			val textView: TextView = view.findViewById<CheckedTextView>(R.id.item_title)
			val imageView: ImageView = view.findViewById(R.id.item_icon)

			fun bind(navMenuItem: NavMenuItem, position: Int, clickListener: NavMenuListener) {
				textView.setText(navMenuItem.msgResId)
				// A change to selectedPosition only shows once rows rebind, which the
				// selectedNavMenuItem setter forces through notifyDataSetChanged.
				imageView.setImageResource(if (selectedPosition == position) navMenuItem.activeIconResId else navMenuItem.defaultIconResId)
				// A new click lambda is set on each bind and captures this row's item.
				itemView.setOnClickListener { clickListener.onNavMenuItemSelected(navMenuItem) }
			}
		}

		override fun getItemCount(): Int {
			return items.size
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuItemHolder {
			val v = LayoutInflater.from(parent.context).inflate(R.layout.nav_list_item, parent, false)
			return MenuItemHolder(v)
		}

		override fun onBindViewHolder(holder: MenuItemHolder, position: Int) {
			val item = items[position]
			holder.bind(item, position, itemClickListener)
		}

		fun getItem(position: Int): NavMenuItem {
			return items[position]
		}
	}

	/**
	 * Each entry holds a title string and an active and a default icon resource.
	 */
	enum class NavMenuItem(@StringRes
						   var msgResId: Int, @DrawableRes
						   var activeIconResId: Int, @DrawableRes
						   var defaultIconResId: Int) {
		FAVORITES(R.string.LMenuFavorites, R.drawable.menu_favorites_active_sel, R.drawable.menu_favorites_sel),
		CATEGORIES(R.string.LMenuCategories, R.drawable.menu_categories_active_sel, R.drawable.menu_categories_sel),
		FOLDERS(R.string.LMenuFolders, R.drawable.menu_folders_active_sel, R.drawable.menu_folders_sel),
		SETTINGS(R.string.LMenuSettings, R.drawable.menu_settings_active_sel, R.drawable.menu_settings_sel),
		TAGS(R.string.LMenuTags, R.drawable.menu_tags_active_sel, R.drawable.menu_tags_sel),
	}

	companion object {
		/**
		 * This order sets the row order and the meaning of the saved position; FOLDERS is left
		 * out, so it never appears.
		 */
		private val NAV_ITEMS_B5_OPV = arrayOf(NavMenuItem.FAVORITES, NavMenuItem.CATEGORIES, NavMenuItem.TAGS, NavMenuItem.SETTINGS)
		private const val STATE_SELECTED_ITEM_ORDINAL = "selected_item_position"
	}
}
