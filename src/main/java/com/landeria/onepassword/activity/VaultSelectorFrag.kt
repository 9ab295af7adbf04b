/*
 * Shows the given vault Uris in a vertical RecyclerView and returns the tapped one to the hosting
 * activity. onViewCreated reveals the list container, hides the spinner and attaches a
 * LocalStorageSelectorAdapter with this fragment as its click listener. onClick is the adapter's
 * callback with a row position: it indexes vaultList, sets RESULT_OK with that Uri as the intent
 * data, then finishes the activity.
 */
package com.landeria.onepassword.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.landeria.onepassword.R
import com.landeria.onepassword.adapter.LocalStorageSelectorAdapter

class VaultSelectorFrag(private val vaultList: List<Uri>?) : Fragment(), LocalStorageSelectorAdapter.OnClickListener {

    private lateinit var recyclerView: RecyclerView

    /**
     * The fragment manager uses the no-argument constructor when it recreates a fragment, so a
     * fragment rebuilt by the system has a null list.
     */
    constructor() : this(null)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.local_storage_selector, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val v = view.findViewById<LinearLayout>(R.id.vault_list_container)
        v.visibility = View.VISIBLE

        val progressBar = view.findViewById<ProgressBar>(R.id.vault_spinner)
        progressBar.visibility = View.GONE
        recyclerView = view.findViewById(R.id.selector_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = LocalStorageSelectorAdapter(context, vaultList, this)
    }

    override fun onClick(position: Int) {
        // With a null list the activity finishes without a result being set.
        if (vaultList != null) {
            val selectedVault = vaultList[position]
            val intent = Intent()
            intent.data = selectedVault
            activity?.setResult(Activity.RESULT_OK, intent)
        }
        activity?.finish()
    }
}
