package com.selranex.fireline

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : Play() {
    @Test fun startShowsMenuAndPlayStartsGame() {
        assertTrue(gv.top is MenuScene); frame()
        tap(960f, 615f)
        assertTrue(gv.top is GameScene)
        assertEquals(listOf(220, 20, 0, 0), listOf(game.coins, game.lives, game.wave, game.score))
    }
}
