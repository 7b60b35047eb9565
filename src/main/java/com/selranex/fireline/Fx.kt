/*
 * Keeps a scene's short-lived effects: particle bursts, floating texts and a shake amount. The
 * helpers (explosion, sparks, muzzle, coinPop, dmgNum, note) only append entries to parts or
 * texts. update ages everything, lifts texts, lowers the shake and drops whatever has run out of
 * life. render then draws what is left onto the caller's canvas with the caller's paint. shakeX
 * and shakeY give a new random offset on every read.
 */
package com.selranex.fireline

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/** Effects layer: particles, rising texts and screen shake. */
class Fx {
    /**
     * Floating text whose life counts down from maxLife; the ratio of the two sets its fading
     * alpha.
     */
    class Txt(val x: Float, var y: Float, val text: String, val color: Int, val size: Float, var life: Float, val maxLife: Float)
    val parts = ArrayList<Particle>(); val texts = ArrayList<Txt>()
    var shake = 0f
    /**
     * Random on each read, within ±shake on each axis, so two reads in one frame give different
     * values.
     */
    val shakeX get() = if (shake > 0f) (Random.nextFloat() * 2f - 1f) * shake else 0f
    val shakeY get() = if (shake > 0f) (Random.nextFloat() * 2f - 1f) * shake else 0f

    fun update(dt: Float) {
        // Shake falls by 40 px per second, so a shake of 20 is gone after 0.5 s.
        shake = (shake - dt * 40f).coerceAtLeast(0f)
        parts.forEach { it.update(dt) }; parts.removeAll { it.life <= 0f }
        // Texts rise 60 px per second until their life runs out.
        texts.forEach { it.y -= 60f * dt; it.life -= dt }; texts.removeAll { it.life <= 0f }
    }

    fun render(c: Canvas, p: Paint) {
        p.style = Paint.Style.FILL
        for (pt in parts) pt.render(c, p)
        p.textAlign = Paint.Align.CENTER
        for (t in texts) {
            // Alpha follows the share of life left, e.g. 0.3 of 0.6 s gives 127.
            p.textSize = t.size; p.color = t.color; p.alpha = (255 * (t.life / t.maxLife).coerceIn(0f, 1f)).toInt()
            p.setShadowLayer(4f, 0f, 2f, 0x80000000.toInt()); c.drawText(t.text, t.x, t.y, p)
        }
        // Resets the shared paint's shadow and alpha so later drawing with it is unaffected.
        p.setShadowLayer(0f, 0f, 0f, 0); p.alpha = 255
    }

    fun burst(x: Float, y: Float, n: Int, speed: Float, life: Float, size: Float, colors: IntArray, gravity: Float = 0f) {
        repeat(n) {
            // Each particle gets a random direction, 30–100% of speed and 60–100% of life; speed
            // 220 gives 66 up to 220.
            val a = Random.nextFloat() * 2f * PI.toFloat(); val v = speed * (0.3f + Random.nextFloat() * 0.7f); val l = life * (0.6f + Random.nextFloat() * 0.4f)
            // Colours cycle by particle index, so colors must not be empty.
            parts += Particle(x, y, cos(a) * v, sin(a) * v, l, l, size * (0.5f + Random.nextFloat() * 0.5f), colors[it % colors.size], gravity)
        }
    }
    fun explosion(x: Float, y: Float, big: Boolean) {
        // big doubles count, speed and size, e.g. 36 fire particles instead of 18.
        val k = if (big) 2f else 1f
        burst(x, y, (18 * k).toInt(), 220f * k, 0.7f, 16f * k, intArrayOf(0xFFFFD060.toInt(), 0xFFFF8030.toInt(), 0xFFE04020.toInt()))
        burst(x, y, (8 * k).toInt(), 60f * k, 1.2f, 22f * k, intArrayOf(0xFF505050.toInt(), 0xFF303030.toInt()), -40f)
    }
    fun sparks(x: Float, y: Float) = burst(x, y, 10, 260f, 0.4f, 5f, intArrayOf(0xFFFFF0A0.toInt(), 0xFFFFB040.toInt()), 400f)
    fun muzzle(x: Float, y: Float, angle: Float, big: Boolean) {
        val k = if (big) 1.8f else 1f
        // A motionless flash 20 px ahead along angle (36 px when big) that lasts 0.08 s.
        parts += Particle(x + cos(angle) * 20f * k, y + sin(angle) * 20f * k, 0f, 0f, 0.08f * k, 0.08f * k, 12f * k, 0xFFFFE080.toInt())
    }
    fun text(x: Float, y: Float, s: String, color: Int, size: Float, life: Float) { texts += Txt(x, y, s, color, size, life, life) }
    fun coinPop(x: Float, y: Float, amount: Int) = text(x, y - 20f, "+$amount", 0xFFFFD94A.toInt(), 34f, 1f)
    /**
     * Damage of zero or less shows nothing; the number is truncated, so 12.7 shows 12, and it is
     * shifted up to 15 px to either side.
     */
    fun dmgNum(x: Float, y: Float, dmg: Float) { if (dmg > 0f) text(x + Random.nextFloat() * 30f - 15f, y, dmg.toInt().toString(), 0xFFFFFFFF.toInt(), 26f, 0.6f) }
    fun note(x: Float, y: Float, text: String, color: Int) = text(x, y, text, color, 44f, 1.8f)
}
