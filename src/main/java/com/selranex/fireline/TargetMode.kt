/*
 * Three choices for which enemy a tower aims at.
 */
package com.selranex.fireline

enum class TargetMode { FIRST, STRONGEST, WEAKEST }
