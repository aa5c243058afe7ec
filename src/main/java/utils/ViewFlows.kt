package utils

import android.view.View
import android.widget.CompoundButton
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import util.clicks as viewClicks

/** Emits on each pull-to-refresh gesture (the layout's listener while collected). */
fun SwipeRefreshLayout.refreshes(): Flow<Unit> = callbackFlow {
    setOnRefreshListener { trySend(Unit) }
    awaitClose { setOnRefreshListener(null) }
}

/** Emits on each click of the view (its listener while collected). */
fun View.clicks(): Flow<Unit> = viewClicks()

/** Emits each change of the checked state, by the user or in code (not the state at the start). */
fun CompoundButton.checkedChanges(): Flow<Boolean> = callbackFlow {
    setOnCheckedChangeListener { _, checked -> trySend(checked) }
    awaitClose { setOnCheckedChangeListener(null) }
}
