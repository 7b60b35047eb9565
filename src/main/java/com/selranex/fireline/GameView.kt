/*
 * Keeps a stack of scenes where only the top one is updated, drawn and sent touches, all in a
 * fixed 1920×1080 space scaled to the view.
 */
package com.selranex.fireline

import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

/** Holds the scene stack; runs update and render on a 1920×1080 canvas scaled to the view each frame. */
class GameView(ctx: Context, val app: App) : View(ctx) {
    val scenes = ArrayList<Scene>()
    /**
     * Throws on an empty stack, so a scene must be added before the first draw or touch.
     */
    val top get() = scenes.last()
    private var last = 0L

    fun replace(s: Scene) { scenes.removeLastOrNull()?.onHide(); scenes.add(s); s.onShow() }
    fun push(s: Scene) { scenes.lastOrNull()?.onHide(); scenes.add(s); s.onShow() }
    fun back(): Boolean {
        if (top.onBack()) return true
        if (scenes.size < 2) return false
        scenes.removeAt(scenes.size - 1).onHide(); top.onShow(); return true
    }

    override fun onDraw(c: Canvas) {
        val now = SystemClock.uptimeMillis()
        // Delta time is in seconds: 0 on the first frame, and capped at 0.05 so a 120 ms stall
        // advances only 50 ms.
        top.update(if (last == 0L) 0f else ((now - last) / 1000f).coerceAtMost(0.05f)); last = now
        c.save(); c.scale(width / 1920f, height / 1080f); top.render(c); c.restore()
        postInvalidateOnAnimation()
    }

    /**
     * Maps view pixels back to canvas units, so on a 2400-wide view x=1200 becomes 960.
     */
    override fun onTouchEvent(e: MotionEvent) = top.onTouch(e.actionMasked, e.x * 1920f / width, e.y * 1080f / height)
}
