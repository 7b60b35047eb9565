package com.selranex.fireline

import android.graphics.Canvas

/** A screen: owns a touch handler and a render method. */
abstract class Scene(val gv: GameView) {
    open fun update(dt: Float) {}
    abstract fun render(c: Canvas)
    open fun onTouch(action: Int, x: Float, y: Float): Boolean = false
    open fun onShow() {}
    open fun onHide() {}
    open fun onBack(): Boolean = false
}
