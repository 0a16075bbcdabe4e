/*
 * Gives each item of a RecyclerView list offsets in pixels. Each cross-axis side gets the full
 * spacing and each main-axis side gets half of it, so neighbouring items end up a full spacing
 * apart.
 */
package com.github.prirara.util

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts spacing px between the items of a linear list, and before the first and after the last
 * one when includeEdge is set.
 */
class GridSpacingItemDecoration(
    context: Context,
    private val orientation: Int,
    private val spacing: Int,
    private val includeEdge: Boolean
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // This can be NO_POSITION (-1) for a view being removed, which then matches neither edge.
        val position = parent.getChildAdapterPosition(view)
        val first = if (position == 0 && includeEdge) spacing else 0
        val last = if (position == state.itemCount - 1 && includeEdge) spacing else 0
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Example, vertical with spacing 20 and includeEdge: the first item gets top 10 + 20 =
            // 30 and bottom 10, and a middle item gets 10 and 10.
            outRect.set(spacing, first + spacing / 2, spacing, last + spacing / 2)
        } else {
            outRect.set(first + spacing / 2, spacing, last + spacing / 2, spacing)
        }
    }

    companion object {
        fun dip2px(dp: Float, context: Context): Int =
            (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
