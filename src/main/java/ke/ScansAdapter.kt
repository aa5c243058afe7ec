/*
 * Lists scans for the user to pick one, each row showing the scan's chart image and its best guess
 * above its date. A tap hands the chosen entry's timestamp back as the activity's result and
 * closes the activity.
 */
package ke

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quarinex.horsescanner.R
import com.quarinex.scanner.history.HistoryEntry

/**
 * Rows of scans (image, best guess and date). A tap returns the scan to the activity's caller
 * under EXTRA_HISTORY_ENTRY_TIMESTAMP.
 */
class ScansAdapter(private val activity: Activity, private val scans: List<HistoryEntry>) :
    RecyclerView.Adapter<ScansAdapter.Row>() {

    class Row(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.scanImage)
        val title: TextView = view.findViewById(R.id.scanTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(activity).inflate(R.layout.row_scan, parent, false))

    override fun getItemCount() = scans.size

    override fun onBindViewHolder(row: Row, position: Int) {
        val entry = scans[position]
        // decodeFile returns null for a missing or unreadable file, which leaves the image empty.
        row.image.setImageBitmap(BitmapFactory.decodeFile(entry.bitmapChartPath))
        // An entry without a result gets an empty first line, so only the date shows, in the
        // device's short date format.
        row.title.text = "${entry.result?.bestGuess?.title ?: ""}\n${DateFormat.getDateFormat(activity).format(entry.timestamp)}"
        row.itemView.setOnClickListener {
            // Only the timestamp is returned, as the key of the chosen entry.
            activity.setResult(Activity.RESULT_OK,
                Intent().putExtra("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", entry.timestamp))
            activity.finish()
        }
    }
}
