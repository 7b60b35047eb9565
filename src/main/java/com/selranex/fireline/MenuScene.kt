/*
 * Draws the main menu on a fixed 1920x1080 canvas and turns taps into scene changes or a music
 * toggle. Each render clears and rebuilds the button rectangles and ids through button(), so
 * onTouch hit-tests against the layout of the last drawn frame. update advances the clock t that
 * moves the backdrop glows. One shared Paint serves all drawing, so each step resets any shader,
 * shadow or style it changes.
 */
package com.selranex.fireline

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.MotionEvent
import kotlin.math.sin

open class MenuScene(gv: GameView): Scene(gv) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Parallel lists: entry i of btns is the hit area for id i of btnIds, and only button() adds
     * to them.
     */
    val btns = ArrayList<RectF>(); val btnIds = ArrayList<String>()
    var t = 0f
    override fun onShow() { gv.app.sound.music("menu.mp3", 0.4f) }
    override fun update(dt: Float) { t += dt }

    override fun render(c: Canvas) {
        // Clearing first stops the lists growing every frame.
        btns.clear(); btnIds.clear(); backdrop(c)
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = gv.app.fontBold; paint.textSize = 170f
        paint.setShadowLayer(24f, 0f,0f, 0xFFFF50C8.toInt()); paint.color = Color.WHITE
        c.drawText("קו האש", 960f, 340f, paint); paint.setShadowLayer(0f,0f,0f,0)
        paint.textSize = 44f; paint.color = 0xFFC9B8E8.toInt(); paint.typeface = gv.app.fontReg
        c.drawText("הגנה על המפקדה מפני גלי שריון — והם יורים חזרה", 960f, 420f, paint)
        paint.textSize = 36f; paint.color = 0xFF8F7FB0.toInt()
        c.drawText("שיא: ${gv.app.highScore}   |   גל שיא: ${gv.app.bestWave}", 960f, 480f, paint)
        // buttons
        button(c, 710f, 560f, 500f, 110f, "שחק", "play", 0xFF3FA34D, 52f)
        button(c, 710f, 700f, 500f, 90f, "איך משחקים", "help", 0xFF3A6EA5, 40f)
        button(c, 710f, 810f, 500f, 90f, "קרדיטים", "credits", 0xFF7B4FC9, 40f)
        button(c, 710f, 920f, 500f, 80f, if (gv.app.musicOn) "מוסיקה: פעילה" else "מוסיקה: כבויה", "tg_music", 0xFF666677, 34f)
        paint.textSize = 28f; paint.color = 0xFF6A5A8A.toInt()
        c.drawText("Ashgrove Games · גרסת בדיקה 0.3.6", 960f, 1050f, paint)
    }
    fun backdrop(c: Canvas) {
        paint.shader = LinearGradient(0f,0f,0f,1080f, 0xFF1B1330.toInt(), 0xFF2C1E4A.toInt(), Shader.TileMode.CLAMP)
        c.drawRect(0f,0f,1920f,1080f,paint); paint.shader = null
        // ambient flames
        for (i in 0 until 5) {
            // Five glows sway around two alternating rows; for i=1 at t=0, fx = 640 + sin(1)*60 ≈
            // 690.5 and fy = 720 + sin(2)*40 ≈ 756.4.
            val fx = 300f + i*340f + sin(t*0.4f+i)*60f; val fy = 300f + (i%2)*420f + sin(t*0.6f+i*2)*40f
            paint.color = 0x14FF50C8; c.drawCircle(fx, fy, 180f, paint)
        }
    }
    /**
     * color is a Long so ARGB literals above 0x7FFFFFFF fit; toInt keeps their bits.
     */
    fun button(c: Canvas, x:Float,y:Float,w:Float,h:Float,label:String,id:String,color:Long,ts:Float) {
        val r = RectF(x,y,x+w,y+h); paint.style = Paint.Style.FILL
        paint.color = 0x55000000; c.drawRoundRect(RectF(x+4,y+6,x+w+4,y+h+6), 22f,22f,paint)
        paint.color = color.toInt(); c.drawRoundRect(r,22f,22f,paint)
        paint.color = 0x33FFFFFF; c.drawRoundRect(RectF(x+4,y+4,x+w-4,y+h*0.45f),20f,20f,paint)
        paint.style=Paint.Style.STROKE; paint.strokeWidth=3f; paint.color=0xFF2A1A40.toInt(); c.drawRoundRect(r,22f,22f,paint)
        paint.style=Paint.Style.FILL; paint.textSize=ts; paint.typeface=gv.app.fontBold; paint.color=Color.WHITE
        paint.setShadowLayer(4f,0f,2f,0x80000000.toInt())
        // Shifting the baseline by 0.36 of the text size roughly centres the label; for the play
        // button 615 + 52*0.36 = 633.72.
        c.drawText(label, r.centerX(), r.centerY()+ts*0.36f, paint); paint.setShadowLayer(0f,0f,0f,0)
        btns.add(r); btnIds.add(id)
    }
    override fun onTouch(action:Int,x:Float,y:Float):Boolean {
        // Every touch is consumed, but only ACTION_UP triggers a button.
        if (action != MotionEvent.ACTION_UP) return true
        for (i in btns.indices) if (btns[i].contains(x,y)) {
            when (btnIds[i]) {
                "play" -> { gv.app.sound.play("click"); gv.replace(GameScene(gv)) }
                "help" -> { gv.app.sound.play("click"); gv.push(HelpScene(gv)) }
                "credits" -> { gv.app.sound.play("click"); gv.push(CreditsScene(gv)) }
                "tg_music" -> { gv.app.musicOn = !gv.app.musicOn }
            }
            // The first matching rectangle wins.
            return true
        }
        return true
    }
}
