package com.selranex.fireline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException

/** Sprites from the app's assets (sprites/…png), cached; null where there is none and the scenes draw shapes. */
object Assets {
    private val cache = HashMap<String, Bitmap?>()
    fun tower(ctx: Context, tier: Int, damageLevel: Int) = load(ctx, "sprites/tower_${tier}_$damageLevel.png")
    fun enemy(ctx: Context, kind: EnemyKind) = load(ctx, "sprites/enemy_${kind.name.lowercase()}.png")
    private fun load(ctx: Context, name: String): Bitmap? {
        if (!cache.containsKey(name)) cache[name] = try { ctx.assets.open(name).use { BitmapFactory.decodeStream(it) } } catch (e: IOException) { null }
        return cache[name]
    }
}
