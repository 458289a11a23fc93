/*
 * Draws an eye outline with a pupil circle, plus a diagonal slash when visible is true, all laid
 * out on a 24-unit grid scaled to the drawable's bounds. One stroke Paint holds the tint, alpha
 * and color filter, so setAlpha and setColorFilter change every stroke and request a redraw.
 */
package com.lorlatro.healthbridge

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

public class AuthEyeDrawable(private val tint: Int, private val visible: Boolean) : Drawable() {
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = tint
        style = Paint.Style.STROKE
        strokeWidth = 1.6f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Example: bounds of 48 by 36 give scales of 2 and 1.5, so grid point (12, 12) lands 24
        // right and 18 down from the bounds' corner.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)

        val eye = Path().apply {
            moveTo(2f, 12f)
            cubicTo(7f, 3f, 17f, 3f, 22f, 12f)
            cubicTo(17f, 21f, 7f, 21f, 2f, 12f)
            close()
        }
        canvas.drawPath(eye, pen)
        canvas.drawCircle(12f, 12f, 3f, pen)
        if (visible) canvas.drawLine(4f, 3f, 20f, 21f, pen)
        // restore undoes the translate and scale, so the caller's canvas is left as it was.
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {
        pen.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(filter: ColorFilter?) {
        pen.colorFilter = filter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
