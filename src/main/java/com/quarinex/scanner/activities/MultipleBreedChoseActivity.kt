/*
 * Shows a list of breeds passed in as database representation strings and opens the breed screen
 * for the one the user taps. The companion starters put the strings into the "breed_list" extra.
 * onCreate reads them back, resolves each through BreedLookup and hands the resulting Breed list
 * to a BreedListAdapter on the RecyclerView. The activity is registered as the selection listener,
 * so taps arrive in onBreedSelected.
 */
package com.quarinex.scanner.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import df.BreedLookup
import com.quarinex.horsescanner.R
import breeds.Breed
import java.util.LinkedHashMap

class MultipleBreedChoseActivity : BaseActivity(R.layout.activity_multiple_breed_chose), BreedListItem.OnBreedSelectedListener {

    private var adapter: BreedListAdapter? = null

    /**
     * Caches views by id so that repeated findCachedView calls skip findViewById.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun findCachedView(i: Int): View? {
        var view = viewCache[i]
        if (view == null) {
            val viewFound = findViewById<View>(i)
            if (viewFound != null) {
                view = viewFound
                viewCache[i] = view
            }
        }
        return view
    }

    override val outerLayoutResId = R.layout.activity_outer_base_rd2020
    override val themeStyle: Int? get() = R.style.AppThemeWhite
    override val isAdsEnabled: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra the list is never set up, and the screen stays empty.
        if (intent.hasExtra("breed_list")) {
            val breedNameList = intent.getStringArrayListExtra("breed_list")!!
            setupBreedList(breedNameList)
        }
    }

    private fun setupBreedList(breedNameList: List<String>) {
        val llm = LinearLayoutManager(this)
        // The adapter receives breeds in the same order as the strings in the extra.
        adapter = BreedListAdapter(this, breedNameList.map { BreedLookup.getBreedByDatabaseRepresentation(it) }, this)
        val recyclerView = findCachedView(R.id.breed_me_list) as RecyclerView
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = llm
        recyclerView.adapter = adapter

    }


    override fun onBreedSelected(breed: Breed) {
        BreedActivity.launch(breed, this)
    }

    /**
     * Up navigation behaves exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        fun startWithBreedNames(activity: Context, breeds: ArrayList<String>) {
            val i = Intent(activity, MultipleBreedChoseActivity::class.java)
            i.putStringArrayListExtra("breed_list", breeds)
            activity.startActivity(i)
        }

        /**
         * Turns each Breed into its databaseRepresentation, the same form setupBreedList turns
         * back into Breed objects; for example, two breeds become a list of two strings in the
         * extra.
         */
        fun startWithBreeds(activity: Context, breeds: List<Breed>) {
            val breedList = ArrayList<String>()
            for (breed in breeds) breedList.add(breed.databaseRepresentation)
            startWithBreedNames(activity, breedList)
        }
    }

}
