/*
 * Runs one play session of a lane-defense game on a 20 by 8 grid drawn into a fixed 1920 by 1080
 * canvas. update either counts down the build phase or runs the active wave, spawning enemies from
 * a queue and moving them along a path, then lets towers, projectiles and tracers act. render
 * draws the cached background, the world, the HUD and overlays from the same shared fields.
 * onTouch turns a short press into a tap, and handleTap routes it through hard-coded screen
 * rectangles that mirror the ones the draw methods use. Coins, lives, towers and enemies are plain
 * mutable fields, and nothing here synchronizes access to them.
 */
package com.selranex.fireline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.MotionEvent
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Main gameplay scene: grid, path, turrets, enemies, HQ, projectiles,
 * build/upgrade/sell/repair UI, waves, HUD.
 */
class GameScene(gv: GameView) : Scene(gv) {

    /**
     * Grid geometry is shared by logic and drawing. 20 columns of 96 px fill the 1920 px width
     * exactly, and 8 rows start at y 140, so the playfield spans y 140 to 908, just above the
     * build bar at 920.
     */
    companion object {
        const val COLS = 20
        const val ROWS = 8
        const val CELL = 96f
        const val OX = 0f
        const val OY = 140f
        /**
         * Maps a fractional grid coordinate to pixels, and adding 0.5 gives a cell centre. For
         * example, cx(19.5) = 1872 and cy(3.0) = 428.
         */
        fun cx(col: Float) = OX + col * CELL
        fun cy(row: Float) = OY + row * CELL
    }

    // ---------- Entities ----------
    class Tower(
        val col: Int, val row: Int, val kind: TowerKind, var tier: Int
    ) {
        /**
         * The tower's position is the centre of its cell, recomputed from col and row on every
         * read.
         */
        val x get() = cx(col + 0.5f)
        val y get() = cy(row + 0.5f)
        /**
         * A tower starts at full health for the tier it is built at, and upgrade rescales this
         * value.
         */
        var hp = towerStats(kind, tier).maxHp
        var cd = 0f
        var flash = 0f
        /**
         * Seconds left in the placement pop, counting down from 0.25; drawTowers scales the sprite
         * by up to 1.5 while it runs.
         */
        var placeAnim = 0.25f
        /**
         * Stats are looked up again on every access, so a tier change takes effect at once for
         * range, damage and max hp.
         */
        val stats get() = towerStats(kind, tier)
        val alive get() = hp > 0f
        val dmgLevel get() = damageLevel(hp, stats.maxHp)
    }

    /**
     * hp starts at the spawn value, and maxHp keeps that value for the health bar's fraction.
     */
    class Enemy(val kind: EnemyKind, hp: Float) {
        var dist = 0f            // progress along path 0..1
        var hp = hp
        val maxHp = hp
        var x = 0f; var y = 0f; var angle = 0f
        var flash = 0f
        val alive get() = hp > 0f
        /**
         * True once progress reaches 1, meaning the enemy has reached the end of the path;
         * updateEnemies then charges lives and removes it.
         */
        val escaped get() = dist >= 1f
        // shooter
        var fireCd = 1.5f
    }

    /**
     * A straight-line shot flying toward the fixed point tx,ty. The code sets either enemy (tower
     * shots) or targetTower (enemy shots), and kind picks the sprite in drawProjs.
     */
    class Proj(
        var x: Float, var y: Float, val tx: Float, val ty: Float,
        val speed: Float, val damage: Float, val splash: Float,
        val enemy: Enemy?, val targetTower: Tower?, val kind: Int // 0 cannon 1 mortar 2 enemy
    )

    /**
     * An instant machine-gun line kept for life seconds; drawProjs fades its width and alpha as
     * life runs down.
     */
    class Tracer(val x1: Float, val y1: Float, val x2: Float, val y2: Float, var life: Float)

    /**
     * The rectangle and id recorded for each button drawn in the current frame.
     */
    data class Btn(val r: RectF, val id: String, val label: String, val color: Long = 0xFF7B4FC9)

    /**
     * BUILD counts down to the next wave, WAVE spawns and moves enemies, and OVER stops wave logic
     * and sends taps to the result panel.
     */
    enum class State { BUILD, WAVE, OVER }

    // ---------- State ----------
    val path = Path(listOf(-1f to 4f, 4f to 4f, 4f to 1f, 9f to 1f, 9f to 6f, 14f to 6f, 14f to 2.5f, 18.4f to 2.5f))
    /**
     * Holds the key values (see key) of cells the path passes through; canBuild refuses these
     * cells.
     */
    val pathCells = HashSet<Long>()
    /**
     * The HQ sits just past the last path point (18.4, 2.5) at the right edge and is used only for
     * drawing.
     */
    val hqCol = 19f
    val hqRow = 2.5f

    val towers = ArrayList<Tower>()
    val enemies = ArrayList<Enemy>()
    val projs = ArrayList<Proj>()
    val tracers = ArrayList<Tracer>()

    /**
     * Coins are spent on build, upgrade, repair and clearing ruins, and are earned from kills,
     * wave bonuses and sales.
     */
    var coins = 220
    var lives = 20
    var wave = 0
    var score = 0
    var kills = 0
    /**
     * The game-speed multiplier cycles 1, 2, 3 from the HUD button and scales dt for gameplay
     * only.
     */
    var speed = 1
    var paused = false

    var state = State.BUILD
    /**
     * Seconds before startWave fires on its own: 6 before the first wave and 8 after each cleared
     * wave.
     */
    var buildTimer = 6f
    /**
     * waveTime holds seconds since the wave started and is compared against each Spawn's at;
     * spawnIdx is the next entry in queue not yet spawned.
     */
    var waveTime = 0f
    var spawnIdx = 0
    var queue: List<Spawn> = emptyList()
    var time = 0f
    /**
     * Strength of the full-screen red overlay after an escape; it is set to 1 and decays over half
     * a second of real time.
     */
    var redFlash = 0f

    /**
     * A non-null build selection makes grid taps try to build. handleTap clears it and selTower
     * against each other, so only one mode is active.
     */
    var buildSel: TowerKind? = null
    var selTower: Tower? = null

    val fx = Fx()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Indexes towers by cell key. Each add or remove on towers is paired with the same change
     * here, so taps and canBuild can find a tower from a cell.
     */
    val towerAt = HashMap<Long, Tower>()
    /**
     * Six background clouds with random start x, height and size; even indices are drawn behind
     * the world and odd ones in front.
     */
    var cloudX = FloatArray(6) { Random.nextFloat() * 2200f - 100f }
    var cloudY = FloatArray(6) { 30f + Random.nextFloat() * 420f }
    var cloudS = FloatArray(6) { 60f + Random.nextFloat() * 110f }

    // touch
    var downX = 0f; var downY = 0f
    /**
     * Filled again on every frame by button and drawBuildBar.
     */
    val uiBtns = ArrayList<Btn>()

    /**
     * The banner shows bannerText while bannerT, in seconds, stays above zero.
     */
    var bannerText = ""; var bannerT = 0f

    /**
     * Samples the path every quarter unit and truncates each point to a cell, so the run at row
     * 2.5 marks row 2. Every segment is axis-aligned, so steps of 0.25 cannot skip a cell. The
     * start point at column -1 lies off the grid and is harmless.
     */
    init {
        var d = 0f
        while (d < path.total) {
            val c = path.at(d); pathCells.add(key(c.first.toInt(), c.second.toInt()))
            d += 0.25f
        }
        banner("!הכן את ההגנות", 2.5f)
        gv.app.sound.music("battle.mp3")
    }

    /**
     * Replaces any banner that is showing; drawBanner fades it out over its last 2 seconds.
     */
    fun banner(s: String, t: Float = 2f) { bannerText = s; bannerT = t }

    // ---------- Update ----------
    override fun update(rawDt: Float) {
        // Returning while paused freezes everything, including effects, clouds and the banner.
        if (paused) return
        // Gameplay uses the scaled dt, but fx, redFlash and the banner use rawDt, so effects keep
        // real-time pace at x2 or x3.
        val dt = rawDt * speed
        time += dt
        fx.update(rawDt)
        if (redFlash > 0f) redFlash -= rawDt * 2f
        if (bannerT > 0f) bannerT -= rawDt

        when (state) {
            State.BUILD -> {
                buildTimer -= dt
                if (buildTimer <= 0f) startWave()
            }
            State.WAVE -> {
                waveTime += dt
                // spawn
                while (spawnIdx < queue.size && queue[spawnIdx].at <= waveTime) {
                    // The while loop releases every spawn whose time has passed, so one long frame
                    // can add several enemies at once. Each enemy gets its kind's base hp scaled
                    // for the current wave.
                    val sp = queue[spawnIdx++]
                    enemies.add(Enemy(sp.kind, sp.kind.baseHp * hpScale(wave)))
                }
                updateEnemies(dt)
                // The wave ends only after the queue is used up and the last enemy is removed,
                // which happens in the update after it dies or escapes.
                if (spawnIdx >= queue.size && enemies.isEmpty()) endWave()
            }
            else -> {}
        }
        // Towers, projectiles and tracers update in every state, so shots already in flight still
        // land after a wave ends.
        updateTowers(dt)
        updateProjs(dt)
        val tit = tracers.iterator()
        while (tit.hasNext()) { val tr = tit.next(); tr.life -= dt; if (tr.life <= 0f) tit.remove() }
        for (t in towers) {
            if (t.placeAnim > 0f) t.placeAnim -= dt
            if (t.flash > 0f) t.flash -= dt
        }
        for (e in enemies) if (e.flash > 0f) e.flash -= dt
    }

    // ---------- Waves ----------
    fun startWave() {
        // This guard lets both the timer and the HUD button call it freely: nothing happens
        // outside BUILD, and no wave starts after wave 20.
        if (state != State.BUILD || wave >= 20) return
        wave++
        queue = waveSpawns(wave)
        // Resetting spawnIdx and waveTime before switching state makes the first spawn check in
        // update start from the head of the new queue.
        spawnIdx = 0; waveTime = 0f
        state = State.WAVE
        banner("גל $wave", 2f)
        gv.app.sound.play("horn", 0.8f)
    }

    fun endWave() {
        // Clearing wave 20 ends the game as a win, with no clear bonus or score added.
        if (wave >= 20) { gameOver(true); return }
        val bonus = waveClearBonus(wave)
        coins += bonus
        fx.note(960f, 300f, "גל $wave הושלם!  +$bonus", 0xFF90FF90.toInt())
        gv.app.sound.play("waveclear", 0.7f)
        state = State.BUILD
        buildTimer = 8f
        score += 100
    }

    /**
     * Stores a new best score and wave on gv.app before playing the result sound. The OVER state
     * stops wave logic and routes taps to handleOverTap.
     */
    fun gameOver(win: Boolean) {
        state = State.OVER
        victory = win
        if (score > gv.app.highScore) gv.app.highScore = score
        if (wave > gv.app.bestWave) gv.app.bestWave = wave
        gv.app.sound.play(if (win) "victory" else "defeat")
    }
    var victory = false

    // ---------- Enemies ----------
    fun updateEnemies(dt: Float) {
        // Dead enemies are collected here rather than in hitEnemy, so the reward, score and
        // explosion arrive one update after the killing hit.
        val it = enemies.iterator()
        while (it.hasNext()) {
            val e = it.next()
            if (!e.alive) {
                fx.explosion(e.x, e.y, e.kind.size > 1.3f)
                fx.coinPop(e.x, e.y, e.kind.reward)
                fx.dmgNum(e.x, e.y, 0f)
                coins += e.kind.reward; kills++; score += 10
                gv.app.sound.play(if (e.kind.size > 1.3f) "explosion_big" else "explosion", 0.8f)
                it.remove(); continue
            }
            // Progress is path distance travelled divided by path length. For example, speed 2
            // over dt 0.016 on a path of total 32 adds 0.001.
            e.dist += e.kind.speed * dt / path.total
            val p = path.at(e.dist * path.total)
            // Path points are cell coordinates, so 0.5 is added to run through cell centres; the
            // third value is the heading used to rotate the sprite.
            e.x = cx(p.first + 0.5f); e.y = cy(p.second + 0.5f); e.angle = p.third
            if (e.escaped) {
                lives -= e.kind.livesCost; redFlash = 1f; fx.shake = 16f
                gv.app.sound.play("basehit"); gv.app.sound.buzz(120)
                fx.note(960f, 400f, "אויב חדר! -${e.kind.livesCost}", 0xFFFF5050.toInt())
                it.remove()
                // Returning here stops the loop, so the enemies after this one are not moved this
                // frame. lives is clamped to 0 for the HUD.
                if (lives <= 0) { lives = 0; gameOver(false); return }
                continue
            }
            // shooters fire at nearest tower in range
            if (e.kind.shoots()) {
                e.fireCd -= dt
                if (e.fireCd <= 0f) {
                    // When no tower is in range, the enemy retries after 0.4 s instead of waiting
                    // its full fire interval.
                    val t = nearestTower(e.x, e.y, e.kind.fireRange)
                    if (t != null) {
                        e.fireCd = e.kind.fireInterval
                        // The enemy shot aims 40 px above the tower centre, flies at 480 px/s with
                        // no splash, and carries the tower so damage applies to it on arrival.
                        projs.add(Proj(e.x, e.y - 20f, t.x, t.y - 40f, 480f, e.kind.fireDamage, 0f, null, t, 2))
                        fx.muzzle(e.x, e.y - 20f, atan2(t.y - e.y, t.x - e.x), false)
                        gv.app.sound.play("eshoot", 0.5f)
                    } else e.fireCd = 0.4f
                }
            }
        }
    }

    /**
     * Compares squared distances to avoid a square root. bd starts at range squared, so a tower
     * must lie strictly inside range, and on a tie the earlier tower in the list wins. Ruined
     * towers are skipped.
     */
    fun nearestTower(x: Float, y: Float, range: Float): Tower? {
        var best: Tower? = null; var bd = range * range
        for (t in towers) if (t.alive) {
            val d = (t.x - x) * (t.x - x) + (t.y - y) * (t.y - y)
            if (d < bd) { bd = d; best = t }
        }
        return best
    }

    // ---------- Towers & projectiles ----------
    fun updateTowers(dt: Float) {
        for (t in towers) {
            if (!t.alive) continue
            // cd keeps falling below zero while nothing is in range, so the tower fires the moment
            // a target appears.
            t.cd -= dt
            if (t.cd > 0f) continue
            val s = t.stats
            // find target: enemy in range with max distance progress (frontmost)
            var target: Enemy? = null; var bestProg = -1f
            // The range check is inclusive, and the highest dist wins, meaning the enemy furthest
            // along the path toward the HQ.
            for (e in enemies) if (e.alive) {
                val d = (e.x - t.x) * (e.x - t.x) + (e.y - t.y) * (e.y - t.y)
                if (d <= s.range * s.range && e.dist > bestProg) { bestProg = e.dist; target = e }
            }
            if (target == null) continue
            t.cd = s.fireInterval
            // Shots leave from 55 px above the tower centre, roughly the top of the sprite.
            val tx = t.x; val ty = t.y - 55f
            when (t.kind) {
                TowerKind.MG -> {
                    // The MG is hitscan: damage lands at once, and the tracer is only visual.
                    hitEnemy(target, s.damage, t)
                    tracers.add(Tracer(tx, ty, target.x, target.y - 14, 0.09f))
                    fx.muzzle(tx, ty, atan2(target.y - t.y, target.x - t.x), false)
                    gv.app.sound.play("mg", 0.35f)
                }
                TowerKind.CANNON -> {
                    // Cannon and mortar shots aim at the enemy's position at fire time, and that
                    // point does not follow the enemy. A shot without splash still damages its
                    // enemy directly on arrival.
                    projs.add(Proj(tx, ty, target.x, target.y, s.projSpeed, s.damage, s.splash, target, null, 0))
                    fx.muzzle(tx, ty, atan2(target.y - t.y, target.x - t.x), true)
                    gv.app.sound.play("cannon", 0.6f)
                }
                TowerKind.MORTAR -> {
                    projs.add(Proj(tx, ty, target.x, target.y, s.projSpeed * 0.62f, s.damage, s.splash, target, null, 1))
                    // The mortar shell flies at 0.62 times projSpeed, and its muzzle flash points
                    // straight up.
                    fx.muzzle(tx, ty, -PI.toFloat() / 2f, true)
                    gv.app.sound.play("mortar", 0.55f)
                }
            }
        }
    }

    /**
     * Returns early for enemies that are already dead, so late or overlapping shots add no damage
     * numbers. hp is clamped to 0 and left for updateEnemies to remove.
     */
    fun hitEnemy(e: Enemy, dmg: Float, src: Tower?) {
        if (!e.alive) return
        e.hp -= dmg; e.flash = 0.12f
        fx.dmgNum(e.x, e.y - 30f, dmg)
        if (e.hp <= 0f) e.hp = 0f
        else gv.app.sound.play("hit", 0.25f)
    }

    fun updateProjs(dt: Float) {
        val it = projs.iterator()
        while (it.hasNext()) {
            val p = it.next()
            val dx = p.tx - p.x; val dy = p.ty - p.y
            val d = sqrt(dx * dx + dy * dy)
            val step = p.speed * dt
            // Impact occurs when this frame's step would reach the target or the shot is within 8
            // px, so a fast shot cannot overshoot and jitter around the point.
            if (d <= step || d < 8f) {
                // impact
                val toT = p.targetTower
                if (toT != null) {
                    // A tower already ruined takes no more damage; it stays in towers as a ruin
                    // until it is cleared from its popup.
                    if (toT.alive) {
                        toT.hp -= p.damage; toT.flash = 0.15f
                        fx.sparks(toT.x, toT.y - 30f)
                        if (toT.hp <= 0f) { toT.hp = 0f
                            fx.explosion(toT.x, toT.y - 30f, true)
                            gv.app.sound.play("explosion_big", 0.9f)
                            fx.note(toT.x, toT.y - 90, "!מגדל הושמד", 0xFFFF6040.toInt())
                        }
                    }
                } else if (p.enemy != null) {
                    // Splash damages every live enemy within splash px of the impact point,
                    // whether or not it was the aimed enemy. The explosion is drawn large when the
                    // radius is over 80.
                    if (p.splash > 0f) {
                        fx.explosion(p.tx, p.ty, p.splash > 80f)
                        gv.app.sound.play("explosion", 0.7f)
                        for (e in enemies) if (e.alive) {
                            val dd = (e.x - p.tx) * (e.x - p.tx) + (e.y - p.ty) * (e.y - p.ty)
                            if (dd <= p.splash * p.splash) hitEnemy(e, p.damage, null)
                        }
                    } else hitEnemy(p.enemy, p.damage, null)
                }
                it.remove()
            } else {
                // The shot moves step px along the unit vector toward its target point.
                p.x += dx / d * step; p.y += dy / d * step
            }
        }
    }

    // ---------- Build / upgrade / repair / sell ----------
    fun canBuild(c: Int, r: Int): Boolean {
        // Rejects, in order: cells off the grid, path cells and occupied cells.
        if (c !in 0 until COLS || r !in 0 until ROWS) return false
        if (pathCells.contains(key(c, r))) return false
        if (towerAt.containsKey(key(c, r))) return false
        // Keep the cells in front of the HQ clear
        if (c >= COLS - 2 && r in 1..4) return false
        return true
    }

    fun tryBuild(c: Int, r: Int, kind: TowerKind) {
        // An invalid cell plays only an error sound; lack of coins also shows a floating note.
        if (!canBuild(c, r)) { gv.app.sound.play("error", 0.6f); return }
        if (coins < kind.baseCost) {
            gv.app.sound.play("error", 0.6f)
            fx.note(cx(c + 0.5f), cy(r + 0.2f), "!אין מספיק מטבעות", 0xFFFF6050.toInt()); return
        }
        coins -= kind.baseCost
        // New towers always start at tier 1, and the placement animation starts from the
        // constructor's default.
        val t = Tower(c, r, kind, 1)
        towers.add(t); towerAt[key(c, r)] = t
        gv.app.sound.play("place", 0.8f)
        fx.sparks(t.x, t.y - 30f)
    }

    fun upgrade(t: Tower) {
        // Tiers stop at 11, matching the popup, which disables the upgrade button at that tier.
        if (t.tier >= 11) { gv.app.sound.play("error", 0.5f); return }
        val cost = upgradeCost(t.kind, t.tier)
        if (coins < cost) { gv.app.sound.play("error", 0.6f)
            fx.note(t.x, t.y - 90, "!אין מספיק מטבעות", 0xFFFF6050.toInt()); return }
        coins -= cost
        // The health fraction carries over. For example, 150/300 hp at upgrade becomes 200/400 if
        // the new tier's max is 400.
        val hpFrac = t.hp / t.stats.maxHp
        t.tier += 1
        t.hp = t.stats.maxHp * hpFrac
        gv.app.sound.play("upgrade", 0.9f)
        fx.sparks(t.x, t.y - 60f)
        fx.note(t.x, t.y - 100, "!שודרג לרמה ${t.tier}", 0xFF80D0FF.toInt())
    }

    fun repairCost(t: Tower): Int {
        val missing = t.stats.maxHp - t.hp
        // Rounds up, so any missing health costs at least 1 coin when the per-hp rate is positive.
        return ceil(missing * Balance.repairCostPerHp(t.tier)).toInt()
    }

    fun repair(t: Tower): Int {
        val cost = repairCost(t)
        // Missing health of 0.5 hp or less counts as full, returning 0 with no charge. The method
        // returns -1 when the player cannot afford the repair, and otherwise returns the cost
        // paid.
        if (t.stats.maxHp - t.hp <= 0.5f) return 0
        if (coins < cost) { gv.app.sound.play("error", 0.6f)
            fx.note(t.x, t.y - 90, "!אין מספיק מטבעות", 0xFFFF6050.toInt()); return -1 }
        coins -= cost
        t.hp = t.stats.maxHp
        gv.app.sound.play("repair", 0.8f)
        fx.note(t.x, t.y - 90, "!תוקן", 0xFF90FF90.toInt())
        return cost
    }

    fun sell(t: Tower) {
        // The refund is the base cost plus each upgrade paid from tier 1 up to the current tier.
        // For example, base 100 plus upgrades of 60 and 90 at tier 3 gives 250, paying out 175.
        var refund = t.kind.baseCost
        for (i in 1 until t.tier) refund += upgradeCost(t.kind, i)
        val g = (refund * 0.7f).toInt()
        coins += g
        // Removing from both collections keeps towerAt consistent with towers.
        towers.remove(t); towerAt.remove(key(t.col, t.row))
        gv.app.sound.play("sell", 0.8f)
        fx.coinPop(t.x, t.y - 60f, g)
        // Closes the popup if it belonged to the tower that was sold.
        if (selTower === t) selTower = null
    }

    // ==================================================================
    //  RENDERING
    // ==================================================================
    var bg: Bitmap? = null
    /**
     * Draws the static terrain once into a 1920 by 1080 bitmap kept in bg. The fixed seed 42 gives
     * the same ground every game, including after a restart.
     */
    fun buildBackground(ctx: Context) {
        if (bg != null) return
        val b = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // The gradient starts at OY, so the area under the HUD gets the top colour because of
        // CLAMP.
        p.shader = LinearGradient(0f, OY, 0f, 1080f, 0xFFC9B088.toInt(), 0xFFAF9266.toInt(), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, 1920f, 1080f, p)
        p.shader = null
        // dirt noise
        val seed = java.util.Random(42)
        for (i in 0 until 2600) {
            val x = seed.nextFloat() * 1920f
            val y = OY + seed.nextFloat() * 940f
            p.color = if (seed.nextBoolean()) 0x18FFFFFF else 0x14000000
            c.drawCircle(x, y, 1f + seed.nextFloat() * 3f, p)
        }
        // ground tufts
        for (i in 0 until 90) {
            val x = seed.nextFloat() * 1920f
            val y = 170f + seed.nextFloat() * 880f
            p.color = 0x306A8030
            val rx = 14f + seed.nextFloat() * 30f
            val ry = rx * .5f
            c.drawOval(x - rx, y - ry, x + rx, y + ry, p)
        }
        // little rocks
        for (i in 0 until 26) {
            val x = seed.nextFloat() * 1920f
            val y = 180f + seed.nextFloat() * 860f
            p.color = 0xFF8D8378.toInt()
            val rx = 8f + seed.nextFloat() * 16f
            val ry = rx * .7f
            c.drawOval(x - rx, y - ry, x + rx, y + ry, p)
            p.color = 0xFFAAA094.toInt()
            c.drawOval(x - rx * .5f, y - ry, x + rx * .3f, y, p)
        }
        // path: sandy dirt track
        val pp = Paint(Paint.ANTI_ALIAS_FLAG); pp.style = Paint.Style.STROKE
        pp.strokeCap = Paint.Cap.ROUND; pp.strokeJoin = Paint.Join.ROUND
        // Traces the path as a polyline sampled every 0.1 units through cell centres, the same
        // points enemies follow.
        val route = android.graphics.Path()
        val first = path.at(0f)
        route.moveTo(cx(first.first + 0.5f), cy(first.second + 0.5f))
        var t0 = 0f
        while (t0 < path.total) {
            t0 += 0.1f
            val pt = path.at(t0); route.lineTo(cx(pt.first + 0.5f), cy(pt.second + 0.5f))
        }
        // A wide dark stroke under a narrower light one leaves a darker border along the track.
        pp.color = 0xFF7A6248.toInt(); pp.strokeWidth = CELL * .92f
        c.drawPath(route, pp)
        pp.color = 0xFF9C7F5C.toInt(); pp.strokeWidth = CELL * .78f
        c.drawPath(route, pp)
        pp.color = 0x30000000; pp.strokeWidth = 7f
        // Two shoulder lines offset by 0.22 of a cell on either side; (-sin, cos) of the heading
        // is the perpendicular to the direction of travel.
        for (off in listOf(-CELL * .22f, CELL * .22f)) {
            val edge = android.graphics.Path()
            val s = path.at(0f)
            edge.moveTo(cx(s.first + 0.5f) - sin(s.third) * off, cy(s.second + 0.5f) + cos(s.third) * off)
            t0 = 0f
            while (t0 < path.total) {
                t0 += .15f; val pt = path.at(t0)
                edge.lineTo(cx(pt.first + 0.5f) - sin(pt.third) * off, cy(pt.second + 0.5f) + cos(pt.third) * off)
            }
            c.drawPath(edge, pp)
        }
        bg = b
    }

    override fun render(c: Canvas) {
        // Button rects are rebuilt during drawing, so they always reflect the current frame's
        // layout.
        uiBtns.clear()
        buildBackground(gv.context)
        // shake offset
        c.save()
        // Shake offsets only the world layer; the HUD and overlays are drawn after restore and
        // stay still.
        c.translate(fx.shakeX, fx.shakeY)
        // background world
        bg?.let { c.drawBitmap(it, 0f, 0f, null) }
        // drifting clouds
        drawClouds(c, behind = true)
        drawTowers(c)
        drawEnemies(c)
        drawHq(c)
        drawProjs(c)
        fx.render(c, paint)
        drawClouds(c, behind = false)
        c.restore()
        // hud + build bar (no shake)
        drawHud(c)
        drawBuildBar(c)
        // popup
        selTower?.let { drawTowerPopup(c, it) }
        // banner
        if (bannerT > 0f) drawBanner(c)
        // red flash
        if (redFlash > 0f) {
            // The overlay alpha scales with redFlash, up to 70 of 255.
            paint.color = 0xFFFF2020.toInt(); paint.alpha = (redFlash * 70).toInt()
            c.drawRect(0f, 0f, 1920f, 1080f, paint); paint.alpha = 255
        }
        if (state == State.OVER) drawGameOver(c)
        if (paused) drawPause(c)
    }

    /**
     * Each cloud drifts at 8 + 3i px per second of game time and wraps every 2300 px, so clouds
     * stop while paused and speed up at x2 or x3.
     */
    fun drawClouds(c: Canvas, behind: Boolean) {
        paint.style = Paint.Style.FILL
        for (i in cloudX.indices) {
            val zIsBack = (i % 2 == 0)
            if (zIsBack != behind) continue
            val x = (cloudX[i] + time * (8f + i * 3f)) % 2300f - 200f
            paint.color = if (behind) 0x2EFFFFFF else 0x16FFFFFF
            c.drawOval(x - cloudS[i], cloudY[i] - cloudS[i] * .35f, x + cloudS[i], cloudY[i] + cloudS[i] * .35f, paint)
            c.drawOval(x - cloudS[i] * .6f, cloudY[i] - cloudS[i] * .55f, x + cloudS[i] * .6f, cloudY[i] + cloudS[i] * .3f, paint)
        }
        // Resets alpha, because the colours above carry their own alpha through the shared paint.
        paint.alpha = 255
    }

    /**
     * The HQ sprite's damage level comes from lives out of 20, so the base looks more damaged as
     * lives are lost.
     */
    fun drawHq(c: Canvas) {
        val bx = cx(hqCol + 0.5f); val by = cy(hqRow + 0.5f)
        val dm = damageLevel(lives.toFloat(), 20f)
        val asset = Assets.tower(gv.context, 11, dm)
        // The sprite is 2.6 cells tall with its width taken from the bitmap's aspect ratio.
        val w = if (asset != null) CELL * 2.6f * asset.width / asset.height else CELL * 1.25f
        // keep the HQ fully inside the world
        val x = minOf(bx, 1920f - w / 2f - 12f)
        if (asset != null) {
            // The backing panel extends 0.62 w on each side, clamped to 8 to 1912 px.
            val bgX = maxOf(8f, x - w * .62f); val bgX2 = minOf(1912f, x + w * .62f)
            paint.color = 0xEE2A2E3C.toInt()
            c.drawRoundRect(RectF(bgX, by - 1.872f * CELL, bgX2, by + 1.352f * CELL), 26f, 26f, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 5f; paint.color = 0xFF5890E8.toInt()
            c.drawRoundRect(RectF(bgX, by - 1.872f * CELL, bgX2, by + 1.352f * CELL), 26f, 26f, paint)
            paint.style = Paint.Style.FILL; paint.color = 0x33000000
            c.drawOval(x - w * .45f, by + 0.832f * CELL, x + w * .45f, by + 1.3f * CELL, paint)
            paint.setShadowLayer(11f, 0f, 5f, 0xA0200A04.toInt()); paint.alpha = 255
            c.drawBitmap(asset, null,
                RectF(x - w / 2, by - 1.612f * CELL, x + w / 2, by + .988f * CELL), paint)
            paint.setShadowLayer(0f, 0f, 0f, 0); paint.color = 0xFF3C4258.toInt()
            c.drawRoundRect(RectF(bgX + 6, by + .572f * CELL, bgX2 - 6, by + 1.3f * CELL), 12f, 12f, paint)
            paint.color = 0xFF4A5170.toInt()
            // Splits the panel into 7 slots and fills slots 0, 2, 4 and 6, giving four bars with
            // gaps between them.
            val barW = (bgX2 - bgX - 12f) / 7
            for (i in 0 until 4) c.drawRect(bgX + 6 + i * 2 * barW, by + .364f * CELL,
                bgX + 6 + (i * 2 + 1) * barW, by + .624f * CELL, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f; paint.color = 0xFF5890E8.toInt()
            c.drawRoundRect(RectF(bgX + 6, by + .364f * CELL, bgX2 - 6, by + 1.3f * CELL), 12f, 12f, paint)
            paint.style = Paint.Style.FILL
        } else {
            paint.color = 0xFF806040.toInt(); c.drawRect(x - 50, by - 90, x + 50, by + 40, paint)
        }
        // waving flag on top
        val wave = sin(time * 5f) * 8f
        paint.color = 0xFF404040.toInt()
        c.drawRect(x + 10f, by - 1.95f * CELL, x + 14f, by - .91f * CELL, paint)
        paint.color = 0xFF3060C0.toInt()
        val pth = android.graphics.Path()
        pth.moveTo(x + 14f, by - 1.95f * CELL)
        // The flag tip sways 8 px either way with sin(time * 5).
        pth.lineTo(x + 14f + 46f + wave, by - 1.95f * CELL + 12f)
        pth.lineTo(x + 14f, by - 1.95f * CELL + 26f); pth.close()
        c.drawPath(pth, paint)
        paint.textSize = 30f; paint.textAlign = Paint.Align.CENTER; paint.color = 0xFFFFFFFF.toInt()
        paint.typeface = gv.app.fontBold
        paint.setShadowLayer(4f, 0f, 2f, 0x80000000.toInt())
        c.drawText("מפקדה", x, by + 1.612f * CELL, paint)
        paint.setShadowLayer(0f, 0f, 0f, 0)
    }

    /**
     * Towers are drawn in list order, so a later tower overlaps an earlier one in a cell above it.
     */
    fun drawTowers(c: Canvas) {
        paint.alpha = 255
        for (t in towers) {
            val asset = Assets.tower(gv.context, t.tier, t.dmgLevel)
            // The placement pop shrinks from 1.5 to 1; for example, placeAnim 0.125 gives a scale
            // of 1.25.
            val scale = 1f + if (t.placeAnim > 0f) (t.placeAnim / 0.25f) * 0.5f else 0f
            val ts = CELL * 2.1f * scale
            if (asset != null) {
                val w = ts * asset.width / asset.height
                // shadow
                paint.color = 0xDD2E2418.toInt()
                c.drawOval(t.x - w * .52f, t.y + ts * .18f, t.x + w * .52f, t.y + ts * .46f, paint)
                // team ring
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 4f; paint.color = t.kind.color.toInt(); paint.alpha = 200
                c.drawOval(t.x - w * .52f, t.y + ts * .18f, t.x + w * .52f, t.y + ts * .46f, paint)
                paint.style = Paint.Style.FILL; paint.alpha = 255
                // tower sprite
                paint.setShadowLayer(9f, 0f, 4f, 0xA0200A04.toInt()); paint.alpha = 255
                // The sprite is ts tall, spanning 0.68 ts above to 0.32 ts below the centre, with
                // its width kept to the aspect ratio.
                c.drawBitmap(asset, null, RectF(t.x - w / 2, t.y - ts * .68f, t.x + w / 2, t.y + ts * .32f), paint)
                paint.setShadowLayer(0f, 0f, 0f, 0)
            } else {
                paint.color = 0xFF707070.toInt()
                c.drawRect(t.x - 30, t.y - 70, t.x + 30, t.y + 20, paint)
            }
            // team dot
            paint.color = t.kind.color.toInt()
            c.drawCircle(t.x + CELL * .32f, t.y - ts * 0.5f, 13f, paint)
            paint.color = 0xFFFFFFFF.toInt(); paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f
            c.drawCircle(t.x + CELL * .32f, t.y - ts * 0.5f, 13f, paint); paint.style = Paint.Style.FILL
            // flash dmg
            if (t.flash > 0f) {
                paint.color = 0x66FFFFFF; c.drawCircle(t.x, t.y - 30, 40f, paint)
            }
            // health bar (only if dmg)
            if (t.alive && t.hp < t.stats.maxHp) {
                // The bar appears only for damaged live towers; its colour is green above 50%,
                // orange above 25% and red otherwise.
                val frac = t.hp / t.stats.maxHp
                paint.color = 0xAA000000.toInt()
                c.drawRect(t.x - 34, t.y + ts * .36f, t.x + 34, t.y + ts * .36f + 9, paint)
                paint.color = if (frac > .5f) 0xFF60D060.toInt() else if (frac > .25f) 0xFFFFB040.toInt() else 0xFFFF4040.toInt()
                c.drawRect(t.x - 33, t.y + ts * .36f + 1, t.x - 33 + 66 * frac, t.y + ts * .36f + 8, paint)
            }
            // Ruined towers keep their sprite and get a red label until they are cleared.
            if (!t.alive) {
                paint.textSize = 26f; paint.textAlign = Paint.Align.CENTER; paint.color = 0xFFFF5040.toInt()
                paint.typeface = gv.app.fontBold
                c.drawText("הרוס", t.x, t.y - ts * .7f, paint)
            }
        }
    }

    fun drawEnemies(c: Canvas) {
        paint.alpha = 255
        for (e in enemies) {
            val asset = Assets.enemy(gv.context, e.kind)
            val es = CELL * 1.5f * e.kind.size
            val eh = es * 0.62f
            // rotate to the direction of travel
            c.save()
            // The canvas is rotated from the path heading in radians, so everything until restore
            // is drawn in the enemy's own frame.
            c.translate(e.x, e.y - 10); c.rotate(Math.toDegrees(e.angle.toDouble()).toFloat())
            // body shadow
            paint.color = 0x33000000
            c.drawOval(-es * .45f, eh * .1f, es * .45f, eh * .55f, paint)
            if (asset != null) {
                paint.alpha = 255
                paint.setShadowLayer(6f, 0f, 3f, 0xCC1A0E04.toInt())
                c.drawBitmap(asset, null, RectF(-es * .5f, -eh * .6f, es * .5f, eh * .4f), paint)
                paint.setShadowLayer(0f, 0f, 0f, 0)
            } else {
                paint.color = 0xFF8A7A4A.toInt(); c.drawRoundRect(RectF(-es / 2, -eh / 2, es / 2, eh / 2), 12f, 12f, paint)
                paint.color = 0xFF6A5A35.toInt(); c.drawCircle(0f, -eh * .15f, eh * .3f, paint)
                paint.strokeWidth = 7f; paint.style = Paint.Style.STROKE
                c.drawLine(0f, -eh * .15f, es * .55f, -eh * .15f, paint); paint.style = Paint.Style.FILL
            }
            // flash on hit
            if (e.flash > 0f) { paint.color = 0x88FFFFFF.toInt(); c.drawCircle(0f, -eh * .1f, es * .45f, paint) }
            c.restore()
            // hp bar
            if (e.hp < e.maxHp) {
                // The bar is drawn after restore so it stays level whatever the enemy's heading.
                val frac = (e.hp / e.maxHp).coerceIn(0f, 1f)
                paint.color = 0xAA000000.toInt(); c.drawRect(e.x - 30, e.y - eh - 22, e.x + 30, e.y - eh - 14, paint)
                paint.color = 0xFFFF5040.toInt(); c.drawRect(e.x - 29, e.y - eh - 21, e.x - 29 + 58 * frac, e.y - eh - 15, paint)
            }
        }
    }

    fun drawProjs(c: Canvas) {
        for (p in projs) {
            when (p.kind) {
                0 -> { // cannon ball
                    paint.color = 0x55FFC060; c.drawCircle(p.x, p.y, 14f, paint)
                    paint.color = 0xFF30281E.toInt(); c.drawCircle(p.x, p.y, 9f, paint)
                    paint.color = 0xFFFFD888.toInt(); c.drawCircle(p.x, p.y, 5f, paint)
                }
                1 -> { // mortar shell
                    paint.color = 0x55FFE0A0; c.drawCircle(p.x, p.y, 15f, paint)
                    paint.color = 0xFF202020.toInt(); c.drawCircle(p.x, p.y, 10f, paint)
                    paint.color = 0xFFFFE0A0.toInt(); paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f
                    c.drawCircle(p.x, p.y, 10f, paint); paint.style = Paint.Style.FILL
                    paint.color = 0x66FFFFFF; c.drawCircle(p.x - 2, p.y - 2, 3.5f, paint)
                }
                2 -> {
                    paint.color = 0x66FF9040; c.drawCircle(p.x, p.y, 13f, paint)
                    paint.color = 0xFFFF8040.toInt(); c.drawCircle(p.x, p.y, 8.5f, paint)
                    paint.color = 0xFFFFE8C8.toInt(); c.drawCircle(p.x, p.y, 4f, paint)
                }
            }
        }
        for (tr in tracers) {
            // Width and alpha follow the remaining life. A fresh tracer at 0.09 s is 7 px wide
            // with alpha 220, and one at half life is 5 px with alpha 110.
            paint.strokeWidth = tr.life * 4f / 0.09f + 3f; paint.style = Paint.Style.STROKE
            paint.color = 0xFFFFE080.toInt(); paint.alpha = (220 * (tr.life / 0.09f)).toInt()
            c.drawLine(tr.x1, tr.y1, tr.x2, tr.y2, paint); paint.alpha = 255; paint.style = Paint.Style.FILL
        }
    }

    // ---------- UI ----------
    fun button(c: Canvas, x: Float, y: Float, w: Float, h: Float, label: String, id: String,
               color: Long = 0xFF7B4FC9, textSize: Float = 34f, enabled: Boolean = true) {
        // Draws a shadowed rounded button, grey when disabled, and records its rect and id in
        // uiBtns.
        val r = RectF(x, y, x + w, y + h)
        paint.style = Paint.Style.FILL
        paint.color = 0x55000000; c.drawRoundRect(RectF(x + 3, y + 5, x + w + 3, y + h + 5), 16f, 16f, paint)
        paint.color = if (enabled) color.toInt() else 0xFF777777.toInt()
        c.drawRoundRect(r, 16f, 16f, paint)
        paint.color = 0x33FFFFFF; if (enabled) c.drawRoundRect(RectF(x + 3, y + 3, x + w - 3, y + h * .45f), 14f, 14f, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f; paint.color = 0xFF2A1A40.toInt()
        c.drawRoundRect(r, 16f, 16f, paint); paint.style = Paint.Style.FILL
        paint.textSize = textSize; paint.textAlign = Paint.Align.CENTER
        paint.typeface = gv.app.fontBold; paint.color = if (enabled) 0xFFFFFFFF.toInt() else 0xFFBBBBBB.toInt()
        paint.setShadowLayer(3f, 0f, 2f, 0x80000000.toInt())
        // Shifting the baseline by 0.36 of the text size roughly centres the glyphs vertically in
        // the rect.
        c.drawText(label, r.centerX(), r.centerY() + textSize * .36f, paint)
        paint.setShadowLayer(0f, 0f, 0f, 0)
        uiBtns.add(Btn(r, id, label, color))
    }

    fun drawHud(c: Canvas) {
        // top bar
        paint.style = Paint.Style.FILL; paint.color = 0xFF221833.toInt()
        c.drawRect(0f, 0f, 1920f, 120f, paint)
        paint.color = 0xFFFF50C8.toInt(); c.drawRect(0f, 116f, 1920f, 120f, paint)
        // right-aligned stats (RTL)
        paint.textAlign = Paint.Align.RIGHT; paint.typeface = gv.app.fontBold
        paint.textSize = 44f; paint.color = 0xFFFFD94A.toInt()
        c.drawText("מטבעות: $coins", 1900f, 76f, paint)
        paint.color = 0xFFFF6060.toInt()
        c.drawText("חיים: $lives", 1560f, 76f, paint)
        paint.color = 0xFF80D0FF.toInt()
        c.drawText("גל: ${if (wave == 0) "-" else wave.toString()}/20", 1290f, 76f, paint)
        paint.color = 0xFFFFFFFF.toInt()
        c.drawText("ניקוד: $score", 1040f, 76f, paint)
        paint.textSize = 30f; paint.color = 0xFF9F8FBF.toInt()
        // state text
        paint.textSize = 34f; paint.color = 0xFFD0C0F0.toInt()
        when (state) {
            State.BUILD -> c.drawText("הגל הבא בעוד ${maxOf(0, buildTimer.toInt())} שנ׳", 560f, 76f, paint)
            // The remaining count is the live enemies plus the queue entries not yet spawned.
            State.WAVE -> c.drawText("אויבים: ${enemies.size + (queue.size - spawnIdx)}", 560f, 76f, paint)
            else -> {}
        }
        // buttons
        button(c, 16f, 18f, 130f, 84f, if (speed == 1) "x1" else if (speed == 2) "x2" else "x3",
            "speed", 0xFF3A6EA5, textSize = 34f)
        // These HUD rects must match the x ranges in handleTap: 16–146, 162–292 and 308–508.
        button(c, 162f, 18f, 130f, 84f, if (paused) "▶" else "⏸", "pause", 0xFF3A6EA5)
        if (state == State.BUILD) button(c, 308f, 18f, 200f, 84f, "התחל גל!", "startwave", 0xFF3FA34D)
    }

    fun drawBuildBar(c: Canvas) {
        paint.style = Paint.Style.FILL; paint.color = 0xE6221833.toInt()
        c.drawRect(0f, 920f, 1920f, 1080f, paint)
        paint.color = 0xFFFF50C8.toInt(); c.drawRect(0f, 920f, 1920f, 924f, paint)
        // Cards run right to left from x 1630 in steps of 280, 250 px wide; handleTap repeats this
        // layout to find the tapped kind.
        var bx = 1630f
        for (kind in TowerKind.values()) {
            val sel = buildSel == kind
            val r = RectF(bx, 945f, bx + 250f, 1065f)
            paint.style = Paint.Style.FILL; paint.color = if (sel) 0xFF5A3A8A.toInt() else 0xFF352647.toInt()
            c.drawRoundRect(r, 18f, 18f, paint)
            if (sel) {
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 5f; paint.color = 0xFFFF50C8.toInt()
                c.drawRoundRect(r, 18f, 18f, paint); paint.style = Paint.Style.FILL
            }
            paint.color = kind.color.toInt()
            c.drawCircle(bx + 42f, 1005f, 26f, paint)
            paint.color = 0xFFFFFFFF.toInt(); paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f
            c.drawCircle(bx + 42f, 1005f, 26f, paint); paint.style = Paint.Style.FILL
            paint.textAlign = Paint.Align.RIGHT; paint.typeface = gv.app.fontBold
            paint.textSize = 34f; paint.color = 0xFFFFFFFF.toInt()
            c.drawText(kind.he, bx + 250f - 16f, 992f, paint)
            // The price turns red when the player cannot afford this tower.
            paint.textSize = 30f; paint.color = if (coins >= kind.baseCost) 0xFFFFD94A.toInt() else 0xFFFF7060.toInt()
            c.drawText("${kind.baseCost} מטבעות", bx + 250f - 16f, 1040f, paint)
            uiBtns.add(Btn(r, "build_${kind.name}", kind.he, kind.color))
            bx -= 280f
        }
        // hint lines, shrunk until they fit
        val hintLines = listOf("בחר מגדל וגע במשבצת פנויה לבנייה.",
            "האויב יורים חזרה — תקן מגדלים פגועים!", "מכירה מחזירה 70%. שדרוג מחזק מאוד.")
        paint.textAlign = Paint.Align.LEFT; paint.color = 0xFFF2ECFF.toInt(); paint.typeface = gv.app.fontReg
        var hintSize = 30f; paint.textSize = hintSize
        val maxW = 1000f
        // Shrinks the text by 2 px while any line is wider than 1000 px, stopping at 22; for
        // example, 30 becomes 28, then 26, and so on.
        while (hintSize > 22f && hintLines.any { paint.measureText(it) > maxW }) { hintSize -= 2f; paint.textSize = hintSize }
        paint.setShadowLayer(5f, 0f, 2f, 0xCC000000.toInt())
        hintLines.forEachIndexed { i, s -> c.drawText(s, 40f, 958f + i * 44f, paint) }
        paint.setShadowLayer(0f, 0f, 0f, 0)
    }

    /**
     * handlePopupTap repeats this layout (box size, clamping and button bands), so the two must
     * change together.
     */
    fun drawTowerPopup(c: Canvas, t: Tower) {
        // range ring
        paint.style = Paint.Style.FILL; paint.color = 0x2260C0FF
        c.drawCircle(t.x, t.y - 20f, t.stats.range, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f; paint.color = 0xAA60C0FF.toInt()
        c.drawCircle(t.x, t.y - 20f, t.stats.range, paint); paint.style = Paint.Style.FILL
        // popup box near tower but clamped to screen
        val w = 460f; val bh = if (t.alive) 420f else 240f
        // Keeps the 460 px box between x 10 and 1910. A tower in row 0 at y 188 would put py at
        // -372, which is raised to 130, just below the HUD.
        val px = (t.x - w / 2f).coerceIn(10f, 1450f)
        var py = (t.y - 140f - bh).coerceAtLeast(130f)
        // Pushes the box up so its bottom stays at 910, above the build bar.
        if (py + bh > 910f) py = 910f - bh
        paint.color = 0xF0281E3C.toInt()
        c.drawRoundRect(RectF(px, py, px + w, py + bh), 22f, 22f, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f; paint.color = 0xFFFF50C8.toInt()
        c.drawRoundRect(RectF(px, py, px + w, py + bh), 22f, 22f, paint); paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.RIGHT; paint.typeface = gv.app.fontBold
        paint.textSize = 38f; paint.color = 0xFFFFFFFF.toInt()
        c.drawText("${t.kind.he} רמה ${t.tier}", px + w - 20f, py + 52f, paint)
        paint.textSize = 30f; paint.typeface = gv.app.fontReg; paint.color = 0xFFCFC0E8.toInt()
        c.drawText("נזק ${t.stats.damage.toInt()} | טווח ${t.stats.range.toInt()} | קצב ${"%.1f".format(1f / t.stats.fireInterval)}/שנ׳",
            px + w - 20f, py + 96f, paint)
        c.drawText("חיים: ${t.hp.toInt()}/${t.stats.maxHp.toInt()}", px + w - 20f, py + 136f, paint)
        if (!t.alive) {
            // Clearing a ruin costs 20 coins, and handlePopupTap deducts that fixed amount.
            button(c, px + 20f, py + 160f, 420f, 60f, "פנה שרידים (20)", "clear", 0xFF8A5A3A)
        } else {
            val up = if (t.tier < 11) upgradeCost(t.kind, t.tier) else 0
            button(c, px + 20f, py + 156f, 420f, 62f,
                if (t.tier < 11) "שדרג לרמה ${t.tier + 1} ($up)" else "רמה מקסימלית",
                "upgrade", 0xFF3FA34D, textSize = 32f, enabled = t.tier < 11)
            val rc = repairCost(t)
            button(c, px + 20f, py + 228f, 420f, 62f,
                if (t.hp < t.stats.maxHp) "תקן ($rc)" else "תקין",
                "repair", 0xFF3A6EA5, textSize = 32f, enabled = t.hp < t.stats.maxHp)
            // Uses the same refund formula as sell, so the label matches the payout.
            var refund = t.kind.baseCost; for (i in 1 until t.tier) refund += upgradeCost(t.kind, i)
            button(c, px + 20f, py + 300f, 410f / 2, 62f, "מכור (+${(refund * .7f).toInt()})",
                "sell", 0xFFB0503A, textSize = 30f)
            button(c, px + 30f + 410f / 2, py + 300f, 410f / 2, 62f, "סגור", "close", 0xFF666677, textSize = 30f)
        }
    }

    fun drawBanner(c: Canvas) {
        // Full opacity while more than 2 seconds remain, then a linear fade; bannerT 1 gives alpha
        // 117.
        val a = (bannerT / 2f).coerceIn(0f, 1f)
        paint.textAlign = Paint.Align.CENTER; paint.typeface = gv.app.fontBold
        paint.color = 0xFFFFFFFF.toInt()
        paint.textSize = 78f; paint.alpha = (a * 235).toInt()
        paint.setShadowLayer(10f, 0f, 4f, 0xFF000000.toInt())
        c.drawText(bannerText, 960f, 400f, paint)
        paint.setShadowLayer(0f, 0f, 0f, 0); paint.alpha = 255
    }

    /**
     * The panel and button bands match handleOverTap's hit ranges.
     */
    fun drawGameOver(c: Canvas) {
        paint.color = 0xCC100A18.toInt()
        c.drawRect(0f, 0f, 1920f, 1080f, paint)
        val w = 760f; val h = 560f
        val x = 960f - w / 2f; val y = 540f - h / 2f
        paint.color = 0xFF281E3C.toInt()
        c.drawRoundRect(RectF(x, y, x + w, y + h), 26f, 26f, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 4f
        paint.color = if (victory) 0xFF60D060.toInt() else 0xFFFF5050.toInt()
        c.drawRoundRect(RectF(x, y, x + w, y + h), 26f, 26f, paint); paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER; paint.typeface = gv.app.fontBold
        paint.textSize = 76f; paint.color = if (victory) 0xFF80FF80.toInt() else 0xFFFF6060.toInt()
        c.drawText(if (victory) "!ניצחון" else "המפקדה נפלה", 960f, y + 110f, paint)
        paint.textSize = 40f; paint.color = 0xFFFFFFFF.toInt()
        c.drawText("ניקוד: $score   (שיא: ${gv.app.highScore})", 960f, y + 190f, paint)
        c.drawText("הגעת לגל $wave מתוך 20", 960f, y + 250f, paint)
        c.drawText("הפלות: $kills", 960f, y + 310f, paint)
        button(c, x + 60f, y + 380f, w - 120f, 80f, "שחק שוב", "restart", 0xFF3FA34D, textSize = 42f)
        button(c, x + 60f, y + 480f, w - 120f, 70f, "תפריט ראשי", "menu", 0xFF666677, textSize = 38f)
    }

    /**
     * The five buttons sit in 76 px bands 96 px apart, matching handlePauseTap.
     */
    fun drawPause(c: Canvas) {
        paint.color = 0xB3100A18.toInt()
        c.drawRect(0f, 0f, 1920f, 1080f, paint)
        val w = 620f; val h = 620f
        val x = 960f - w / 2f; val y = 540f - h / 2f
        paint.color = 0xFF281E3C.toInt(); c.drawRoundRect(RectF(x, y, x + w, y + h), 26f, 26f, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f; paint.color = 0xFFFF50C8.toInt()
        c.drawRoundRect(RectF(x, y, x + w, y + h), 26f, 26f, paint); paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER; paint.typeface = gv.app.fontBold
        paint.textSize = 60f; paint.color = 0xFFFFFFFF.toInt()
        c.drawText("השהיה", 960f, y + 90f, paint)
        button(c, x + 60f, y + 140f, w - 120f, 76f, "המשך", "resume", 0xFF3FA34D)
        button(c, x + 60f, y + 236f, w - 120f, 76f, if (gv.app.musicOn) "מוסיקה: פעילה" else "מוסיקה: כבויה", "tg_music", 0xFF3A6EA5, textSize = 34f)
        button(c, x + 60f, y + 332f, w - 120f, 76f, if (gv.app.sfxOn) "אפקטים: פעילים" else "אפקטים: כבויים", "tg_sfx", 0xFF3A6EA5, textSize = 34f)
        button(c, x + 60f, y + 428f, w - 120f, 76f, if (gv.app.vibrateOn) "רטט: פעיל" else "רטט: כבוי", "tg_vib", 0xFF3A6EA5, textSize = 34f)
        button(c, x + 60f, y + 524f, w - 120f, 76f, "תפריט ראשי", "menu", 0xFF666677)
    }

    // ==================================================================
    //  INPUT
    // ==================================================================
    override fun onTouch(action: Int, x: Float, y: Float): Boolean {
        when (action) {
            // Records where the press began, so the release can tell a tap from a drag.
            MotionEvent.ACTION_DOWN -> { downX = x; downY = y; return true }
            MotionEvent.ACTION_UP -> {
                // A release more than 30 px from the press on either axis counts as a drag and is
                // ignored.
                if (abs(x - downX) > 30f || abs(y - downY) > 30f) return true
                handleTap(x, y)
                return true
            }
        }
        return true
    }

    /**
     * The order matters. HUD buttons work even while paused or after game over; then the pause
     * menu, the result panel, the build bar, an open popup and finally the grid get the tap.
     */
    fun handleTap(x: Float, y: Float) {
        // top hud buttons
        if (y <= 120f) {
            // Cycles the speed 1, 2, 3 and back to 1.
            if (x in 16f..146f) { speed = if (speed == 1) 2 else if (speed == 2) 3 else 1
                gv.app.sound.play("click", 0.6f) }
            else if (x in 162f..292f) { paused = !paused; gv.app.sound.play("click", 0.6f) }
            else if (x in 308f..508f && state == State.BUILD) startWave()
            return
        }
        if (paused) { handlePauseTap(x, y); return }
        if (state == State.OVER) { handleOverTap(x, y); return }
        // build bar
        if (y >= 920f) {
            var bx = 1630f
            for (kind in TowerKind.values()) {
                // Selecting the same kind again deselects it, and choosing a kind closes any tower
                // popup.
                if (x in bx..bx + 250f && y in 945f..1065f) {
                    buildSel = if (buildSel == kind) null else kind
                    selTower = null; gv.app.sound.play("click", 0.6f); return
                }
                bx -= 280f
            }
            return
        }
        // selected tower popup
        selTower?.let { if (handlePopupTap(it, x, y)) return }
        // grid
        if (y in OY..920f) {
            // Truncates to a cell. A tap between y 908 and 920 yields row 8, which finds no tower
            // and is rejected by canBuild.
            val col = ((x - OX) / CELL).toInt()
            val row = ((y - OY) / CELL).toInt()
            val existing = towerAt[key(col, row)]
            if (existing != null) { selTower = existing; buildSel = null; gv.app.sound.play("click", 0.5f); return }
            val bs = buildSel
            if (bs != null) {
                tryBuild(col, row, bs)
                // Drops the build selection once the player cannot afford another tower of that
                // kind.
                if (coins < bs.baseCost) buildSel = null
                return
            }
            // A tap on an empty cell with nothing selected closes the popup.
            selTower = null
        }
    }

    /**
     * Returns false and closes the popup for taps outside the box, letting handleTap treat the
     * same tap as a grid tap. Taps inside are always consumed.
     */
    fun handlePopupTap(t: Tower, x: Float, y: Float): Boolean {
        val w = 460f; val bh = if (t.alive) 420f else 240f
        val px = (t.x - w / 2f).coerceIn(10f, 1450f)
        var py = (t.y - 140f - bh).coerceAtLeast(130f)
        if (py + bh > 910f) py = 910f - bh
        if (x < px || x > px + w || y < py || y > py + bh) { selTower = null; return false }
        if (!t.alive) {
            if (y in py + 160f..py + 220f) {
                // Pays 20 coins to remove the ruin from both collections, freeing the cell for a
                // new tower.
                if (coins >= 20) { coins -= 20; towers.remove(t); towerAt.remove(key(t.col, t.row)); selTower = null
                    gv.app.sound.play("sell", 0.7f) } else gv.app.sound.play("error", 0.6f)
            }
            return true
        }
        if (y in py + 156f..py + 218f) { upgrade(t) }
        else if (y in py + 228f..py + 290f) { repair(t) }
        else if (y in py + 300f..py + 362f) {
            // The sell and close halves split at px + 225.
            if (x < px + 20f + 410f / 2f) sell(t) else { selTower = null }
        }
        return true
    }

    fun handlePauseTap(x: Float, y: Float) {
        val w = 620f; val h = 620f
        val px = 960f - w / 2f; val py = 540f - h / 2f
        if (x in px + 60f..px + w - 60f) {
            when {
                y in py + 140f..py + 216f -> paused = false
                y in py + 236f..py + 312f -> gv.app.musicOn = !gv.app.musicOn
                y in py + 332f..py + 408f -> gv.app.sfxOn = !gv.app.sfxOn
                y in py + 428f..py + 504f -> gv.app.vibrateOn = !gv.app.vibrateOn
                // Replacing the scene drops this GameScene and the game in progress.
                y in py + 524f..py + 600f -> gv.replace(MenuScene(gv))
            }
        }
    }

    fun handleOverTap(x: Float, y: Float) {
        val w = 760f; val h = 560f
        val px = 960f - w / 2f; val py = 540f - h / 2f
        if (x in px + 60f..px + w - 60f) {
            // Restart builds a fresh GameScene, so every field above returns to its starting
            // value.
            if (y in py + 380f..py + 460f) gv.replace(GameScene(gv))
            else if (y in py + 480f..py + 550f) gv.replace(MenuScene(gv))
        }
    }

    /**
     * Packs a cell into one number, e.g. key(4, 1) = 401; rows stay below 100, so distinct cells
     * on the grid never share a key.
     */
    fun key(c: Int, r: Int): Long = c.toLong() * 100 + r
}
