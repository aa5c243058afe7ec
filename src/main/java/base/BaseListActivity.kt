package base

import adapters.BreedListAdapter
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import androidx.core.widget.doAfterTextChanged
import breeds.BreedRepository
import com.quarinex.horsescanner.R
import com.quarinex.scanner.activities.BaseActivityWithAds
import le.AdConfig

/**
 * A screen listing the breeds (layout activity_inner_breed_list) with a search field that filters them by name and
 * alias. With [offersUnknownBreeds], a search also offers a row for a breed the data does not know.
 */
abstract class BaseListActivity : BaseActivityWithAds(R.layout.activity_inner_breed_list) {

    var adapter: BreedListAdapter? = null
        private set

    open fun getOnItemClickListener(): AdapterView.OnItemClickListener? = null
    open fun isSearchEnabled(): Boolean = true
    protected open val offersUnknownBreeds: Boolean get() = true

    override fun createAdController(): AdConfig = AdConfig(this, "ca-app-pub-0000000000000000/0000000000")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val breeds = BreedRepository.getInstance().allBreeds.filter { !it.isNothing && !it.isHuman }
        val listAdapter = BreedListAdapter(this, breeds, offersUnknownBreeds)
        adapter = listAdapter
        findViewById<ListView>(R.id.breedList).apply {
            this.adapter = listAdapter
            onItemClickListener = this@BaseListActivity.getOnItemClickListener()
        }
        findViewById<EditText>(R.id.searchField).apply {
            visibility = if (isSearchEnabled()) View.VISIBLE else View.GONE
            doAfterTextChanged { listAdapter.searchText = it?.toString() }
        }
    }
}
