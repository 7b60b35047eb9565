/*
 * Base class for the Robolectric tests. Before each test it builds MainActivity and records the
 * newest MediaPlayer. Its helpers act on the GameView in 1920×1080 canvas coordinates, scaled to
 * the view's real size. frame advances the shadow clock and draws into an offscreen bitmap, while
 * run and runUntil call the top scene's update directly in 0.05 s steps, without drawing.
 */
package com.selranex.fireline

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Vibrator
import android.view.MotionEvent
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Plays the game as a player would: MainActivity, GameView frames, taps at canvas coordinates. */
@RunWith(RobolectricTestRunner::class)
abstract class Play {
    lateinit var ac: ActivityController<MainActivity>
    val gv get() = ac.get().gv
    val game get() = gv.top as GameScene
    private val bmp by lazy { Bitmap.createBitmap(gv.width, gv.height, Bitmap.Config.ARGB_8888) }

    var music: MediaPlayer? = null

    @Before fun start() {
        // Every media source gets a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Keeps the most recently created player, so music follows scene changes.
        ShadowMediaPlayer.setCreateListener { mp, _ -> music = mp }
        ac = Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    /**
     * Destroys the activity and builds a fresh one, as a relaunch would.
     */
    fun restart() { ac.pause().stop().destroy(); start() }
    fun frame(ms: Long = 16) { ShadowSystemClock.advanceBy(Duration.ofMillis(ms)); gv.draw(Canvas(bmp)) }
    fun touch(action: Int, x: Float, y: Float) =
        gv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * gv.width / 1920f, y * gv.height / 1080f, 0))
    fun tap(x: Float, y: Float) { frame(); touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y) }
    fun play(): GameScene { tap(960f, 615f); return game }
    /** sound effects played so far, as Robolectric's SoundPool records them */
    fun sfx(): Int { val pool = SoundMan::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(gv.app.sound)
        return (ShadowSoundPool::class.java.getDeclaredField("playedSounds").apply { isAccessible = true }.get(shadowOf(pool as SoundPool)) as List<*>).size }
    val buzzed get() = shadowOf(gv.context.getSystemService(Vibrator::class.java)).milliseconds
    /** runs the world for [s] seconds of game time through update */
    fun run(s: Float, dt: Float = 0.05f) { repeat((s / dt).toInt()) { gv.top.update(dt) } }
    /**
     * Steps until cond holds or max seconds pass (600 s is 12000 steps), then returns cond's final
     * value.
     */
    fun runUntil(max: Float = 600f, cond: () -> Boolean): Boolean { var t = 0f; while (!cond() && t < max) { gv.top.update(0.05f); t += 0.05f }; return cond() }
}
