package com.selranex.fireline

/** speed in path cells per second; fireRange in canvas pixels (a cell is 96); fireDamage 0 = doesn't shoot */
enum class EnemyKind(val baseHp: Float, val speed: Float, val reward: Int, val livesCost: Int, val size: Float,
                     val fireRange: Float = 0f, val fireInterval: Float = 0f, val fireDamage: Float = 0f) {
    JEEP(25f, 1.8f, 6, 1, 0.8f),
    TANK(65f, 1.0f, 16, 2, 1.0f, 200f, 2.2f, 5f),
    HEAVY(160f, 0.75f, 40, 3, 1.4f, 240f, 2.6f, 9f),
    BOSS(650f, 0.45f, 200, 10, 1.8f, 280f, 2.0f, 16f);
    fun shoots() = fireDamage > 0f
}
