package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import breeds.Breed
import com.quarinex.horsescanner.R

/**
 * The searchable breed list of the breed database and the breed selection. With [offerUnknown], a non-empty search
 * adds a last row for a breed the data does not know (its [Breed.isKnown] is false), so it can be suggested.
 */
class BreedListAdapter(private val context: Context, private val breeds: List<Breed>, private val offerUnknown: Boolean) : BaseAdapter() {

    class BreedItem(val breed: Breed)

    private var items: List<BreedItem> = breeds.map { BreedItem(it) }

    var searchText: String? = null
        set(value) {
            field = value
            val text = value?.trim().orEmpty()
            items = if (text.isEmpty()) breeds.map { BreedItem(it) }
            else breeds.filter { it.matches(text) }.map { BreedItem(it) } + (if (offerUnknown) listOf(BreedItem(Breed(text))) else emptyList())
            notifyDataSetChanged()
        }

    override fun getCount() = items.size
    override fun getItem(position: Int): Any = items[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.breed_item, parent, false)
        val breed = items[position].breed
        view.findViewById<TextView>(R.id.txtBreedName).text =
            if (breed.isKnown) breed.name else context.getString(R.string.suggest_missing_breed_x, breed.name)
        view.findViewById<TextView>(R.id.txtBreedInfo).text = breed.summary ?: ""
        return view
    }
}
