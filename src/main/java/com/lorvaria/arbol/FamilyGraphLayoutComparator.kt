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

/**
 * Cross-axis centre of a placed card, as FamilyGraph's crossOf: the middle of its width in a
 * vertical tree, of its height in a horizontal one.
 */
internal fun layoutCrossCenter(nodeMap: Map<String, Pair<Int, Int>>, vertical: Boolean, id: String): Double {
    val (x, y) = nodeMap.getValue(id)
    return if (vertical) x + FamilyGraph.CARD_W / 2.0 else y + FamilyGraph.CARD_H / 2.0
}
