/*
 * Shows the breed database list tab. Tapping a known breed opens its breed page, while tapping an
 * unknown one opens the contact form, prefilled with the current search text when there is one.
 * While the screen is started, it registers the list page with Firebase App Indexing and brackets
 * the visit with a view action, started in onStart and ended in onStop.
 */
package com.quarinex.scanner.activities

import adapters.BreedListAdapter
import android.app.Activity
import android.content.Intent
import android.widget.AdapterView
import base.BaseListActivity
import com.google.firebase.appindexing.Action
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.FirebaseUserActions
import com.google.firebase.appindexing.Indexable
import com.google.firebase.appindexing.builders.Actions
import com.quarinex.horsescanner.R
import com.quarinex.scanner.gui.NavigationSection
import base.LogTagProvider
import util.Logger
import util.Urls

/**
 * Displays and handles the main breed database tab screen with action to open the [BreedActivity] to show a breed page.
 */
class DatabaseListActivity : BaseListActivity() {

    companion object {
        /**
         * Starts the list as a plain new activity from the given one, without asking for a result.
         */
        fun openFrom(openingActivity: Activity) {
            Logger.info(LogTagProvider.tagFor(this), "Opening the breed database")
            val intent = Intent(openingActivity, DatabaseListActivity::class.java)
            openingActivity.startActivity(intent)
        }
    }

    override val outerLayoutResId: Int get() = R.layout.activity_outer_base_rd2020

    override val navigationSection: NavigationSection get() = NavigationSection.DATABASE

    /**
     * Updates the App Indexing entry for the list page each time the screen starts, then starts a
     * view action for it.
     */
    override fun onStart() {
        super.onStart()
        indexBreedListPage()
        getBreedListPageLink()?.let {
            FirebaseUserActions.getInstance(this).start(it)
        }
    }

    /**
     * Ends the view action before super.onStop; a new Action is built with the same name and URL
     * as the one started in onStart.
     */
    override fun onStop() {
        getBreedListPageLink()?.let {
            FirebaseUserActions.getInstance(this).end(it)
        }
        super.onStop()
    }

    private fun indexBreedListPage() {
        val builder = Indexable.Builder()
                .setName(getString(R.string.all_breeds))
                .setUrl(Urls.deepLinkUrlForBreedList)
        val indexable = builder.build()
        FirebaseAppIndex.getInstance(this).update(indexable)
    }

    private fun getBreedListPageLink(): Action? {
        return Actions.newView(getString(R.string.all_breeds), Urls.deepLinkUrlForBreedList)

    }

    override fun getOnItemClickListener(): AdapterView.OnItemClickListener? {
        // Only BreedItem entries react to a tap; any other item type is ignored.
        return AdapterView.OnItemClickListener { _, _, position, _ ->
            //Open a new breed page in a new activity...
            when(val item = adapter!!.getItem(position)) {
                is BreedListAdapter.BreedItem -> {
                    // Known breeds open their breed page directly, while unknown ones lead to the
                    // contact form below.
                    val breed = item.breed

                    // An unknown breed can be suggested by the user via the contact form.
                    if(breed.isKnown) {
                        BreedActivity.launch(breed, this)
                    } else {
                        // The subject key lets this feedback be told apart from other contact form
                        // requests.
                        val intent = Intent(this, ContactFormActivity::class.java)
                        intent.putExtra(
                            ContactFormActivity.EXTRA_USER_FEEDBACK_SUBJECT_KEY,
                            "SUGGEST_MISSING_BREED"
                        )
                        val searchText = adapter!!.searchText
                        // With no search text, the form opens with an empty message; otherwise the
                        // search text is inserted into the format string, so the suggestion names
                        // what the user searched for.
                        if (!searchText.isNullOrEmpty()) {
                            val defaultMsgText =
                                String.format(getString(R.string.suggest_breed_xy_default_msg_text), searchText)
                            intent.putExtra(ContactFormActivity.EXTRA_DEFAULT_MSG_TEXT, defaultMsgText)
                        }

                        // ContactFormActivity returns RESULT_OK only after a message was sent, and
                        // RESULT_CANCELED otherwise.
                        startActivityForResult(
                                intent,
                                232,
                        )
                    }
                }
            }
        }
    }

}
