/*
 * Holds one contact row's views, found by id once when the holder is created, so each bind by
 * ContactAdapter reuses them instead of searching the layout again.
 */
package ru.allaro.fakecall.base.view

import android.support.v7.widget.CardView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.jetbrains.anko.find
import org.zakariya.stickyheaders.SectioningAdapter
import ru.allaro.fakecall.R

/**
 * Every lookup runs in the constructor, so the row layout must contain all six ids with matching
 * view types.
 */
class ContactHolder(view: View) : SectioningAdapter.ItemViewHolder(view){
    val name = view.find<TextView>(R.id.name)
    val iconBackground = view.find<FrameLayout>(R.id.icon)
    val container = view.find<LinearLayout>(R.id.container)
    val imageIcon = view.find<ImageView>(R.id.imageIcon)
    val defaultIconPanel = view.find<FrameLayout>(R.id.defaultIconPanel)
    val customIconPanel = view.find<CardView>(R.id.customIconPanel)
}
