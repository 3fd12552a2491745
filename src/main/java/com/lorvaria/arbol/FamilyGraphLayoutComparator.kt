package com.lorvaria.arbol

import kotlin.comparisons.compareValues

/**
 * Orders entries by the average cross-axis center of the first group's placed origins.
 */
internal class FamilyGraphLayoutComparator(
    private val nodeMap: MutableMap<String, Pair<Int, Int>>,
    private val vertical: Boolean
) : Comparator<Map.Entry<*, List<Map.Entry<*, List<FamilyRelationship>>>>> {
    override fun compare(
        a: Map.Entry<*, List<Map.Entry<*, List<FamilyRelationship>>>>,
        b: Map.Entry<*, List<Map.Entry<*, List<FamilyRelationship>>>>
    ): Int = compareValues(crossAverage(a), crossAverage(b))

    // Media del centro transversal de los orígenes del primer grupo que ya tienen posición.
    private fun crossAverage(entry: Map.Entry<*, List<Map.Entry<*, List<FamilyRelationship>>>>): Double =
        entry.value.first().value.map { it.fromPerson }
            .filter { nodeMap.containsKey(it) }
            .map { layoutCrossCenter(nodeMap, vertical, it) }
            .average()
}
