/*
 * Searchable dialog list from which the user picks one breed, which is handed back to the caller
 * as an activity result. Callers launch it with startForResult and pass their onActivityResult
 * arguments to parseSelectedBreed to read the chosen breed key. Overriding initAds with an empty
 * body keeps ads out of this screen.
 */
package com.quarinex.scanner.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.widget.AdapterView
import com.quarinex.horsescanner.R
import base.BaseActivity
import base.BaseSearchActivity
import adapters.BreedListAdapter

class BreedSelectionActivity : BaseSearchActivity() {

    companion object Launcher {
        fun startForResult(activity: BaseActivity, selectorIndex: Int = 0) {
            val intent = Intent(activity, BreedSelectionActivity::class.java)
            intent.putExtra("EXTRA_SELECTOR_INDEX", selectorIndex)
            // Request code 612 has to match the check in parseSelectedBreed, or the result is
            // never read.
            activity.startActivityForResult(intent, 612)
        }

        /**
         * Returns null for any other request code or for a cancelled result, so callers can pass
         * every result through it.
         */
        fun parseSelectedBreed(requestCode: Int, resultCode: Int, intent: Intent): String? =
            if (requestCode == 612 && resultCode == Activity.RESULT_OK) {
                intent.getStringExtra("EXTRA_SINGLE_BREED")
            } else null
    }

    private var selectorIndex: Int = 0

    override val outerLayoutResId: Int
        get() = R.layout.activity_outer_dialog_match_parent

    override val themeStyle: Int?
        get() = R.style.AppThemeColorFlavor2_Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selectorIndex = intent.getIntExtra("EXTRA_SELECTOR_INDEX", 0)
        // A negative index from the intent stops creation with an IllegalArgumentException.
        require(selectorIndex >= 0) { "The given selector index must be at least 0." }
    }

    override fun initAds() {
        // No ads are shown in this activity.
    }

    override fun isSearchEnabled() = true

    override fun getStyledTitle() = SpannableString(getString(R.string.choose_breed))

    override fun getOnItemClickListener(): AdapterView.OnItemClickListener {
        return AdapterView.OnItemClickListener { _, _, position, _ ->
            val adapter = adapter!!
            val item = adapter.getItem(position)
            // Clicks on rows that are not BreedItem are ignored, and the dialog stays open.
            if (item is BreedListAdapter.BreedItem) {
                val breedKey = item.breed.key

                val resultIntent = Intent()
                resultIntent.putExtra("EXTRA_SINGLE_BREED", breedKey)
                // The selector index given at launch is sent back unchanged with the result.
                resultIntent.putExtra("EXTRA_SELECTOR_INDEX", selectorIndex)

                setResult(RESULT_OK, resultIntent)
                finish()
            }
        }
    }
}
