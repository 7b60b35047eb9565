package com.selranex.fireline

import org.junit.Assert.assertTrue
import org.junit.Test

class MenuTest : Play() {
    @Test fun helpAndCreditsOpenAndTheirBackButtonReturns() {
        tap(960f, 745f); assertTrue(gv.top is HelpScene)
        tap(960f, 980f); assertTrue(gv.top is MenuScene && gv.scenes.size == 1)
        tap(960f, 855f); assertTrue(gv.top is CreditsScene)
        tap(960f, 980f); assertTrue(gv.top is MenuScene && gv.scenes.size == 1)
    }
}
