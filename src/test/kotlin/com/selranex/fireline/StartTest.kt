/*
 * Checks a fresh launch: the menu plays its own music, and the play button replaces it with a game
 * scene and a new player, showing the opening banner, a 6 s build timer and the starting counters.
 */
package com.selranex.fireline

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : Play() {
    @Test fun startShowsMenuAndPlayStartsGame() {
        assertTrue(gv.top is MenuScene); frame(); val menuMusic = music!!; assertTrue(shadowOf(menuMusic).isReallyPlaying)
        tap(960f, 615f)
        assertTrue(gv.top is GameScene); assertTrue(music !== menuMusic && shadowOf(music!!).isReallyPlaying)
        assertEquals("!הכן את ההגנות", game.bannerText); assertEquals(6f, game.buildTimer, 0.1f)
        assertEquals(listOf(220, 20, 0, 0), listOf(game.coins, game.lives, game.wave, game.score))
    }
}
