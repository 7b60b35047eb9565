/*
 * Three tower kinds, each with a Hebrew label, base cost and color.
 */
package com.selranex.fireline

enum class TowerKind(val he: String, val baseCost: Int, val color: Long) {
    CANNON("תותח", 100, 0xFFE0A050),
    MG("מקלע", 60, 0xFF60C0FF),
    MORTAR("מרגמה", 150, 0xFF90D070)
}
