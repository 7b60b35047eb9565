/*
 * Steps a particle each frame and draws a circle that fades, and may shrink, as its life runs out.
 */
package com.selranex.fireline

import android.graphics.Canvas
import android.graphics.Paint

class Particle(
    var x: Float, var y: Float, var vx: Float, var vy: Float,
    var life: Float, var maxLife: Float, var size: Float, var color: Int,
    var gravity: Float = 0f, var shrink: Boolean = true
) {
    /**
     * Position moves with the velocity from before gravity is added, so gravity first changes vy
     * and only affects position on the next step.
     */
    fun update(dt: Float) { x += vx*dt; y += vy*dt; vy += gravity*dt; life -= dt }
    fun render(c: Canvas, p: Paint) {
        val k = (life/maxLife).coerceIn(0f,1f)
        p.color = color; p.alpha = (220 * k).toInt()
        // For example, k=0.5 gives a radius of 0.65 times size.
        val s = if (shrink) size * (0.3f + 0.7f*k) else size
        c.drawCircle(x, y, s, p)
        p.alpha = 255
    }
}
