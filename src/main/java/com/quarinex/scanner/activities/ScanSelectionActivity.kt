/*
 * Lists history scans that produced a result, in a dialog-styled screen. onCreate shows a loading
 * indicator and filters the repository's entries on the IO dispatcher. Back on the main thread it
 * builds a ScansAdapter and shows either the list or an empty-state text. The loading indicator is
 * hidden only after the adapter is in place.
 */
package com.quarinex.scanner.activities

import android.os.Bundle
import android.text.SpannableString
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quarinex.horsescanner.R
import com.quarinex.scanner.ai.siwalu.ResultType
import com.quarinex.scanner.ai.siwalu.SiwaluResultUtils
import com.quarinex.scanner.history.HistoryEntry
import com.quarinex.scanner.history.HistoryRepository
import base.BaseActivity
import base.logTag
import ke.ScansAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.Logger
import utils.StringResources

class ScanSelectionActivity : BaseActivity(R.layout.activity_inner_scan_selection) {

    override val outerLayoutResId: Int
        get() = R.layout.activity_outer_dialog_wrap_content

    override val themeStyle: Int?
        get() = R.style.AppThemeColorFlavor1_Dialog

    override val isAdsEnabled: Boolean
        get() = true

    private fun getScansRecycler(): RecyclerView {
        return findViewById<RecyclerView>(R.id.scansRecycler)
    }

    /** A list of all scans that have a result other than OW_NOTHING. */
    private fun filterEntriesWithResult(): List<HistoryEntry> {
        return HistoryRepository.getInstance().allEntries.filter {
            // hasResult is checked first, so the non-null assertion on result only runs for
            // entries that have one.
            it.hasResult() && SiwaluResultUtils.resultTypeOf(it.result!!) != ResultType.OW_NOTHING
        }
    }

    /**
     * Both are assigned only in setupScans. Reading them before the filtering coroutine finishes
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var scansAdapter: ScansAdapter
    private lateinit var linearLayoutManager: RecyclerView.LayoutManager

    override fun getStyledTitle(): SpannableString = SpannableString(StringResources.getString(R.string.select_scan))

    private fun setupScans(scans: List<HistoryEntry>) {
        Logger.debug(logTag(), "Creating scans adapter")
        scansAdapter = ScansAdapter(this, scans)

        linearLayoutManager = LinearLayoutManager(this)

        getScansRecycler().apply {
            setHasFixedSize(true)
            layoutManager = linearLayoutManager
            adapter = scansAdapter

            // With zero matching entries the list is hidden and txtNoScans is shown; otherwise the
            // reverse happens. Exactly one of the two is visible.
            if (scansAdapter.itemCount == 0) {
                this.visibility = View.GONE
                this@ScanSelectionActivity.findViewById<TextView>(R.id.txtNoScans).visibility = View.VISIBLE
            } else {
                this.visibility = View.VISIBLE
                this@ScanSelectionActivity.findViewById<TextView>(R.id.txtNoScans).visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showLoading(true, false, null)
        // lifecycleScope cancels this coroutine when the activity is destroyed. If that happens
        // before filtering returns, setupScans and hideLoading are skipped.
        lifecycleScope.launch {
            // The history is filtered off the main thread; setupScans runs back on it.
            val entries = withContext(Dispatchers.IO) {
                filterEntriesWithResult()
            }
            setupScans(entries)
            hideLoading()
        }
    }
}
