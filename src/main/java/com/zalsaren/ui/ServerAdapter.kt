package com.zalsaren.ui

import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Custom adapter to differentiate headers (#8B949E, dimmed) from
 * normal rows (#E6EDF3). Headers are not selectable.
 */
internal class ServerAdapter(
    activity: MainActivity,
    private val rows: List<ServerRow>,
    items: List<String>,
) : ArrayAdapter<String>(
    activity,
    android.R.layout.simple_list_item_1,
    items,
) {
    override fun getView(position: Int, convertView: android.view.View?, parent: ViewGroup): android.view.View {
        val v = super.getView(position, convertView, parent) as TextView
        // Rows and items must stay index-aligned; a shorter rows list throws here.
        val row = rows[position]
        v.textSize = if (row.isHeader) 11f else 13f
        v.setTextColor(android.graphics.Color.parseColor(if (row.isHeader) "#8B949E" else "#E6EDF3"))
        if (row.isHeader) {
            v.setTypeface(v.typeface, android.graphics.Typeface.BOLD)
        } else {
            // Views are recycled, so a normal row reusing a header's view is set back to regular.
            val regular = android.graphics.Typeface.create(v.typeface, android.graphics.Typeface.NORMAL)
            v.setTypeface(regular, android.graphics.Typeface.NORMAL)
        }
        return v
    }

    /**
     * Returning false keeps header rows from being clicked or selected in the dropdown.
     */
    override fun isEnabled(position: Int): Boolean = !rows[position].isHeader
}
