package com.quarinex.scanner.activities

class HistorySelectionObserver(private val _selectionTracker : t1.z_2<Long>, private val _activity: HistoryActivity) : t1.z_2.b_2<Long>()
{
    /**
     * Three cases. A passing tracker check with no action mode starts one. A failing check with
     * one finishes it. A passing check with one only refreshes the title.
     */
    override fun b() {
        super.b()
        if (_selectionTracker.j() && _activity.actionMode == null)
        {
            _activity.actionMode = _activity.startSupportActionMode(com.quarinex.scanner.activities.SelectionActionCallback(_selectionTracker))
            HistoryActivity.getAdapterFor(_activity)!!.notifyDataSetChanged()
        }
        else if (!_selectionTracker.j() && _activity.actionMode != null)
        {
            _activity.actionMode!!.a()
            // Cleared so the next passing check starts a fresh action mode.
            _activity.actionMode = null
            HistoryActivity.getAdapterFor(_activity)!!.notifyDataSetChanged()
        }
        else if (_selectionTracker.j() && _activity.actionMode != null)
        {
            HistoryActivity.updateSelectionTitleFor(_activity)
        }
    }
}
