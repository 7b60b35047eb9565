/*
 * Hosts the game view and ties music and the back key to the activity lifecycle.
 */
package com.selranex.fireline

import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {
    lateinit var app: App; lateinit var gv: GameView

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // The first scene is on the stack before the view is attached, so the first draw has a top
        // scene.
        app = App(this); gv = GameView(this, app); gv.replace(MenuScene(gv))
        setContentView(gv)
    }
    override fun onPause() { super.onPause(); app.sound.pauseMusic() }
    override fun onResume() { super.onResume(); app.sound.resumeMusic() }
    override fun onDestroy() { app.sound.release(); super.onDestroy() }
    /**
     * The scene stack handles back first; the activity's default runs only when it declines.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (!gv.back()) super.onBackPressed() }
}
