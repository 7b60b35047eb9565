package com.selranex.fireline

// ===== Towers =====
fun towerStats(kind: TowerKind, tier: Int): TowerStats {
    val t = tier.toFloat()
    return when (kind) {
        TowerKind.CANNON -> TowerStats(18f + 9f*t, 220f + 14f*t, (1.35f - 0.06f*t).coerceAtLeast(0.55f), 55f + 4f*t, 90f + 30f*t, 620f)
        // Machine gun: very fast rate, short range
        TowerKind.MG -> TowerStats(4.5f + 2.2f*t, 185f + 11f*t, (0.24f - 0.011f*t).coerceAtLeast(0.09f), 0f, 70f + 24f*t, 1400f)
        // Mortar: long range, slow, big splash
        TowerKind.MORTAR -> TowerStats(30f + 14f*t, 300f + 18f*t, (2.6f - 0.1f*t).coerceAtLeast(1.2f), 95f + 7f*t, 110f + 34f*t, 430f)
    }
}

/** Upgrade price from current tier → next */
fun upgradeCost(kind: TowerKind, fromTier: Int): Int {
    val base = 30 + kind.ordinal*30
    return base + 18*fromTier + 7*fromTier*fromTier
}

// ===== Wave composition =====
fun waveSpawns(wave: Int): List<Spawn> {
    val out = mutableListOf<Spawn>()
    var t = 0f
    fun add(kind: EnemyKind, count: Int, gap: Float, delay: Float = 0f) {
        t += delay
        repeat(count) { out += Spawn(kind, t); t += gap }
    }
    when {
        wave < 3  -> { add(EnemyKind.JEEP, 4 + wave*2, 1.5f) }
        wave < 6  -> { add(EnemyKind.JEEP, 6, 1.0f); add(EnemyKind.TANK, wave-2, 2.0f, delay=1f) }
        wave < 10 -> { add(EnemyKind.JEEP, 5, 0.8f); add(EnemyKind.TANK, 3+wave/2, 1.5f, delay=1f); add(EnemyKind.HEAVY, wave-6, 3.0f, delay=2f) }
        wave == 10 -> { add(EnemyKind.BOSS, 1, 0f); add(EnemyKind.TANK, wave/3, 2.2f, delay=3f) }
        wave == 15 -> { add(EnemyKind.BOSS, 1, 0f); add(EnemyKind.TANK, wave/3, 2.2f, delay=3f) }
        wave == 20 -> { add(EnemyKind.TANK, 6, 1.6f); add(EnemyKind.BOSS, 2, 6f, delay=2f); add(EnemyKind.HEAVY, 4, 2.4f, delay=4f) }
        else ->    { add(EnemyKind.JEEP, 6, 0.7f); add(EnemyKind.TANK, 4+wave/3, 1.2f, delay=0.5f); add(EnemyKind.HEAVY, 2+(wave-10)/2, 2.4f, delay=2f) }
    }
    return out
}

fun hpScale(wave: Int) = 1f + (wave-1)*0.22f   // enemy HP grows per wave

fun waveClearBonus(wave: Int) = 40 + wave*5

// ===== Base damage =====
/** 1 = intact, 11 = destroyed, scaled by the share of hp lost. */
fun damageLevel(hp: Float, maxHp: Float): Int {
    if (hp <= 0f) return 11
    val ratio = (hp / maxHp).coerceIn(0f, 1f)
    return (((1f - ratio)*10f).toInt() + 1).coerceIn(1, 11)
}

/** Choose target index given mode and candidate stats (distance traveled, hp). */
fun pickTarget(dist: FloatArray, hp: FloatArray, alive: BooleanArray, range2: FloatArray, mode: TargetMode): Int {
    var best = -1; var bestScore = -1f
    when (mode) {
        TargetMode.FIRST -> { for (i in dist.indices) if (alive[i] && range2[i] >= 0f) { if (dist[i] > bestScore) { bestScore = dist[i]; best = i } } }
        TargetMode.STRONGEST -> { for (i in hp.indices) if (alive[i] && range2[i] >= 0f) { if (hp[i] > bestScore) { bestScore = hp[i]; best = i } } }
        TargetMode.WEAKEST -> { var bw = Float.MAX_VALUE; for (i in hp.indices) if (alive[i] && range2[i] >= 0f) { if (hp[i] < bw) { bw = hp[i]; best = i } } }
    }
    return best
}

object Balance {
    /** Coins per missing hit point, rising with the tier; a full repair stays cheaper than a new tower. */
    fun repairCostPerHp(tier: Int) = 0.4f + 0.06f*tier
}
