/*
 * Shows the shared NavigationController's sections as a single-choice list in a modal sheet, and
 * sends taps back to that controller. onCreateView sets up the list and registers the sheet as the
 * controller's update listener. refresh rebuilds the adapter and checks the row for the current
 * selection, and onDestroyView clears the listener. Tapping a new-vault row opens vault creation
 * if the network is up and leaves the sheet open. Any other tap selects the element, dismisses the
 * sheet and tells the controller it closed.
 */
package com.landeria.onepassword.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import com.landeria.onepassword.R
import com.landeria.onepassword.app.OnePassApp
import com.landeria.onepassword.control.NavAccount
import com.landeria.onepassword.control.NavUpdateListener
import com.landeria.onepassword.control.NavVault
import com.landeria.onepassword.control.NavVaultType
import com.landeria.onepassword.control.NavigationController
import com.landeria.onepassword.support.Utils

class NavBottomSheetFrag : ModalSheetDialogControl(R.layout.nav_bottom_sheet),
                           AdapterView.OnItemClickListener,
                           NavUpdateListener{

	/**
	 * Taken from OnePassApp when the fragment is constructed, before any view exists.
	 */
	private val navController: NavigationController = OnePassApp.getNavController()
	/**
	 * Replaced on every refresh; positionForElementUuid and onItemClick read it, so reading it
	 * before the first refresh throws UninitializedPropertyAccessException.
	 */
	private lateinit var navAdapter: NavAccountAdapter
	private lateinit var listView: ListView


	public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val view = super.onCreateView(inflater, container, savedInstanceState)

		listView = view.findViewById(R.id.listview)
		listView.setOnItemClickListener(this)
		listView.choiceMode = AbsListView.CHOICE_MODE_SINGLE
		listView.isNestedScrollingEnabled = true

		// Registered only after listView is assigned, because refresh writes to listView.
		navController.registerNavUpdateListener(this)

		return view
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// Paired with the registration in onCreateView, so the controller stops notifying this
		// sheet once its list view is gone.
		navController.clearNavUpdateListener()
	}

	override fun refresh() {
		// A fresh adapter on each refresh, filled in the controller's section order, so row
		// positions follow that order.
		navAdapter = NavAccountAdapter(requireContext())
		val sections = navController.sections
		for (section in sections) {
			navAdapter.addSection(requireContext(), section)
		}

		listView.adapter = navAdapter // NavAccountAdapter
		// positionForElementUuid returns -1 when no row matches the selected vault or account.
		listView.setItemChecked(positionForElementUuid(navController.selectedVaultUuid), true)
	}

	/**
	 * Returns the index of the first row that stands for the current selection, or -1. INBOX and
	 * NEW_VAULT vault rows never match. For example, with selectedAccountUuid "a" and an account
	 * row with uuid "a" at index 3, the result is 3 unless an earlier vault row matched first.
	 */
	private fun positionForElementUuid(elementUuid: String?): Int {
		val adapterCount = navAdapter.count
		for (i in 0 until adapterCount) {
			val navElem = navAdapter.getItem(i)
			if (navElem is NavVault) {
				if (navElem.type !== NavVaultType.INBOX && navElem.type !== NavVaultType.NEW_VAULT) {
					val vaultUuid = navElem.vaultUuid
					val showAllVaults = navElem.type === NavVaultType.ALL_VAULTS
					// && binds tighter than ||, so a vault row matches in three cases. It matches
					// if it is the all-vaults row while no account is selected and all vaults are
					// selected. It matches if it is another row with a null vaultUuid and
					// elementUuid is null. It matches if its vaultUuid equals elementUuid.
					if (navController.selectedAccountUuid == null && showAllVaults && navController.isAllVaultsSelected
							|| !showAllVaults && vaultUuid == null && elementUuid == null
							|| vaultUuid != null && vaultUuid == elementUuid) {
						return i
					}
				}
			} else if (navElem is NavAccount) {
				if (navController.selectedAccountUuid != null) {
					if (navElem.uuid == navController.selectedAccountUuid) {
						return i
					}
				}
			}
		}

		return -1
	}

	override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
		val navElem = parent?.getItemAtPosition(position)

		if (navElem is NavVault) {
			when {
				navElem.type === NavVaultType.NEW_VAULT -> {
					// Maps the tapped row to its section; an account section carries the account
					// that the new vault is created under.
					val selSection = navAdapter.getSection(navAdapter.getSectionForPosition(position))
					if (selSection is NavAccountAdapter.AccountSection) {
						if (Utils.isNetworkAvailable(activity)) {
							val account = selSection.mAccount
							val accountUuid = account?.uuid
							val intent = Intent(context, CreateVaultActivity::class.java)
							intent.putExtra("ACCOUNT_UUID", accountUuid)
							startActivity(intent)
						} else {
							ActivityHelper.showToast(activity, R.string.ConnectionFailedMsg)
						}
						// Puts the check back on the current selection's row, so the tapped
						// new-vault row does not stay checked; the return that follows keeps the
						// sheet open.
						listView.setItemChecked(positionForElementUuid(navController.selectedVaultUuid), true)

						return
					}
				}
				else -> navController.selectNavElement(navElem)
			}
		} else {
			navController.selectNavElement(navElem)
		}

		// The sheet is dismissed before the controller is told it closed.
		this.dismiss()
		navController.navFragClosed()
	}

	companion object {
		const val TAG = "NavBottomSheetFrag"
	}
}
