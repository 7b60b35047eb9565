/*
 * Plays pooled sound effects, one looping background track and vibration pulses, each gated by a
 * flag read from app at call time. Effects are looked up by the name given to load, so they must
 * be loaded before play can sound them. Pause, resume, volume and release act on the player made
 * by the latest music call.
 */
package com.selranex.fireline

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.VibrationEffect
import android.os.Vibrator

class SoundMan(private val ctx: Context, private val app: App) {
    private val pool: SoundPool = SoundPool.Builder().setMaxStreams(10)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()).build()
    private val ids = HashMap<String, Int>()
    private var music: MediaPlayer? = null
    private var currentTrack = ""
    private val vibrator = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

    fun load(name: String, asset: String) {
        try {
            ctx.assets.openFd(asset).use { fd -> ids[name] = pool.load(fd, 1) }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * The rate passed on is rate times a factor from 0.94 up to just under 1.06, so rate 2 plays
     * between 1.88 and 2.12.
     */
    fun play(name: String, vol: Float = 1f, rate: Float = 1f) {
        if (!app.sfxOn) return
        // Names never loaded, or whose asset failed to open, play nothing.
        val id = ids[name] ?: return
        // slight random pitch variation around the requested rate
        pool.play(id, vol, vol, 1, 0, rate * (0.94f + Math.random().toFloat() * 0.12f))
    }

    fun music(track: String, vol: Float = 0.55f) {
        // A failed start leaves music null, so asking for the same track again retries it.
        if (track == currentTrack && music != null) return
        currentTrack = track
        music?.release(); music = null
        if (track.isEmpty()) return
        try {
            val mp = MediaPlayer()
            ctx.assets.openFd("music/$track").use { fd ->
                mp.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            }
            mp.isLooping = true
            // With music off the track still plays at volume 0, so applyMusic can unmute it later.
            mp.setVolume(if (app.musicOn) vol else 0f, if (app.musicOn) vol else 0f)
            mp.prepare(); mp.start()
            music = mp
        } catch (e: Exception) { e.printStackTrace() }
    }

    fun pauseMusic() {
        try {
            if (music?.isPlaying == true) music?.pause()
        } catch (_: Throwable) { }
    }

    fun resumeMusic() {
        try {
            if (app.musicOn) {
                val mp = music
                if (mp != null && !mp.isPlaying) mp.start()
            }
        } catch (_: Throwable) { }
    }

    fun applyMusic() {
        // This restores the fixed 0.55, not any volume passed to music.
        music?.setVolume(if (app.musicOn) 0.55f else 0f, if (app.musicOn) 0.55f else 0f)
    }

    fun buzz(ms: Long) {
        if (!app.vibrateOn) return
        try { vibrator?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE)) } catch (_: Exception) {}
    }

    fun release() { music?.release(); pool.release() }
}
