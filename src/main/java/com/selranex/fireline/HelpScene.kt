/*
 * Draws a titled page of text lines with a back button and leaves it on a release over a button.
 * The help page fills this with play instructions, including each tower's cost.
 */
package com.selranex.fireline

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent

/** A page of text in the menu's look, with a back button. */
open class InfoScene(gv: GameView, val title: String, val lines: List<String>): MenuScene(gv) {
    override fun render(c: Canvas) {
        // The button lists are emptied before every frame is drawn, so touch tests see only this
        // frame's buttons.
        btns.clear(); btnIds.clear(); backdrop(c)
        paint.textAlign = Paint.Align.CENTER; paint.typeface = gv.app.fontBold; paint.textSize = 96f; paint.color = Color.WHITE
        c.drawText(title, 960f, 170f, paint)
        paint.typeface = gv.app.fontReg; paint.textSize = 40f; paint.color = 0xFFC9B8E8.toInt()
        // Lines start at y=280 and step down 70 px, so the eighth sits at 770, above the button at
        // 930.
        lines.forEachIndexed { i, s -> c.drawText(s, 960f, 280f + i*70f, paint) }
        button(c, 760f, 930f, 400f, 100f, "חזור", "back", 0xFF666677, 44f)
    }
    override fun onTouch(action:Int,x:Float,y:Float):Boolean {
        if (action == MotionEvent.ACTION_UP && btns.any { it.contains(x,y) }) { gv.app.sound.play("click"); gv.back() }
        // Returns true for every action, so the scene consumes every touch.
        return true
    }
}

/**
 * The tower line is built from TowerKind when the scene is constructed, joining each kind's name
 * and base cost.
 */
class HelpScene(gv: GameView): InfoScene(gv, "איך משחקים", listOf(
    "הגן על המפקדה מפני גלי שריון שנעים לאורך הדרך.",
    "בחר מגדל בסרגל הבנייה וגע במשבצת פנויה כדי לבנות:",
    TowerKind.values().joinToString("   ·   ") { "${it.he}: ${it.baseCost} מטבעות" },
    "גע במגדל כדי לשדרג, לתקן או למכור אותו (מכירה מחזירה 70%).",
    "האויבים יורים חזרה: תקן מגדלים פגועים ופנה שרידים.",
    "אויב שמגיע למפקדה עולה בחיים; בלי חיים — המפקדה נפלה.",
    "שרוד 20 גלים כדי לנצח.",
    "בסרגל העליון: ⏸ להשהיה, x1/x2/x3 למהירות המשחק."))
