/*
 * Builds the five star TextViews in init, and every click handler funnels into rate. rate
 * recolours all children, then calls the listener set through setOnRatingChangeListener.
 */
package com.github.prirara.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Five stars; a tap on the n-th star rates n, lights stars 1..n and tells the listener.
 */
class RatingBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var listener: ((Float) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        for (n in 1..5) {
            addView(TextView(context).apply {
                text = "★"
                textSize = 36f
                setTextColor(Color.LTGRAY)
                setOnClickListener { rate(n) }
            })
        }
    }

    /**
     * Tapping star 3 makes children 0, 1 and 2 amber and children 3 and 4 grey, then reports 3.0.
     */
    private fun rate(stars: Int) {
        for (i in 0 until childCount) {
            (getChildAt(i) as TextView).setTextColor(if (i < stars) Color.rgb(255, 193, 7) else Color.LTGRAY)
        }
        // Without a listener, the stars still change colour.
        listener?.invoke(stars.toFloat())
    }

    fun setOnRatingChangeListener(listener: (Float) -> Unit) {
        this.listener = listener
    }
}
