/*
 * Paints a decorative full-view background in three passes: a diagonal three-color linear
 * gradient, a radial glow over the top right corner, and five small dots placed as fractions of
 * the width and height. One Paint is reused for every pass, so each pass sets or clears its shader
 * before drawing.
 */
package com.lorlatro.healthbridge

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

internal class AuthBackdrop(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()

        paint.shader = LinearGradient(0f, 0f, w, h,
            intArrayOf(0xFF152034.toInt(), 0xFF101827.toInt(), 0xFF11272D.toInt()),
            null, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, paint)

        // A soft glow near the top right corner
        paint.shader = RadialGradient(w * 0.86f, h * 0.10f, w * 0.70f,
            intArrayOf(0x354B5E85.toInt(), 0x004B5E85), null, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, paint)
        // The shader is cleared so the dots below are filled with paint.color rather than the
        // gradient.
        paint.shader = null

        // Scattered small dots at fixed relative positions
        val stars = listOf(0.08f to 0.12f, 0.93f to 0.25f, 0.05f to 0.65f, 0.96f to 0.72f, 0.16f to 0.88f)
        paint.color = 0x667D99AD
        for ((fx, fy) in stars) {
            // A radius of displayMetrics.density makes each dot one dp in radius on any screen.
            c.drawCircle(fx * w, fy * h, resources.displayMetrics.density, paint)
        }
    }
}
