/*
 * Keeps HistoryActivity's contextual action mode in step with the selection tracker. The first
 * selection opens the action mode. Clearing the selection finishes it and nulls the activity's
 * reference. Changes in between only refresh the count in the title. Opening and closing rebind
 * every row through notifyDataSetChanged.
 */
package com.quarinex.scanner.activities

import androidx.recyclerview.selection.SelectionTracker

class HistorySelectionObserver(private val _selectionTracker : SelectionTracker<Long>, private val _activity: HistoryActivity) : SelectionTracker.SelectionObserver<Long>()
{
    override fun onSelectionChanged() {
        super.onSelectionChanged()
        if (_selectionTracker.hasSelection() && _activity.actionMode == null)
        {
            _activity.actionMode = _activity.startSupportActionMode(_activity.SelectionActionCallback(_selectionTracker))
            HistoryActivity.getAdapterFor(_activity)!!.notifyDataSetChanged()
        }
        else if (!_selectionTracker.hasSelection() && _activity.actionMode != null)
        {
            _activity.actionMode!!.finish()
            _activity.actionMode = null
            HistoryActivity.getAdapterFor(_activity)!!.notifyDataSetChanged()
        }
        else if (_selectionTracker.hasSelection() && _activity.actionMode != null)
        {
            HistoryActivity.updateSelectionTitleFor(_activity)
        }
    }
}
