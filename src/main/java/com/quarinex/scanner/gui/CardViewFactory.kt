/*
 * Every builder here ends in create, which inflates the card_generic layout, puts one content view
 * into its content frame and returns the card unattached, so the caller must add it to the parent
 * itself. The other builders only wrap a text or a given view and choose the title, the icon and
 * whether the card starts open. Tapping the title flips the content between shown and gone, with
 * no state kept outside the views.
 */
package com.quarinex.scanner.gui

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import breeds.Breed
import com.quarinex.horsescanner.R

/**
 * Builds the titled cards of the info, breed and result screens (layout card_generic). A card that is not
 * expanded shows only its title; tapping the title shows or hides the content.
 */
object CardViewFactory {

    @JvmStatic
    fun create(title: String, content: View, parent: ViewGroup, expanded: Boolean, @DrawableRes icon: Int = -1): ViewGroup {
        // Inflating with the parent but without attaching gives the card the parent's layout
        // params, while adding it stays with the caller.
        val card = LayoutInflater.from(parent.context).inflate(R.layout.card_generic, parent, false) as ViewGroup
        val titleView = card.findViewById<TextView>(R.id.cardTitle)
        val contentFrame = card.findViewById<FrameLayout>(R.id.cardContent)
        titleView.text = title
        // The default of -1 means no icon, so the title keeps no compound drawable.
        if (icon != -1) titleView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        contentFrame.addView(content)
        contentFrame.visibility = if (expanded) View.VISIBLE else View.GONE
        titleView.setOnClickListener {
            // The frame's current visibility is the only state, so a card that started collapsed
            // opens on its first tap and closes on the next.
            contentFrame.visibility = if (contentFrame.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        return card
    }

    @JvmStatic
    fun createSection(title: String, content: View, parent: ViewGroup, expanded: Boolean): ViewGroup =
        create(title, content, parent, expanded)

    @JvmStatic
    fun createCustomCard(title: String, content: ViewGroup, parent: ViewGroup, expanded: Boolean, @DrawableRes icon: Int): ViewGroup =
        create(title, content, parent, expanded, icon)

    /** A card with text; a String is read as simple HTML (the encyclopedia sections use <br>, <strong>, <em>). */
    @JvmStatic
    fun createCard(title: String, content: CharSequence, parent: ViewGroup, expanded: Boolean): ViewGroup {
        val text = TextView(parent.context)
        // Only a String is parsed as HTML; a CharSequence that is already styled is shown as it
        // is.
        text.text = if (content is String) Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY) else content
        return create(title, text, parent, expanded)
    }

    @JvmStatic
    fun createCard(section: WikiSection): ViewGroup = createCard(section.title, section.content, section.parent, section.expanded)

    @JvmStatic
    fun createDescriptionCard(title: String, content: String?, parent: LinearLayout, expanded: Boolean): View =
        createCard(title, content ?: "", parent, expanded)

    @JvmStatic
    fun createAliasesCard(title: String, text: String, parent: LinearLayout): View {
        val view = TextView(parent.context)
        view.text = text
        return create(title, view, parent, true)
    }

    @JvmStatic
    fun createNotActualBreedCard(title: String, description: String, parent: LinearLayout, expanded: Boolean, @DrawableRes icon: Int): View {
        val view = TextView(parent.context)
        view.text = description
        return create(title, view, parent, expanded, icon)
    }

    @JvmStatic
    fun createLatestResultsCard(title: String, content: ViewGroup, parent: ViewGroup, expanded: Boolean): View =
        create(title, content, parent, expanded)

    /** How well the classifier recognises the breed (from the breed data). */
    @JvmStatic
    fun createAccuracyCard(parent: LinearLayout, breed: Breed): ViewGroup {
        val context = parent.context
        val view = TextView(context)
        view.text = if (breed.accuracy >= 0)
            // Accuracy is a fraction, so 0.874 becomes Math.round(87.4) = 87 in the text; any
            // negative value picks the unknown text instead.
            context.getString(R.string.breed_accuracy_text, breed.name, Math.round(breed.accuracy * 100).toInt())
        else context.getString(R.string.breed_accuracy_unknown, breed.name)
        return create(context.getString(R.string.breed_accuracy_title), view, parent, true)
    }
}
