/*
 * Bundles a tower's six float stats as one copyable, value-compared record.
 */
package com.selranex.fireline

data class TowerStats(
    val damage: Float, val range: Float, val fireInterval: Float,
    val splash: Float, val maxHp: Float, val projSpeed: Float
)
