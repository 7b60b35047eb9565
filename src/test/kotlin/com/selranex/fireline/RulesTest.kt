/*
 * Unit tests of pure game rules with no activity: path geometry, damage levels, wave contents and
 * prices.
 */
package com.selranex.fireline

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test fun pathGivesPositionAndHeadingAndClamps() {
        val p = Path(listOf(0f to 0f, 4f to 0f, 4f to 3f))
        // Legs of 4 and 3 give a total length of 7.
        assertEquals(7f, p.total, 1e-4f)
        assertEquals(Triple(2f, 0f, 0f), p.at(2f))
        // Distance 5 is 1 unit into the second leg: point (4, 1), heading π/2 along +y.
        val (x, y, a) = p.at(5f); assertEquals(4f, x, 1e-4f); assertEquals(1f, y, 1e-4f); assertEquals(Math.PI.toFloat() / 2, a, 1e-4f)
        // Distances outside 0..total clamp to the path's ends.
        assertEquals(0f, p.at(-3f).first, 0f); assertEquals(3f, p.at(99f).second, 1e-2f)
    }

    @Test fun damageLevelRunsFromIntactToDestroyed() {
        // hp at or above max gives level 1, half gives 6, 5% gives 10, and zero or less gives 11.
        assertEquals(listOf(1, 1, 6, 10, 11, 11), listOf(100f, 150f, 50f, 5f, 0f, -3f).map { damageLevel(it, 100f) })
    }

    @Test fun wavesGrowFromJeepsToBosses() {
        fun kinds(w: Int) = waveSpawns(w).groupingBy { it.kind }.eachCount()
        assertEquals(mapOf(EnemyKind.JEEP to 6), kinds(1))
        assertEquals(mapOf(EnemyKind.JEEP to 6, EnemyKind.TANK to 2), kinds(4))
        assertEquals(mapOf(EnemyKind.JEEP to 5, EnemyKind.TANK to 6, EnemyKind.HEAVY to 1), kinds(7))
        assertEquals(EnemyKind.BOSS, waveSpawns(10)[0].kind); assertEquals(EnemyKind.BOSS, waveSpawns(15)[0].kind)
        assertEquals(2, kinds(20)[EnemyKind.BOSS]); assertEquals(setOf(EnemyKind.JEEP, EnemyKind.TANK, EnemyKind.HEAVY), kinds(12).keys)
        // The spawns of every wave come in non-decreasing time order.
        for (w in 1..20) waveSpawns(w).zipWithNext { a, b -> assertTrue(a.at <= b.at) }
        assertTrue(hpScale(20) > hpScale(1) && waveClearBonus(2) > waveClearBonus(1))
    }

    @Test fun upgradeAndRepairPricesRiseWithTier() {
        assertEquals(listOf(55, 85, 115), TowerKind.values().map { upgradeCost(it, 1) })
        assertTrue((1..10).all { upgradeCost(TowerKind.MG, it + 1) > upgradeCost(TowerKind.MG, it) })
        assertTrue((1..10).all { Balance.repairCostPerHp(it + 1) > Balance.repairCostPerHp(it) })
        // At every tier, a full repair costs less than the coins already put into the tower.
        for (k in TowerKind.values()) for (t in 1..11) assertTrue(towerStats(k, t).maxHp * Balance.repairCostPerHp(t) < k.baseCost + (1 until t).sumOf { upgradeCost(k, it) })
    }
}
