/*
 * Chooses the people and relationships offered for a donation. select drops trashed people,
 * gathers ids with a generation distance from the start according to the scopes, removes excluded
 * ids, and sorts by distance then full name. It then splits the rest by PermissionRules.canDonate
 * for the owner, and keeps a relationship only when both ends were included and canDonate allows
 * the link.
 */
package com.lorvaria.arbol

internal object DonationPreview {
    const val ALL = "Todos"
    const val FAMILY_NEAR = "Familia cercana"
    val SCOPES = listOf(ALL, "Antepasados", "Descendientes", FAMILY_NEAR)
    private const val EXPANSION_LIMIT = 5_000

    data class Result(
        val included: List<Person>,
        val blocked: List<Person>,
        val relations: List<FamilyRelationship>,
    )

    /**
     * Returns the start, its parents, all children of any of those parents (so half-siblings too),
     * and current or former partners of anyone in that set. The result is empty when the start is
     * not visible. Partners are found in a single pass, so a partner's partner is not added.
     */
    internal fun nearestFamily(
        start: String,
        byId: Map<String, Person>,
        links: List<FamilyRelationship>,
    ): Set<String> {
        if (!byId.containsKey(start)) return emptySet()
        val parents = links.asSequence()
            .filter { it.type in FamilyGraph.parentTypes && it.toPerson == start }
            .map(FamilyRelationship::fromPerson).toSet()
        // Hermanos: otros hijos de los mismos padres.
        val siblings = if (parents.isEmpty()) emptySet() else links.asSequence()
            .filter { it.type in FamilyGraph.parentTypes && it.fromPerson in parents && it.toPerson != start }
            .map(FamilyRelationship::toPerson).filter(byId::containsKey).toSet()
        val family = mutableSetOf(start).apply {
            addAll(parents.filter(byId::containsKey))
            addAll(siblings)
        }
        // Las parejas vigentes o históricas son vínculos familiares de primer grado.
        family.addAll(links.asSequence()
            .filter { it.type in setOf("PARTNER", "EX_PARTNER") && (it.fromPerson in family || it.toPerson in family) }
            .mapNotNull { link ->
                when {
                    link.fromPerson in family -> link.toPerson
                    link.toPerson in family -> link.fromPerson
                    else -> null
                }
            }
            .filter(byId::containsKey)
            .toSet())
        return family
    }

    fun select(
        people: List<Person>,
        links: List<FamilyRelationship>,
        owner: String,
        start: String,
        direction: String,
        generations: Int,
        excluded: Set<String>,
    ): Result = select(people, links, owner, start, setOf(direction), generations, excluded)

    /** Selección compuesta y reproducible: dirección y familia cercana combinables. */
    fun select(
        people: List<Person>,
        links: List<FamilyRelationship>,
        owner: String,
        start: String,
        directions: Set<String>,
        generations: Int,
        excluded: Set<String>,
    ): Result {
        val visible = people.filterNot(Person::trashed)
        val byId = visible.associateBy(Person::id)
        if (!byId.containsKey(start) || directions.isEmpty()) return Result(emptyList(), emptyList(), emptyList())
        val selected = mutableMapOf(start to 0)
        if (ALL in directions) {
            // ALL takes every visible person at distance 1, with the start at 0, ignoring
            // generations and the other scopes.
            byId.keys.forEach { selected[it] = if (it == start) 0 else 1 }
        } else {
            if (FAMILY_NEAR in directions) nearestFamily(start, byId, links).forEach { if (it != start) selected[it] = 1 }
            listOf("Antepasados", "Descendientes").filter { it in directions }.forEach { direction ->
                val seen = mutableMapOf(start to 0)
                val queue = ArrayDeque(listOf(start))
                // The walk stops once 5 000 ids are seen in that direction, even with unvisited
                // nodes still queued.
                while (queue.isNotEmpty() && seen.size < EXPANSION_LIMIT) {
                    val current = queue.removeFirst()
                    val depth = seen.getValue(current)
                    // generations counts the start's own level. With 1 only the start stays; with
                    // 2 its parents or children are added but not expanded; 0 or less also leaves
                    // only the start.
                    if (depth >= generations - 1) continue
                    links.asSequence()
                        .filter { it.type in FamilyGraph.parentTypes }
                        .filter { if (direction == "Antepasados") it.toPerson == current else it.fromPerson == current }
                        .map { if (direction == "Antepasados") it.fromPerson else it.toPerson }
                        .filter { it in byId && seen.putIfAbsent(it, depth + 1) == null }
                        .forEach { id -> queue.add(id); selected.merge(id, depth + 1) { a, b -> minOf(a, b) } }
                }
            }
        }
        val candidates = selected.keys.mapNotNull(byId::get).filterNot { it.id in excluded }
            .sortedWith(compareBy({ selected[it.id] }, { it.fullName }))
        val included = candidates.filter { PermissionRules.canDonate(it, owner) }
        val ids = included.map(Person::id).toSet()
        val relations = links.filter {
            it.fromPerson in ids && it.toPerson in ids && PermissionRules.canDonate(it, owner)
        }
        // Blocked holds the candidates that canDonate refused; excluded ids appear in neither
        // list.
        val blocked = candidates.filterNot { it.id in ids }
        return Result(included, blocked, relations)
    }
}
