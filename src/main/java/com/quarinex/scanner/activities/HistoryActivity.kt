/*
 * Shows the stored history entries in a RecyclerView with single and multi-select removal. Entries
 * are loaded by a HistoryFetchTask on the thread pool. On the first result it creates the adapter
 * and the selection tracker; on later results it only replaces the adapter's entries. It then
 * shows either the list or the empty-state text and updates the remove-all menu item. There are
 * three ways to remove entries: one entry from its popup menu, the current selection from the
 * action mode, or everything from the options menu. Each asks for confirmation first and ends with
 * HistoryEntrySyncUtils.syncEntries. Saved selection state can only be restored once the first
 * load has built the tracker.
 */
package com.quarinex.scanner.activities

import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.Selection
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cf.HistoryEntrySyncUtils
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.gui.NavigationSection
import com.quarinex.scanner.history.HistoryEntry
import com.quarinex.scanner.history.HistoryRepository
import base.LogTagProvider
import ke.HistoryAdapter
import le.AdConfig
import util.Logger

class HistoryActivity : BaseActivityWithAds(R.layout.activity_inner_history) {
    override val navigationSection: NavigationSection get() {
        return NavigationSection.HISTORY
    }

    override val outerLayoutResId: Int get() {
        return R.layout.activity_outer_base_rd2020
    }

    override fun createAdController(): AdConfig {
        return AdConfig(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
    }

    /**
     * Stays null until the first fetch completes. A non-null value also means the selection
     * tracker has been built.
     */
    private var _historyAdapter: HistoryAdapter? = null
    /**
     * Built together with the adapter, so it is null before the first load finishes.
     */
    private var _selectionTracker: SelectionTracker<Long>? = null
    /**
     * Public so HistorySelectionObserver can open and close the contextual bar. Other code also
     * reads it to update the title and finish the bar.
     */
    var actionMode: ActionMode? = null
    /**
     * Holds only the most recent task, which is the one onDestroy cancels.
     */
    private lateinit var historyFetcherTask: HistoryFetchTask
    /**
     * Kept until setupSelectionTracker uses it. The tracker cannot restore anything in onCreate
     * because it only exists after the asynchronous load.
     */
    private var _savedInstanceState: Bundle? = null
    /**
     * The menu and the fetch result can arrive in either order, so this may still be null when
     * entries are shown.
     */
    private var removeAllMenuItem: MenuItem? = null

    private fun getSyncer() = MainApp.getApp().database.historyEntrySyncer

    /**
     * Later calls come from remove-all or onRestart refetches. They keep the existing adapter and
     * tracker, so the selection is not rebuilt.
     */
    private fun setHistoryEntries(historyElements: ArrayList<HistoryEntry>) {
        if (_historyAdapter == null) {
            Logger.debug(LogTagProvider.tagFor(this), "Creating history adapter", false)
            _historyAdapter = HistoryAdapter(this, historyElements)
            Logger.debug(LogTagProvider.tagFor(this), "Setting history adapter", false)
            val historyView = findViewById<RecyclerView>(R.id.historyEntriesRecycler)
            historyView.adapter = _historyAdapter
            setupSelectionTracker()
        } else {
            _historyAdapter!!.updateEntries(historyElements)
        }
    }

    /**
     * The position captured here is the one the confirmation dialog later deletes.
     */
    fun showEntryPopupMenu(view: View, position: Int) {
        val contextThemeWrapper = ContextThemeWrapper(this, R.style.AppTheme_PopupOverlay)
        val popup = PopupMenu(contextThemeWrapper, view)
        popup.setOnMenuItemClickListener { item: MenuItem -> onEntryMenuItemSelected(item, position) }
        popup.menuInflater.inflate(R.menu.history_entry_menu, popup.menu)
        popup.show()
    }

    private fun onEntryMenuItemSelected(item: MenuItem, position: Int): Boolean {
        return when (item.itemId) {
            R.id.action_remove_entry -> {
                showRemoveEntryConfirmation(position)
                return true
            }
            else -> false
        }
    }

    /**
     * The layout manager is set here, before the fetch result attaches the adapter. The bundle is
     * stored for the deferred selection restore.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _savedInstanceState = savedInstanceState
        val historyView = findViewById<RecyclerView>(R.id.historyEntriesRecycler)
        historyView.setHasFixedSize(true)
        historyView.layoutManager = LinearLayoutManager(this)
        startHistoryFetch()
    }

    /**
     * A fresh task is created each time because an AsyncTask instance can execute only once.
     * THREAD_POOL_EXECUTOR runs it in parallel rather than on the default serial executor.
     */
    private fun startHistoryFetch() {
        historyFetcherTask = HistoryFetchTask()
        historyFetcherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu
        menuInflater.inflate(R.menu.menu_history, menu)
        removeAllMenuItem = menu.findItem(R.id.action_remove_all)
        updateRemoveAllVisibility()
        return true
    }

    override fun onDestroy() {
        Logger.debug(LogTagProvider.tagFor(this), "HistoryActivity ondestroy", false)
        Logger.debug(LogTagProvider.tagFor(this), "stop historyFetcherTask", false)
        // Cancelling with interruption means the task calls onCancelled instead of onPostExecute,
        // so a finished load does not touch the views of a destroyed activity.
        historyFetcherTask.cancel(true)
        super.onDestroy()
        Logger.debug(LogTagProvider.tagFor(this), "HistoryActivity destroyed", false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_remove_all -> {
                showRemoveAllConfirmation()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Refetches only when an adapter exists and its isLoaded flag is false. If no fetch has
        // completed yet, nothing is restarted here.
        if (_historyAdapter != null && !_historyAdapter!!.isLoaded)
            startHistoryFetch()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The tracker writes the selected timestamp keys into the bundle; setupSelectionTracker
        // reads them back.
        _selectionTracker?.let { it.onSaveInstanceState(outState) }
    }

    private fun showRemoveAllConfirmation() {
        val builder = AlertDialog.Builder(this, R.style.AppTheme_AlertDialog)
        builder.setPositiveButton(R.string.yes) { _: DialogInterface?, _: Int ->
            Logger.info(LogTagProvider.tagFor(this), "Removing all history entries.")
            analytics.trackRemoveAll()
            // Entries are deleted straight from the repository. The list is then refreshed by a
            // new asynchronous fetch. invalidateOptionsMenu rebuilds the menu, and the fetch
            // result updates remove-all visibility again once it arrives.
            HistoryRepository.getInstance().allEntries.forEach { it.delete() }
            startHistoryFetch()
            invalidateOptionsMenu()
            HistoryEntrySyncUtils.syncEntries(getSyncer())
        }
        builder.setNegativeButton(R.string.no) { _: DialogInterface?, _: Int -> }
        builder.setMessage(R.string.really_wanna_remove_all_history_elements)
            .setTitle(R.string.attention)
        val dialog = builder.create()
        dialog.show()
    }

    private fun showRemoveEntryConfirmation(index: Int) {
        val builder = AlertDialog.Builder(this, R.style.AppTheme_AlertDialog)
        builder.setPositiveButton(R.string.yes) { _: DialogInterface?, _: Int ->
            Logger.info(LogTagProvider.tagFor(this), "Removing a history entry.")
            analytics.trackRemoveEntry()
            // The entry is deleted, removed from the adapter list, and its row is removed. The
            // rows after it are rebound with their new positions. Example: removing index 2 of 5
            // items leaves an itemCount of 4, so the call is notifyItemRangeChanged(2, 4).
            with(_historyAdapter!!) {
                getItem(index)!!.delete()
                removeAt(index)
                notifyItemRemoved(index)
                notifyItemRangeChanged(index, itemCount)
            }
            invalidateOptionsMenu()
            HistoryEntrySyncUtils.syncEntries(getSyncer())
        }
        builder.setNegativeButton(R.string.no) { _: DialogInterface?, _: Int -> }
        builder.setMessage(R.string.really_wanna_remove_this_history_element)
            .setTitle(R.string.attention)
        val dialog = builder.create()
        dialog.show()
    }

    private fun showRemoveSelectedConfirmation(selection: Selection<Long>) {
        val builder = AlertDialog.Builder(this, R.style.AppTheme_AlertDialog)
        builder.setPositiveButton(R.string.yes) { _: DialogInterface?, _: Int ->
            Logger.info(LogTagProvider.tagFor(this), "Removing selected history entries.")
            analytics.trackRemoveSelected()
            // Selection keys are entry timestamps, so each key is mapped back to an entry through
            // getEntryById before it is deleted and dropped from the list.
            val iter = selection.iterator()
            while (iter.hasNext()) {
                val entryId = iter.next()
                val entryToRemove = _historyAdapter!!.getEntryById(entryId)
                entryToRemove.delete()
                _historyAdapter!!.removeFromList(entryToRemove)
            }
            // Syncing happens once after the whole loop. notifyDataSetChanged is used because many
            // positions may have shifted. Finishing the action mode triggers onDestroyActionMode,
            // which clears the selection.
            HistoryEntrySyncUtils.syncEntries(getSyncer())
            _historyAdapter!!.notifyDataSetChanged()
            actionMode!!.finish()
            invalidateOptionsMenu()
        }
        builder.setNegativeButton(R.string.no) { _: DialogInterface?, _: Int -> }
        builder.setMessage(R.string.really_wanna_remove_selected_history_elements)
            .setTitle(R.string.attention)
        val dialog = builder.create()
        dialog.show()
    }

    private fun updateSelectionTitle() {
        if (actionMode != null) {
            // With three keys selected this reads "3 " followed by the selected string. If there
            // is no tracker, the text starts with "null".
            val title = "${_selectionTracker?.selection?.size()} ${getString(R.string.selected)}"
            actionMode!!.title = title
        } else {
            Logger.warn(LogTagProvider.tagFor(this), "Could not set action mode title because action mode does not exist.", false)
        }
    }

    private fun updateRemoveAllVisibility() {
        if (removeAllMenuItem != null && _historyAdapter != null) {
            // Hidden when the adapter has no items. Both onCreateOptionsMenu and the fetch result
            // call this, because either one can come second.
            removeAllMenuItem!!.isVisible = _historyAdapter!!.itemCount > 0
        }
    }

    /**
     * doInBackground reads the repository off the main thread. onPreExecute and onPostExecute run
     * on the main thread, where the loading indicator and views are updated.
     */
    private inner class HistoryFetchTask : AsyncTask<Void, Void, ArrayList<HistoryEntry>>() {
        override fun onPreExecute() {
            showLoading(true, false, null)
        }

        override fun doInBackground(vararg params: Void): ArrayList<HistoryEntry> {
            Logger.info(LogTagProvider.tagFor(this@HistoryActivity), "Loading all history elements")
            return HistoryRepository.getInstance().allEntries
        }

        override fun onPostExecute(historyElements: ArrayList<HistoryEntry>) {
            setHistoryEntries(historyElements)
            // Exactly one of the list and the empty-state text is visible.
            findViewById<RecyclerView>(R.id.historyEntriesRecycler).visibility =
                if (historyElements.isEmpty()) View.GONE else View.VISIBLE
            val noHistoryAvailable = findViewById<TextView>(R.id.noHistoryAvailable)
            noHistoryAvailable!!.visibility =
                if (historyElements.isEmpty()) View.VISIBLE else View.GONE
            hideLoading()
            updateRemoveAllVisibility()
        }
    }

    /**
     * Drives the contextual bar for selected entries. While it is open the status bar uses the
     * second flavour colour. Closing it clears the selection, and HistorySelectionObserver reacts
     * to that change.
     */
    inner class SelectionActionCallback(private val selectionTracker: SelectionTracker<Long>) : ActionMode.Callback {
        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            actionMode.menuInflater.inflate(R.menu.history_selected_menu, menu)
            applyStatusBarColor(R.color.colorFlavor2)
            return true
        }

        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            // Returning false tells the framework that the menu needs no update after creation.
            return false
        }

        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            return when (menuItem.itemId) {
                R.id.action_remove_selected -> {
                    showRemoveSelectedConfirmation(selectionTracker.selection)
                    return true
                }
                else -> false
            }
        }

        override fun onDestroyActionMode(actionMode: ActionMode) {
            // Clearing the selection notifies HistorySelectionObserver, which then sees no
            // selection while the activity still holds actionMode.
            selectionTracker.clearSelection()
            applyStatusBarColor(R.color.colorFlavor3)
        }

        private fun applyStatusBarColor(color: Int) {
            val window = this@HistoryActivity.window
            // A status bar colour only takes effect when the window draws system bar backgrounds
            // and the status bar is not translucent, hence these two flag changes.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = ContextCompat.getColor(this@HistoryActivity, color)
        }
    }


    /** Uses the timestamps of the history entries as selection keys. */
    inner class EntryKeyProvider(
        scope: Int,
        private val historyAdapter: HistoryAdapter
    ) : ItemKeyProvider<Long>(scope) {

        /**
         * Only rows that currently have a view holder are found; any other key gives -1. It also
         * depends on the adapter's item ids matching the timestamps, since findViewHolderForItemId
         * looks up rows by item id.
         */
        fun findPositionForId(id: Long): Int {
            val viewHolder =
                findViewById<RecyclerView>(R.id.historyEntriesRecycler).findViewHolderForItemId(id)
            return viewHolder?.adapterPosition ?: -1
        }

        override fun getKey(position: Int): Long? {
            // Timestamps serve as keys, so two entries with the same timestamp share one selection
            // key.
            return historyAdapter.entries[position].timestamp
        }

        override fun getPosition(key: Long): Int {
            return findPositionForId(key)
        }

    }

    private fun setupSelectionTracker() {
        val recyclerView = findViewById<RecyclerView>(R.id.historyEntriesRecycler)
        // The builder needs the adapter, which is why this runs only on the first fetch result.
        // The key provider maps positions to timestamps and back, and longs are stored in the
        // saved state.
        val historySelectionTracker = SelectionTracker.Builder<Long>(
            "history-selection-id",
            recyclerView,
            EntryKeyProvider(1, _historyAdapter!!),
            HistoryAdapter.EntryDetailsLookup(findViewById(R.id.historyEntriesRecycler)),
            StorageStrategy.createLongStorage()
        ).build()
        historySelectionTracker.addObserver(
            HistorySelectionObserver(
                historySelectionTracker,
                this
            )
        )
        _selectionTracker = historySelectionTracker
        // The adapter gets the tracker so it can query the selection.
        _historyAdapter!!.selectionTracker = _selectionTracker
        if (_savedInstanceState != null) {
            historySelectionTracker.onRestoreInstanceState(_savedInstanceState)
            if (historySelectionTracker.hasSelection()) {
                // After a configuration change the contextual bar is reopened for a selection
                // restored from the saved state.
                actionMode = startSupportActionMode(
                    SelectionActionCallback(
                        _selectionTracker!!
                    )
                )
                updateSelectionTitle()
            }
            // The bundle is cleared so that a later rebuild cannot restore the stale selection
            // again.
            _savedInstanceState = null
        }
    }

    companion object {
        /**
         * These accessors let HistorySelectionObserver reach the private adapter and the private
         * title update.
         */
        @JvmStatic
        fun getAdapterFor(activity: HistoryActivity): HistoryAdapter? {
            return activity._historyAdapter
        }

        @JvmStatic
        fun updateSelectionTitleFor(activity: HistoryActivity) {
            activity.updateSelectionTitle()
        }
    }
}
