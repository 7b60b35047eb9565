/*
 * Precomputes segment lengths and their sum, then maps a traveled distance to an interpolated
 * point on the matching segment, together with that segment's heading in radians.
 */
package com.selranex.fireline

import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.sqrt

/** Waypoint path, parameterized by traveled distance. */
class Path(points: List<Pair<Float,Float>>) {
    private val pts = points
    private val segLen = FloatArray(max(0, points.size-1))
    val total: Float
    init {
        var sum = 0f
        for (i in 0 until points.size-1) {
            val dx = points[i+1].first - points[i].first
            val dy = points[i+1].second - points[i].second
            segLen[i] = sqrt(dx*dx + dy*dy); sum += segLen[i]
        }
        total = sum
    }
    /** position + heading at [dist] traveled along the path (clamped) */
    fun at(dist: Float): Triple<Float,Float,Float> {
        // Distances past the end are held just under total, so they resolve on the last segment.
        var rem = dist.coerceIn(0f, total - 0.001f)
        for (i in segLen.indices) {
            if (rem <= segLen[i]) {
                val (ax, ay) = pts[i]; val (bx, by) = pts[i+1]
                // A zero-length segment gives f=0, which avoids dividing by zero.
                val f = if (segLen[i] == 0f) 0f else rem / segLen[i]
                val ang = atan2(by - ay, bx - ax)
                return Triple(ax + (bx-ax)*f, ay + (by-ay)*f, ang)
            }
            // For example, with lengths [3,4] and dist 5, the first segment is skipped and the
            // point lands 2 units (f=0.5) into the second.
            rem -= segLen[i]
        }
        val (ex, ey) = pts.last(); return Triple(ex, ey, 0f)
    }
}
