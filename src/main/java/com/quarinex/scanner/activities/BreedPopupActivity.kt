/*
 * Dialog-styled screen that shows one breed, looked up in the repository by the key in its
 * launching intent. It fills the badge, name and summary views, hides both the summary and its
 * heading when the breed has no summary, and its button opens the full breed screen.
 */
package com.quarinex.scanner.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.quarinex.horsescanner.R
import com.quarinex.scanner.gui.BreedBadgeIcon
import base.BaseActivity
import breeds.BreedRepository

class BreedPopupActivity : BaseActivity(R.layout.activity_inner_breed_popup) {

    override val themeStyle: Int?
        get() = R.style.AppThemeColorFlavor1_Dialog

    override val outerLayoutResId: Int
        get() = R.layout.activity_outer_dialog_wrap_content

    override val isCloseOnTouch: Boolean
        get() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The key extra is required, and a launch without it fails here with a
        // NullPointerException.
        val breedKey = intent.getStringExtra("com.quarinex.horsescanner.EXTRA_BREED_KEY")!!
        val breed = BreedRepository.getInstance().getBreed(breedKey)

        findViewById<BreedBadgeIcon>(R.id.breedBadgeIcon).setBreed(breed)
        findViewById<TextView>(R.id.txtBreedName).text = breed.name
        if (breed.summary != null) {
            findViewById<TextView>(R.id.txtBreedSummary).text = breed.summary
        } else {
            findViewById<TextView>(R.id.txtBreedSummary).visibility = View.GONE
            findViewById<TextView>(R.id.txtBreedSummaryHeading).visibility = View.GONE
        }

        findViewById<Button>(R.id.btnShowBreed).setOnClickListener {
            BreedActivity.launch(breed, this)
        }
    }
}
