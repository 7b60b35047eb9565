/*
 * Keeps the game's settings and records in a private preferences file: each value is read once at
 * construction, and each setter stores the new value and saves it with apply(). It also creates
 * the sound manager and preloads the effect clips.
 */
package com.selranex.fireline

import android.content.Context
import android.graphics.Typeface

/** Game-wide state: sound, fonts and the settings and records kept across runs. */
class App(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("fireline", Context.MODE_PRIVATE)
    val fontBold: Typeface = Typeface.DEFAULT_BOLD
    val fontReg: Typeface = Typeface.DEFAULT
    var highScore = prefs.getInt("highScore", 0); set(v) { field = v; prefs.edit().putInt("highScore", v).apply() }
    var bestWave = prefs.getInt("bestWave", 0); set(v) { field = v; prefs.edit().putInt("bestWave", v).apply() }
    /**
     * Only this setter also tells the sound manager, so switching music takes effect at once.
     */
    var musicOn = prefs.getBoolean("musicOn", true); set(v) { field = v; prefs.edit().putBoolean("musicOn", v).apply(); sound.applyMusic() }
    var sfxOn = prefs.getBoolean("sfxOn", true); set(v) { field = v; prefs.edit().putBoolean("sfxOn", v).apply() }
    var vibrateOn = prefs.getBoolean("vibrateOn", true); set(v) { field = v; prefs.edit().putBoolean("vibrateOn", v).apply() }
    val sound = SoundMan(ctx, this)
    init {
        // This runs after sound is created, because Kotlin initializes in declaration order; each
        // name loads from sfx/<name>.wav.
        for (n in listOf("basehit", "cannon", "click", "defeat", "error", "eshoot", "explosion", "explosion_big", "hit",
            "horn", "mg", "mortar", "place", "repair", "sell", "upgrade", "victory", "waveclear")) sound.load(n, "sfx/$n.wav")
    }
}
