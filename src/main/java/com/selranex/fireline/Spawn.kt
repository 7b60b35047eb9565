/*
 * Pairs an EnemyKind with a float position, compared by value.
 */
package com.selranex.fireline

data class Spawn(val kind: EnemyKind, val at: Float)
