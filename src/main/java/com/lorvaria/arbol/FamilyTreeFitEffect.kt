/*
 * Computes a zoom and a canvas offset for the family tree. A new fit request shows the whole graph
 * at its compact zoom; otherwise the active node is centered at a zoom of at least 0.65.
 */
package com.lorvaria.arbol

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

internal fun familyTreeFitEffect(
    fitRequest: Int, vw: Float, graphWidthPx: Float, vh: Float, graphHeightPx: Float,
    onZoom: (Float) -> Unit, graph: FamilyGraph.Layout,
    density: Density, previousFitRequest: MutableIntState, centerId: String,
    offset: MutableState<Offset>
) {
    // This is true only when fitRequest changed since the last call. Storing it here means the
    // next call with the same value is not treated as a fit.
    val fit = fitRequest != previousFitRequest.intValue
    previousFitRequest.intValue = fitRequest
    // Scale that fits the graph with 24 px of margin, never above 1. Example: vw 1000, width 2000,
    // vh 800, height 500 gives min(0.488, 1.552) = 0.488.
    val compact = min(1f, min((vw - 24f) / graphWidthPx, (vh - 24f) / graphHeightPx))
        .coerceIn(0.18f, 2.5f)
    val z = if (fit) compact else max(compact, 0.65f)
    onZoom(z)
    val active = graph.nodes.firstOrNull { it.id == centerId }
    // With a fit, or with no node matching centerId, the scaled graph is centered. Otherwise the
    // node point (x+78, y+109) dp is placed at mid-width and 43% of the height.
    offset.value = if (fit || active == null) Offset((vw - graphWidthPx * z) / 2f, (vh - graphHeightPx * z) / 2f)
    else Offset(
        vw / 2f - with(density) { (active.x + 78f).dp.toPx() } * z,
        vh * .43f - with(density) { (active.y + 109f).dp.toPx() } * z
    )
}
