/*
 * Plays whole rounds with the taps a player would make, on the 1920×1080 canvas that Play maps
 * onto the view. Each test opens a game with play(). It builds by tapping a build-bar button at y
 * 1000 and then a grid cell, and drives time with run or runUntil. The results rest on the grid
 * origin, the button positions and the balance numbers that the assertions spell out.
 */
package com.selranex.fireline

import com.selranex.fireline.GameScene.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.ceil

class GameTest : Play() {
    /**
     * X positions of the build-bar buttons, which are tapped at y 1000 to pick a tower kind.
     */
    val CANNON = 1755f; val MG = 1475f; val MORTAR = 1195f
    /**
     * Grid cells are 96 px and the top row starts at y 140, so cell(5, 2) taps the centre (528,
     * 380).
     */
    fun cell(c: Int, r: Int) = tap(96f * c + 48f, 188f + 96f * r)
    fun build(kind: Float, c: Int, r: Int) { tap(kind, 1000f); cell(c, r) }

    @Test fun buildPaysAndRefuses() {
        val g = play()
        // The game starts with 220 coins, so a machine gun costs 60.
        build(MG, 5, 2); assertEquals(160, g.coins); assertEquals(TowerKind.MG, g.towerAt[g.key(5, 2)]?.kind)
        tap(MG, 1000f); assertNull(g.buildSel)                      // tap again drops it
        tap(MG, 1000f); cell(2, 4); cell(18, 2); tap(500f, 914f)   // the path, before the HQ, off the grid
        assertEquals(160, g.coins); assertEquals(1, g.towers.size)
        // A cannon costs 100 and leaves 60, too few for the mortar on the next line.
        build(CANNON, 6, 3); assertEquals(60, g.coins)
        build(MORTAR, 7, 3); assertEquals(60, g.coins); assertEquals(2, g.towers.size)
        assertTrue(g.fx.texts.any { it.text == "!אין מספיק מטבעות" })
    }

    @Test fun waveKillsGiveRewardAndClearGivesBonus() {
        // 160 spent on towers leaves 60 coins; the tap at (408, 60) starts the wave.
        val g = play(); build(CANNON, 3, 3); build(MG, 8, 2); tap(408f, 60f)
        assertEquals(State.WAVE, g.state); assertEquals(1, g.wave)
        assertTrue(runUntil(3f) { g.enemies.isNotEmpty() }); assertEquals(EnemyKind.JEEP.baseHp * hpScale(1), g.enemies[0].maxHp, 0.01f)
        assertTrue(runUntil { g.state == State.BUILD })
        assertEquals(6, g.kills); assertEquals(20, g.lives)
        assertEquals(60 + 6 * EnemyKind.JEEP.reward + waveClearBonus(1), g.coins)
        // Score is 10 per kill plus 100 for a cleared wave, and the build timer restarts at 8 s.
        assertEquals(6 * 10 + 100, g.score); assertEquals(8f, g.buildTimer, 0.01f)
    }

    @Test fun enemiesShootTowerToWreckWhichIsCleared() {
        val g = play(); build(MG, 5, 2); tap(408f, 60f)
        g.enemies.add(GameScene.Enemy(EnemyKind.BOSS, 1e6f).apply { dist = 5f / g.path.total })
        val t = g.towers[0]
        assertTrue(runUntil(30f) { !t.alive })
        // A wrecked tower stays on its cell at damage level 11, the level that RulesTest gives for
        // zero hp.
        assertEquals(11, t.dmgLevel)
        val coins = g.coins; cell(5, 2); assertTrue(g.selTower === t)
        tap(528f, 130f + 190f)                                       // "פנה שרידים (20)"
        // Clearing the wreck costs 20 and empties both the tower list and the cell map.
        assertEquals(coins - 20, g.coins); assertTrue(g.towers.isEmpty() && g.towerAt.isEmpty())
    }

    @Test fun towerPopupUpgradesRepairsSellsAndCloses() {
        val g = play(); build(CANNON, 10, 5); cell(10, 5)
        val t = g.selTower!!; val py = 130f                          // popup over the tower at x 778..1238
        // Popup buttons sit 72 px apart from py + 187; after the 100-coin build, 120 coins remain,
        // less the tier-1 upgrade.
        tap(1008f, py + 187f); assertEquals(2, t.tier); assertEquals(120 - upgradeCost(TowerKind.CANNON, 1), g.coins)
        t.hp -= 30f; val cost = g.repairCost(t); assertEquals(ceil(30f * Balance.repairCostPerHp(2)).toInt(), cost)
        tap(1008f, py + 259f); assertEquals(t.stats.maxHp, t.hp, 0.01f); assertEquals(120 - upgradeCost(TowerKind.CANNON, 1) - cost, g.coins)
        tap(1100f, py + 331f); assertNull(g.selTower); assertEquals(1, g.towers.size)   // close
        cell(10, 5); tap(900f, py + 331f); assertNull(g.selTower); assertTrue(g.towers.isEmpty())
        // Selling refunds 70% of the base 100 plus the upgrade paid, truncated to whole coins.
        assertEquals(120 - upgradeCost(TowerKind.CANNON, 1) - cost + ((100 + upgradeCost(TowerKind.CANNON, 1)) * 0.7f).toInt(), g.coins)
    }

    @Test fun eachTowerFiresItsWay() {
        val g = play(); g.coins = 1000; build(MG, 5, 2); build(CANNON, 8, 2); build(MORTAR, 12, 4)
        fun foe(x: Float, y: Float) = GameScene.Enemy(EnemyKind.TANK, 1000f).also { it.x = x; it.y = y; g.enemies.add(it) }
        // Each target is about 100–110 px from its tower; near is 50 px from m and far is 232 px,
        // to check the mortar's splash.
        val a = foe(560f, 284f); val b = foe(860f, 284f); val m = foe(1250f, 668f); val near = foe(1300f, 668f); val far = foe(1250f, 900f)
        g.update(0.05f)
        assertTrue(a.hp < 1000f && g.tracers.isNotEmpty())                      // machine gun: hit at once, tracer
        // The cannon's shot is a kind 0 projectile still in flight; the mortar's is kind 1 and has
        // splash.
        assertEquals(1000f, b.hp, 0f); assertTrue(g.projs.any { it.kind == 0 && it.enemy === b })
        assertTrue(g.projs.any { it.kind == 1 && it.enemy === m && it.splash > 0f })
        run(3f)
        assertTrue(b.hp < 1000f && m.hp < 1000f && near.hp < 1000f); assertEquals(1000f, far.hp, 0f)
    }

    @Test fun escapesCostLivesUntilTheHqFallsAndTheRecordIsKept() {
        var g = play(); tap(408f, 60f)
        assertTrue(runUntil { g.lives < 20 })
        // With no towers the first jeep escapes, costing one life and bringing a red flash, screen
        // shake and a 120 ms buzz.
        assertEquals(20 - EnemyKind.JEEP.livesCost, g.lives); assertTrue(g.redFlash > 0f && g.fx.shake > 0f); assertEquals(120L, buzzed)
        assertTrue(runUntil { g.state == State.OVER }); assertFalse(g.victory); assertEquals(0, g.lives)
        assertEquals(3, g.wave); assertEquals(200, g.score)                       // two waves cleared, fell in the third
        restart(); assertEquals(listOf(200, 3), listOf(gv.app.highScore, gv.app.bestWave))
        g = play(); tap(408f, 60f); runUntil { g.state == State.OVER }
        tap(960f, 680f); assertTrue(gv.top is GameScene && gv.top !== g)       // "שחק שוב"
        // gameOver(false) opens the end screen directly, without playing a wave.
        g = game; g.gameOver(false); tap(960f, 775f); assertTrue(gv.top is MenuScene)   // "תפריט ראשי"
    }

    @Test fun clearingWave20IsVictory() {
        val g = play(); g.wave = 19; tap(408f, 60f); assertEquals(20, g.wave)
        assertTrue(runUntil { g.enemies.forEach { it.hp = 0f }; g.state == State.OVER }); assertTrue(g.victory)
    }

    @Test fun pauseStopsTheWorldAndKeepsItsToggles() {
        val g = play(); tap(408f, 60f); run(4f); val e = g.enemies[0]
        // The button at (227, 60) pauses, and while paused, update moves neither enemies nor the
        // wave clock.
        tap(227f, 60f); assertTrue(g.paused); val d = e.dist; val w = g.waveTime; run(5f)
        assertEquals(d, e.dist, 0f); assertEquals(w, g.waveTime, 0f)
        tap(960f, 504f); tap(960f, 600f); tap(960f, 696f)                         // music, effects, vibration
        assertFalse(gv.app.musicOn || gv.app.sfxOn || gv.app.vibrateOn)
        tap(960f, 408f); assertFalse(g.paused); run(1f); assertTrue(e.dist > d)  // resume
        tap(227f, 60f); tap(960f, 792f); assertTrue(gv.top is MenuScene)         // main menu
        restart(); assertFalse(gv.app.musicOn || gv.app.sfxOn || gv.app.vibrateOn)
    }

    @Test fun speedCyclesAndRunsTheGameFaster() {
        val g = play()
        // At speed 2, one second of update takes two seconds off the build timer.
        tap(81f, 60f); assertEquals(2, g.speed); val t = g.buildTimer; run(1f); assertEquals(t - 2f, g.buildTimer, 0.01f)
        tap(81f, 60f); assertEquals(3, g.speed); tap(81f, 60f); assertEquals(1, g.speed)
    }

    @Test fun upgradeStopsAtTier11AndRepairNeedsCoins() {
        val g = play(); build(MG, 5, 2); val t = g.towers[0]
        t.tier = 11; t.hp = t.stats.maxHp; g.coins = 10000; g.upgrade(t); assertEquals(11, t.tier); assertEquals(10000, g.coins)
        // repair returns 0 when no hp is missing and -1 when coins fall short, leaving hp
        // unchanged.
        assertEquals(0, g.repair(t)); t.hp = 1f; g.coins = 0; assertEquals(-1, g.repair(t)); assertEquals(1f, t.hp, 0f)
    }
}
