/*
 * Draws a grey upper half circle, then a green arc over it from the left end. Both are redrawn
 * whenever progress or maxProgress is set.
 */
package com.github.prirara.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A half-circle arc filled from the left in proportion to progress / maxProgress.
 */
class SemiCircleProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    var maxProgress = 100
        set(value) {
            field = value
            invalidate()
        }

    var progress = 0
        set(value) {
            // Clamped against the current maxProgress, so lowering maxProgress later does not
            // reclamp a stored progress.
            field = value.coerceIn(0, maxProgress)
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 12 * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val half = paint.strokeWidth / 2
        // The radius fits half the width and the full height, less half the stroke so the stroke
        // stays inside the view. Example: a 200x80 view with a 12 px stroke gives min(100, 80) - 6
        // = 74.
        val radius = minOf(width / 2f, height.toFloat()) - half
        val oval = RectF(width / 2f - radius, half, width / 2f + radius, half + radius * 2)
        paint.color = Color.DKGRAY
        canvas.drawArc(oval, 180f, 180f, false, paint)
        paint.color = Color.GREEN
        // Progress times 180 over maxProgress, with maxProgress floored at 1 so it is never zero.
        // 30 of 100 sweeps 54 degrees clockwise from 180, the left end.
        canvas.drawArc(oval, 180f, 180f * progress / maxProgress.coerceAtLeast(1), false, paint)
    }
}
