package com.lorvaria.arbol

/**
 * Pure tree logic for collapsible branches. Collapsing a branch at an anchor hides
 * the nodes reachable behind that anchor and records how many were hidden there.
 *
 * The center is never hidden: traversal never continues through it, and it is
 * removed from the hidden set. Collapse anchors themselves always stay visible.
 */
object BranchCollapse {

    data class View(
        val hidden: Set<String>,
        /** Ancestor-collapse anchor → number of nodes hidden behind it. */
        val ancestorCounts: Map<String, Int>,
        /** Descendant-collapse anchor → number of nodes hidden behind it. */
        val descendantCounts: Map<String, Int>,
    )

    /**
     * @param collapseAncestors anchor ids whose ancestor branch is collapsed.
     * @param collapseDescendants anchor ids whose descendant branch is collapsed.
     */
    fun compute(
        collapseAncestors: Set<String>,
        collapseDescendants: Set<String>,
        parentEdges: List<Pair<String, String>>,
        center: String,
    ): View {
        val parentsOf = HashMap<String, MutableList<String>>()
        for ((c, p) in parentEdges) parentsOf.getOrPut(c) { mutableListOf() }.add(p)
        val childrenOf = HashMap<String, MutableList<String>>()
        for ((c, p) in parentEdges) childrenOf.getOrPut(p) { mutableListOf() }.add(c)

        // The root must never be hidden: never traverse THROUGH it (it's the view anchor).
        val shown = collapseAncestors + collapseDescendants
        // Nodes shown on the ancestor side (never swallow them with a descendant collapse).
        val ancestorSide = reachable(center, childrenOf) + center + shown
        // Nodes on the descendant side (never swallow them with an ancestor collapse),
        // including both anchors so they are never claimed by the other branch.
        val descendantSide = shown + center

        val hidden = LinkedHashSet<String>()
        val descendantCounts = LinkedHashMap<String, Int>()
        val ancestorCounts = LinkedHashMap<String, Int>()
        for (d in collapseDescendants) {
            // Walks parentsOf from d. The center is returned but not expanded, unless d is the
            // center itself. The filter then drops d and anything on the ancestor side.
            val n = reachable(d, parentsOf, setOf(center) - d)
                .filter { it != d && it !in ancestorSide }
            hidden += n
            // Different anchors can hide the same nodes, so the counts may sum to more than
            // hidden.size.
            descendantCounts[d] = n.size
        }
        for (a in collapseAncestors) {
            // Example: edges (b,a),(c,b), center a, anchor b. Walking children from b reaches
            // {b,c}; dropping b leaves c, so the count is 1.
            val n = reachable(a, childrenOf, setOf(center) - a)
                .filter { it != a && it !in descendantSide }
            hidden += n
            ancestorCounts[a] = n.size
        }
        /**
         * Subtracting shown and center keeps every anchor and the center visible, even if another
         * anchor's walk reached them.
         */
        return View((hidden - shown - center), ancestorCounts, descendantCounts)
    }

    private fun reachable(root: String, adjacency: Map<String, List<String>>, stop: Set<String> = emptySet()): Set<String> {
        val seen = LinkedHashSet<String>()
        val queue = ArrayDeque<String>().apply { add(root) }
        while (queue.isNotEmpty()) {
            val n = queue.removeFirst()
            // The seen check ends cycles and repeated edges. A stop node is still returned, but
            // its neighbours are never queued.
            if (!seen.add(n)) continue
            if (n in stop) continue
            adjacency[n]?.forEach(queue::add)
        }
        return seen
    }

    /** Hidden nodes produced by descendant collapses only. */
    fun hiddenDescendants(collapsed: Set<String>, parentEdges: List<Pair<String, String>>, center: String): Set<String> =
        compute(emptySet(), collapsed, parentEdges, center).hidden
}
