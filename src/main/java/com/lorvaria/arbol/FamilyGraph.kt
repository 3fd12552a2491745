/*
 * Computes a positioned family tree. layout filters people and links, then walks outward from a
 * center person breadth-first to give each reachable person a generation depth, and each depth
 * becomes a row. Within a row, partners are bundled into groups. Groups are bundled into clusters
 * that sit over or under the relatives they hang from, and fitClusterStarts packs those clusters
 * without overlap. Rows are placed from the center outward, so each row can read coordinates
 * already written to crossById; the result is nodes, edges and connector wires for couples and
 * families. descendantsOf and canAssignParent check that a new parent link would not close a
 * cycle.
 */
package com.lorvaria.arbol

import kotlin.math.abs

object FamilyGraph {
    /**
     * In vertical mode CARD_W runs along a row; in horizontal mode CARD_H does.
     */
    const val CARD_W = 156f
    const val CARD_H = 218f

    /**
     * x and y are the card's top-left corner; crossOf and depthOf inside layout add half a card to
     * reach its middle.
     */
    data class Node(val id: String, val x: Float, val y: Float)
    data class Edge(val from: String, val to: String, val kind: String, val confirmed: Boolean)
    data class Point(val x: Float, val y: Float)
    /**
     * A polyline; layout sets kind to COUPLE, SEPARATED, FAMILY or ADOPTION.
     */
    data class Wire(val points: List<Point>, val kind: String, val confirmed: Boolean = true)
    /**
     * At layout's final return, width and height are at least 340 and 240, and truncated marks
     * that the traversal hit MAX_SHOWN people.
     */
    data class Layout(
        val nodes: List<Node>,
        val edges: List<Edge>,
        val width: Float,
        val height: Float,
        val wires: List<Wire> = emptyList(),
        val truncated: Boolean = false,
    )

    /**
     * Ids of the partner-connected people of one row, in drawing order, placed PAIR_GAP apart.
     */
    private data class Group(val ids: List<String>)
    /**
     * Groups sharing one anchor key. desiredLeft is where its left edge would sit to center it on
     * the anchor, and priority weighs that wish in fitClusterStarts.
     */
    private data class ChildCluster(
        val key: String,
        val groups: List<Group>,
        val anchor: Float?,
        val width: Float,
        val desiredLeft: Float,
        val priority: Int = 1,
    )

    /**
     * PAIR_GAP separates cards in a group, ROW_GAP separates rows and MARGIN borders the drawing;
     * MAX_SHOWN caps how many people the traversal takes in.
     */
    private const val PAIR_GAP = 24f
    private const val GROUP_GAP = 96f
    private const val ROW_GAP = 118f
    private const val MARGIN = 50f
    private const val MAX_SHOWN = 350

    /**
     * Parent links are read with fromPerson as the parent and toPerson as the child. Types
     * starting with ADOPTIVE form a separate family profile from the others.
     */
    val parentTypes = setOf("FATHER", "MOTHER", "PARENT", "ADOPTIVE_FATHER", "ADOPTIVE_MOTHER")
    val partnerTypes = setOf("PARTNER", "EX_PARTNER")

    /**
     * Walks parent links downward breadth-first. A person is queued only when first added to out,
     * so cycles end the walk; the start id appears in the result only if some link leads back to
     * it.
     */
    fun descendantsOf(id: String, links: List<FamilyRelationship>): Set<String> {
        val out = mutableSetOf<String>()
        val queue = ArrayDeque<String>().apply { add(id) }
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            links.filter { it.fromPerson == current && it.type in parentTypes }.forEach {
                if (out.add(it.toPerson)) queue.add(it.toPerson)
            }
        }
        return out
    }

    /** Un padre no puede ser el propio hijo ni uno de sus descendientes. */
    fun canAssignParent(childId: String, parentId: String, links: List<FamilyRelationship>): Boolean =
        childId != parentId && parentId !in descendantsOf(childId, links)

    /**
     * Indica si el hijo ya tiene una relación de ese tipo de padre/madre
     * creada por un autor distinto de la cuenta dada.
     */
    fun hasOwnParentType(
        childId: String,
        kind: String,
        links: List<FamilyRelationship>,
        account: String,
    ): Boolean {
        // False on an empty list; any matching link whose originalAuthor differs from account
        // gives true.
        return links.any {
            it.toPerson == childId && it.type == kind && it.originalAuthor != account
        }
    }

    /** Ubica los bloques de hijos lo más cerca posible de su inicio deseado sin
     * encimarlos y respetando su orden: los bloques que chocan se fusionan y se
     * colocan en la media ponderada por prioridad. */
    private fun fitClusterStarts(clusters: List<ChildCluster>, gap: Float): List<Float> {
        // Subtracting from each desired left the widths and gaps of the clusters before it gives
        // values that must not decrease from left to right. Merging neighbours whose weighted
        // means are out of order yields the nearest such sequence.
        if (clusters.isEmpty()) return emptyList()
        // A run of merged clusters; mean is their priority-weighted shifted start.
        data class Block(var first: Int, var last: Int, var weight: Int, var sum: Double) {
            val mean: Double get() = sum / weight
        }
        val blocks = mutableListOf<Block>()
        var offset = 0.0
        clusters.forEachIndexed { index, cluster ->
            blocks += Block(
                first = index, last = index, weight = cluster.priority,
                sum = (cluster.desiredLeft - offset) * cluster.priority,
            )
            // Merges while the previous block wants to start further right than the new one. One
            // merge can expose another, hence the loop. Example: widths 100, gap 10, priority 1,
            // desired 50 and 80 give values 50 and -30, which merge to mean 10, so the starts
            // become 10 and 120.
            while (blocks.size >= 2 && blocks[blocks.size - 2].mean > blocks.last().mean) {
                val right = blocks.removeAt(blocks.lastIndex)
                val left = blocks.last()
                left.last = right.last
                left.weight += right.weight
                left.sum += right.sum
            }
            // Running offset of widths and gaps before the next cluster; the final map adds it
            // back.
            offset += (cluster.width + gap).toDouble()
        }
        // Every cluster in a block takes the block mean. Adding the offset back keeps neighbours
        // exactly width plus gap apart inside a merged block.
        val relative = FloatArray(clusters.size)
        blocks.forEach { block ->
            for (index in block.first..block.last) relative[index] = block.mean.toFloat()
        }
        var current = 0.0
        return clusters.indices.map { index ->
            (relative[index] + current.toFloat()).also {
                current += (clusters[index].width + gap).toDouble()
            }
        }
    }

    /** AAAA+MM+DD a ordenar; lo desconocido se completa con 9. */
    private fun birthKey(p: Person?): String {
        // Reads birth as day/month/year split by slashes: "3/7/1950" gives 19500703, "7/1950"
        // gives 19500799 and "1950" gives 19509999. Any other shape, including a single part not
        // four long, gives 99999999.
        val parts = p?.birth.orEmpty().split('/')
        return when (parts.size) {
            1 -> if (parts[0].length == 4) "${parts[0]}9999" else "99999999"
            2 -> "${parts[1].padStart(4, '0')}${parts[0].padStart(2, '0')}99"
            3 -> "${parts[2].padStart(4, '0')}${parts[1].padStart(2, '0')}${parts[0].padStart(2, '0')}"
            else -> "99999999"
        }
    }

    /**
     * The center must be a non-trashed person, or an empty 320 by 220 layout is returned.
     * generations counts rows including the center's, so 3 allows depths -2 to 2; 1 or less keeps
     * only the center row, and the cap is 14 each way.
     */
    fun layout(
        people: List<Person>,
        relations: List<FamilyRelationship>,
        center: String,
        branch: String,
        generations: Int,
        vertical: Boolean,
    ): Layout {
        // Trashed people drop out, and the next filter removes every relation touching one.
        val byId = people.filter { !it.trashed }.associateBy { it.id }
        if (center !in byId) return Layout(emptyList(), emptyList(), 320f, 220f)
        val relevant = relations.filter { it.fromPerson in byId && it.toPerson in byId }
        val parentEdges = relevant.filter { it.type in parentTypes }
        // parentsOf is keyed by child and childrenOf by parent; both hold only parent-type links.
        val parentsOf = parentEdges.groupBy { it.toPerson }
        val childrenOf = parentEdges.groupBy { it.fromPerson }
        val partnersOf = mutableMapOf<String, MutableSet<String>>()
        fun join(a: String, b: String) {
            if (a != b) {
                partnersOf.getOrPut(a) { mutableSetOf() }.add(b)
                partnersOf.getOrPut(b) { mutableSetOf() }.add(a)
            }
        }
        // partnersOf is symmetric, and join ignores self-links.
        relevant.filter { it.type in partnerTypes }.forEach { join(it.fromPerson, it.toPerson) }
        // Inferir cónyuges a partir de hijos en común (biológicos y adoptivos por separado).
        parentsOf.values.forEach { sameChildParents ->
            sameChildParents.groupBy { it.type.startsWith("ADOPTIVE") }.values.forEach { profile ->
                val parents = profile.map { it.fromPerson }.distinct()
                // Every pair of distinct parents of one child within the same adoption profile
                // counts as partners, so they share a group even without a partner link.
                for (i in parents.indices) for (j in i + 1 until parents.size) join(parents[i], parents[j])
            }
        }

        val maxDepth = (generations - 1).coerceIn(0, 14)
        val depthById = mutableMapOf(center to 0)
        val traversal = ArrayDeque<String>().apply { add(center) }
        // Breadth-first, so each person keeps the depth at which they were first reached. The walk
        // stops once MAX_SHOWN people are in, which later sets truncated.
        while (traversal.isNotEmpty() && depthById.size < MAX_SHOWN) {
            val current = traversal.removeFirst()
            val base = depthById.getValue(current)
            val candidates = mutableListOf<Pair<String, Int>>()
            // Children go one row lower (higher depth) and parents one row higher; the branch
            // string decides which directions are followed.
            if (branch != "Antepasados") childrenOf[current].orEmpty().forEach { candidates += it.toPerson to base + 1 }
            if (branch != "Descendientes") parentsOf[current].orEmpty().forEach { candidates += it.fromPerson to base - 1 }
            // "Completo" also pulls in partners and siblings, meaning children of any parent, at
            // the current depth.
            if (branch == "Completo") {
                partnersOf[current].orEmpty().forEach { candidates += it to base }
                parentsOf[current].orEmpty().forEach { relation ->
                    childrenOf[relation.fromPerson].orEmpty().forEach { sibling -> candidates += sibling.toPerson to base }
                }
            }
            // Co-parents of the current person's children join the current row so couples are
            // drawn together.
            if (branch != "Antepasados") childrenOf[current].orEmpty().forEach { childTie ->
                parentsOf[childTie.toPerson].orEmpty().forEach { coParent -> candidates += coParent.fromPerson to base }
            }
            // A parent's partner is added only when that partner is also a parent of current.
            if (branch == "Antepasados") {
                parentsOf[current].orEmpty().forEach { ancestorTie ->
                    partnersOf[ancestorTie.fromPerson].orEmpty().forEach { otherParent ->
                        if (parentsOf[current].orEmpty().any { it.fromPerson == otherParent }) candidates += otherParent to base - 1
                    }
                }
            }
            // Someone already placed keeps their first depth. Depths beyond maxDepth, or on the
            // wrong side of zero for the branch, are dropped.
            candidates.forEach { (id, depth) ->
                if (depthById.size < MAX_SHOWN && id !in depthById && abs(depth) <= maxDepth &&
                    (branch != "Antepasados" || depth <= 0) && (branch != "Descendientes" || depth >= 0)
                ) {
                    depthById[id] = depth
                    traversal.add(id)
                }
            }
        }

        // Sorted by depth, so ancestor rows come first and get the leading lanes.
        val rows = depthById.entries.groupBy({ it.value }, { it.key }).toSortedMap()
        val cardLength = if (vertical) CARD_W else CARD_H
        val cardBreadth = if (vertical) CARD_H else CARD_W
        // step is the distance from one card's start to the next within a group; lane is the
        // distance between rows.
        val step = cardLength + PAIR_GAP
        val lane = cardBreadth + ROW_GAP
        val groupsByDepth = rows.mapValues { (depth, ids) ->
            val left = ids.toMutableSet(); val out = mutableListOf<Group>()
            while (left.isNotEmpty()) {
                // Starting from center in its row, and otherwise from the smallest remaining id,
                // makes grouping deterministic.
                val root = if (depth == 0 && center in left) center else left.minOrNull()!!
                val visited = linkedSetOf<String>(); val queue = ArrayDeque<String>().apply { add(root) }
                while (queue.isNotEmpty()) {
                    // Partners outside this row are ignored, so a group is a partner-connected
                    // component within the row.
                    val current = queue.removeFirst(); if (current !in left || !visited.add(current)) continue
                    partnersOf[current].orEmpty().filter { it in left && it !in visited }.sorted().forEach(queue::add)
                }
                left.removeAll(visited)
                /** El eje del grupo es quien tiene más parejas dentro del grupo;
                 * a igualdad, la persona central y luego el id. */
                val axis = visited.maxWithOrNull(compareBy<String>({ id -> partnersOf[id].orEmpty().count { it in visited } }, { id -> if (id == center) 1 else 0 }, { it }))!!
                val others = visited.filter { it != axis }.sortedWith(compareBy({ birthKey(byId[it]) }, { byId[it]?.fullName.orEmpty() }, { it }))
                // With one partner, a man goes left of a woman. Otherwise the pair is ordered by
                // their sorted parent-id strings when both are known and differ, else axis first.
                // With several partners the axis sits in the middle: four others give o1, o2,
                // axis, o3, o4.
                val ordered = when {
                    others.size == 1 -> {
                        val partner = others.single()
                        when {
                            byId[axis]?.sex == "Hombre" && byId[partner]?.sex == "Mujer" -> listOf(axis, partner)
                            byId[partner]?.sex == "Hombre" && byId[axis]?.sex == "Mujer" -> listOf(partner, axis)
                            else -> {
                                val leftSignature = parentsOf[axis].orEmpty().map { it.fromPerson }.distinct().sorted().joinToString("|")
                                val rightSignature = parentsOf[partner].orEmpty().map { it.fromPerson }.distinct().sorted().joinToString("|")
                                if (leftSignature.isNotBlank() && rightSignature.isNotBlank() && leftSignature != rightSignature) {
                                    if (leftSignature < rightSignature) listOf(axis, partner) else listOf(partner, axis)
                                } else listOf(axis, partner)
                            }
                        }
                    }
                    others.size > 1 -> { val mid = (others.size + 1) / 2; others.take(mid) + axis + others.drop(mid) }
                    else -> others + axis
                }
                out += Group(ordered)
            }
            out
        }
        // Example: two vertical cards give 156 * 2 + 24 = 336.
        fun groupWidth(group: Group) = cardLength * group.ids.size + PAIR_GAP * (group.ids.size - 1)
        val crossById = mutableMapOf<String, Float>()
        val laneById = mutableMapOf<String, Float>()
        val laneOrder = rows.keys.sorted()
        // Rows are placed from the center outward, ancestors before descendants at equal distance
        // (0, -1, 1, -2, 2…). Each row's anchor row is therefore already in crossById when
        // groupAnchor reads it.
        for (depth in laneOrder.sortedWith(compareBy({ abs(it) }, { it > 0 }))) {
            val rowGroups = groupsByDepth.getValue(depth)
            // Ancestor rows anchor to the row below, descendant rows to the row above, and the
            // center row has none.
            val anchorDepth = when { depth < 0 -> depth + 1; depth > 0 -> depth - 1; else -> null }
            val hasAnchorRow = anchorDepth != null && groupsByDepth.containsKey(anchorDepth)
            fun groupAnchor(group: Group): Pair<String, Float?> {
                if (!hasAnchorRow) return "none:${group.ids.first()}" to null
                /** Cada grupo se ancla a la firma de padres (o al hijo) más repetida
                 * entre sus miembros en la fila contigua más cercana al centro. */
                val entries = if (depth > 0) group.ids.flatMap { id -> parentsOf[id].orEmpty().filter { depthById[it.fromPerson] == anchorDepth }.groupBy { it.type.startsWith("ADOPTIVE") }.map { (adoption, links) -> val signature = links.map { it.fromPerson }.distinct().sorted(); signature.joinToString("|") + ":$adoption" to signature } } else group.ids.flatMap { id -> childrenOf[id].orEmpty().filter { depthById[it.toPerson] == anchorDepth }.map { child -> "child:${child.toPerson}" to listOf(child.toPerson) } }
                // Ties in count go to the alphabetically first key. With no entries, the group
                // stays unanchored under its own key.
                val anchor = entries.groupingBy { it.first }.eachCount().entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key }).firstOrNull()?.key
                    ?: return "none:${group.ids.first()}" to null
                val mates = entries.first { it.first == anchor }.second
                // crossById holds each card's leading edge; adding half a card gives its middle. The
                // anchor is null when none of the mates has been placed.
                return anchor to mates.mapNotNull { crossById[it]?.plus(cardLength / 2f) }.let { values -> if (values.isEmpty()) null else values.average().toFloat() }
            }
            // Groups with the same anchor key end up in one cluster.
            val byAnchor = rowGroups.groupBy({ groupAnchor(it).first }, { it to groupAnchor(it).second })
            // Ancestor clusters sit 16 units apart, all others 136.
            val clusterGap = if (depth < 0) GROUP_GAP / 6f else 136f
            val clusters = byAnchor.map { (key, values) ->
                val groups = values.map { it.first }.sortedWith(compareBy<Group> { group -> group.ids.map { birthKey(byId[it]) }.minOrNull().orEmpty() }.thenBy { group -> group.ids.map { byId[it]?.fullName.orEmpty() }.minOrNull().orEmpty() })
                // Groups inside a cluster are 26 apart, matching the cursor step used when placing
                // cards.
                val width = groups.sumOf { groupWidth(it).toDouble() }.toFloat() + 26f * (groups.size - 1)
                val anchor = values.mapNotNull { it.second }.firstOrNull()
                Triple(key, groups, width to anchor)
            }.sortedWith(compareBy<Triple<String, List<Group>, Pair<Float, Float?>>>({ it.third.second == null }, { it.third.second ?: Float.MAX_VALUE }, { triple -> triple.second.first().ids.map { birthKey(byId[it]) }.minOrNull().orEmpty() }, { it.first })).let { sorted ->
                buildList<ChildCluster> {
                    var cursor = MARGIN
                    sorted.forEach { (key, groups, measure) ->
                        val (width, anchor) = measure
                        // An anchored cluster wants to center on its anchor. An unanchored one
                        // wants to follow the previous cluster, because cursor runs past each
                        // desired end plus the gap.
                        val desired = anchor?.minus(width / 2f) ?: cursor
                        cursor = maxOf(cursor, desired + width + clusterGap)
                        // El bloque ligado a la persona central pesa más al ajustar posiciones.
                        val favoured = if (depth > 0) key.substringBefore(":").split("|").contains(center) else key == "child:$center"
                        // Priority is 16 for the center's own block, 3 when anchored and 1
                        // otherwise, so fitClusterStarts moves low-priority blocks more.
                        add(ChildCluster(key, groups, anchor, width, desired, if (favoured) 16 else if (anchor != null) 3 else 1))
                    }
                }
            }
            val starts = fitClusterStarts(clusters, clusterGap)
            clusters.forEachIndexed { clusterIndex, cluster ->
                var cursor = starts[clusterIndex]
                // A card's cross position is its cluster start plus index times step, advanced by
                // each earlier group's width and 26. Its lane comes from the row's index in depth
                // order.
                cluster.groups.forEach { group -> group.ids.forEachIndexed { index, id -> crossById[id] = cursor + index * step; laneById[id] = MARGIN + laneOrder.indexOf(depth) * lane }; cursor += groupWidth(group) + 26f }
            }
        }

        val minCross = crossById.values.minOrNull() ?: MARGIN
        // Moves everything forward when packing pushed a card before the margin; cards are never
        // moved back.
        val shift = if (minCross < MARGIN) MARGIN - minCross else 0f
        // x and y swap with orientation: in vertical mode rows run across and lanes go down.
        fun node(id: String): Node { val cross = crossById.getValue(id) + shift; val axis = laneById.getValue(id); return if (vertical) Node(id, cross, axis) else Node(id, axis, cross) }
        val nodes = depthById.keys.map(::node)
        val nodeMap = nodes.associateBy { it.id }
        // Adds one margin past the farthest card; the minimum sizes are applied at return.
        val width = (nodes.maxOfOrNull { it.x + CARD_W } ?: 320f) + MARGIN
        val height = (nodes.maxOfOrNull { it.y + CARD_H } ?: 220f) + MARGIN
        val edges = relevant.filter { it.fromPerson in nodeMap && it.toPerson in nodeMap }.map { Edge(it.fromPerson, it.toPerson, it.type, it.confirmed) }

        val wires = mutableListOf<Wire>()
        fun crossOf(id: String): Float { val node = nodeMap.getValue(id); return if (vertical) node.x + CARD_W / 2f else node.y + CARD_H / 2f }
        fun depthOf(id: String): Float { val node = nodeMap.getValue(id); return if (vertical) node.y + CARD_H / 2f else node.x + CARD_W / 2f }
        fun point(cross: Float, depth: Float) = if (vertical) Point(cross, depth) else Point(depth, cross)
        // Each unordered partner pair appears once, even when both directions are linked.
        val couplePairs = edges.filter { it.kind in partnerTypes }.map { minOf(it.from, it.to) to maxOf(it.from, it.to) }.toSet()
        couplePairs.forEach { (leftId, rightId) ->
            if (leftId !in nodeMap || rightId !in nodeMap) return@forEach
            // Partners in different rows get no couple wire.
            if (depthById[leftId] != depthById[rightId]) return@forEach
            val leftCross = crossOf(leftId)
            val rightCross = crossOf(rightId)
            val startCross = minOf(leftCross, rightCross) + cardLength / 2f
            val startDepth = depthOf(leftId)
            val endCross = maxOf(leftCross, rightCross) - cardLength / 2f
            val endDepth = depthOf(rightId)
            // Cards closer than one card length apart get no couple wire.
            if (abs(leftCross - rightCross) < cardLength) return@forEach
            val relation = edges.firstOrNull { it.kind in partnerTypes && setOf(it.from, it.to) == setOf(leftId, rightId) }
            val kind = if (relation?.kind == "EX_PARTNER") "SEPARATED" else "COUPLE"
            val confirmed = relation?.confirmed ?: true
            // Neighbours within one step (plus 2) get a straight line between facing card edges.
            // Farther couples get a bracket from each card's far edge, running 20 units beyond it,
            // across and back.
            if (abs(leftCross - rightCross) <= step + 2f) {
                wires += Wire(listOf(point(startCross, startDepth), point(endCross, endDepth)), kind, confirmed)
            } else {
                val bridge = depthOf(leftId) + cardBreadth / 2f + 20f
                wires += Wire(
                    listOf(
                        point(leftCross, depthOf(leftId) + cardBreadth / 2f),
                        point(leftCross, bridge),
                        point(rightCross, bridge),
                        point(rightCross, depthOf(rightId) + cardBreadth / 2f),
                    ),
                    kind,
                    confirmed,
                )
            }
        }

        val sameChildEdges = parentEdges.filter { it.toPerson in nodeMap && it.fromPerson in nodeMap }
        data class FamilyKey(val child: String, val adoption: Boolean)
        // One entry per child and adoption flag, holding that child's parent links.
        val groupedFamilies = sameChildEdges.groupBy { link -> FamilyKey(link.toPerson, link.type.startsWith("ADOPTIVE")) }
        // Children with the same parent set and flag merge into one family. Families are ordered
        // by their parents' average position, so serial counts from the leading side.
        val orderedFamilies = groupedFamilies.entries.groupBy { entry ->
            entry.value.map { it.fromPerson }.distinct().sorted().joinToString("|") + ":${entry.key.adoption}"
        }.entries.sortedBy { family -> family.value.first().value.map { crossOf(it.fromPerson) }.average() }
        orderedFamilies.forEachIndexed { serial, parentsEntry ->
            val representative = parentsEntry.value.first().value
            // The first child's parent links stand for the whole family.
            val sources = representative.map { it.fromPerson }.distinct().filter { id -> id in nodeMap }
            val children = parentsEntry.value.map { it.key.child }.distinct().filter { id -> id in nodeMap }.sortedWith(compareBy({ birthKey(byId[it]) }, { byId[it]?.fullName.orEmpty() }))
            if (sources.isEmpty() || children.isEmpty()) return@forEachIndexed
            // The family's wires are confirmed only if every link in it is.
            val confirmed = parentsEntry.value.all { family -> family.value.all { it.confirmed } }
            val sourceCross = sources.map(::crossOf).average().toFloat()
            var sourceDepth = sources.map(::depthOf).average().toFloat()
            val childDepth = children.map(::depthOf).average().toFloat()
            // Sin hijos claramente más abajo que los padres no se dibuja la conexión.
            if (childDepth <= sourceDepth + 0.6f * cardBreadth) return@forEachIndexed
            // Con un solo padre la línea parte del borde de su tarjeta; con varios, del centro.
            if (sources.size < 2) sourceDepth += cardBreadth / 2f
            val childDepthExit = childDepth - cardBreadth / 2f
            // Escalonar la barra de cada familia para que no se encimen.
            val branchDepth = (childDepthExit - sourceDepth) * (serial % 4 * 0.085f + 0.4f) + sourceDepth
            val adoptive = parentsEntry.value.first().key.adoption
            // Drop from the parents' midpoint, or a single parent's edge, down to the bar.
            wires += Wire(listOf(point(sourceCross, sourceDepth), point(sourceCross, branchDepth)), if (adoptive) "ADOPTION" else "FAMILY", confirmed = confirmed)
            // Con varios hijos, una barra horizontal los une a todos.
            if (children.size > 1) {
                val childCrosses = children.map(::crossOf)
                // The bar also spans the parents' position, so the drop always meets it.
                val firstCross = minOf(sourceCross, childCrosses.minOrNull()!!)
                val lastCross = maxOf(sourceCross, childCrosses.maxOrNull()!!)
                wires += Wire(listOf(point(firstCross, branchDepth), point(lastCross, branchDepth)), if (adoptive) "ADOPTION" else "FAMILY", confirmed = confirmed)
            }
            children.forEach { child ->
                val cross = crossOf(child)
                // A single child off to the side gets a short jog along the bar level instead of a
                // full bar.
                if (children.size == 1 && abs(cross - sourceCross) > .01f) wires += Wire(listOf(point(sourceCross, branchDepth), point(cross, branchDepth)), if (adoptive) "ADOPTION" else "FAMILY", confirmed = confirmed)
                // Each child gets a line from the bar to the near edge of its card.
                wires += Wire(listOf(point(cross, branchDepth), point(cross, childDepthExit)), if (adoptive) "ADOPTION" else "FAMILY", confirmed = confirmed)
            }
        }
        // truncated is true when the traversal stopped at MAX_SHOWN.
        return Layout(nodes, edges, width.coerceAtLeast(340f), height.coerceAtLeast(240f), wires, depthById.size >= MAX_SHOWN)
    }
}
