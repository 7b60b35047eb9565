/*
 * Checks the menu's scene navigation, the Android back key, and how music, sound effects and
 * vibration follow the app's toggles, all through Play's taps and Robolectric shadows.
 */
package com.selranex.fireline

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MenuTest : Play() {
    /**
     * A back press needs both the down and the up event.
     */
    fun back() { ac.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); ac.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)) }

    @Test fun helpAndCreditsOpenAndTheirBackButtonReturns() {
        tap(960f, 745f); assertTrue(gv.top is HelpScene)
        // Each back button returns to the menu with only one scene left on the stack.
        tap(960f, 980f); assertTrue(gv.top is MenuScene && gv.scenes.size == 1)
        tap(960f, 855f); assertTrue(gv.top is CreditsScene)
        tap(960f, 980f); assertTrue(gv.top is MenuScene && gv.scenes.size == 1)
    }

    @Test fun androidBackPopsHelpThenLeaves() {
        tap(960f, 745f); back(); assertTrue(gv.top is MenuScene); assertFalse(ac.get().isFinishing)
        // With only the menu left, back finishes the activity.
        back(); assertTrue(ac.get().isFinishing)
    }

    @Test fun musicToggleFollowsAndIsRemembered() {
        // Menu music plays at volume 0.4; the toggle at (960, 960) mutes it to 0, and switching it
        // on again gives 0.55.
        val mp = shadowOf(music!!); assertTrue(mp.isReallyPlaying); assertEquals(0.4f, mp.leftVolume, 0f)
        tap(960f, 960f); assertFalse(gv.app.musicOn); assertEquals(0f, mp.leftVolume, 0f)
        tap(960f, 960f); assertEquals(0.55f, mp.leftVolume, 0f)
        tap(960f, 960f); restart(); assertFalse(gv.app.musicOn); assertEquals(0f, shadowOf(music!!).leftVolume, 0f)
    }

    @Test fun effectsAndVibrationFollowTheirTogglesAndMusicTheApp() {
        val n = sfx(); tap(960f, 745f); assertEquals(n + 1, sfx())                   // click
        gv.app.sfxOn = false; tap(960f, 980f); assertEquals(n + 1, sfx())
        gv.app.vibrateOn = false; gv.app.sound.buzz(120); assertEquals(0L, buzzed)
        gv.app.vibrateOn = true; gv.app.sound.buzz(120); assertEquals(120L, buzzed)
        // Music pauses and resumes with the activity.
        ac.pause(); assertFalse(music!!.isPlaying); ac.resume(); assertTrue(music!!.isPlaying)
    }
}
