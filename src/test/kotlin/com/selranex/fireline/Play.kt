package com.selranex.fireline

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Plays the game as a player would: MainActivity, GameView frames, taps at canvas coordinates. */
@RunWith(RobolectricTestRunner::class)
abstract class Play {
    lateinit var ac: ActivityController<MainActivity>
    val gv get() = ac.get().gv
    val game get() = gv.top as GameScene
    private val bmp by lazy { Bitmap.createBitmap(gv.width, gv.height, Bitmap.Config.ARGB_8888) }

    @Before fun start() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ac = Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    fun restart() { ac.pause().stop().destroy(); start() }
    fun frame(ms: Long = 16) { ShadowSystemClock.advanceBy(Duration.ofMillis(ms)); gv.draw(Canvas(bmp)) }
    fun touch(action: Int, x: Float, y: Float) =
        gv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * gv.width / 1920f, y * gv.height / 1080f, 0))
    fun tap(x: Float, y: Float) { frame(); touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y) }
    /** runs the world for [s] seconds of game time through update */
    fun run(s: Float, dt: Float = 0.05f) { repeat((s / dt).toInt()) { gv.top.update(dt) } }
}
