package com.quarinex.scanner.gui

import android.widget.LinearLayout

/** One encyclopedia section, made into a card by [CardViewFactory.createCard]; content may hold simple HTML. */
class WikiSection(val title: String, val content: String, val parent: LinearLayout, val expanded: Boolean)
