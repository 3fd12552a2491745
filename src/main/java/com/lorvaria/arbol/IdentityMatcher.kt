/*
 * Finds people who are probably the same person by comparing normalized names, birth years and
 * sex. plausible is the shared test. suggestExisting uses it to pair the account's own records
 * with records by other authors. suggestIncoming uses it to collect matching local records for
 * each incoming person. year feeds both plausible and the ordering of candidates.
 */
package com.lorvaria.arbol

import java.text.Normalizer
import java.util.Locale

object IdentityMatcher {
    data class Candidate(val localId: String, val localName: String, val localBirth: String)
    data class Suggestion(
        val receivedId: String,
        val receivedName: String,
        val receivedBirth: String,
        val candidates: List<Candidate>
    )
    data class PairSuggestion(
        val primaryId: String,
        val duplicateId: String,
        val primaryName: String,
        val duplicateName: String,
        val primaryBirth: String,
        val duplicateBirth: String
    )

    fun normalizedName(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFD)
        .replace(Regex(""), "").lowercase(Locale.ROOT)
        .replace(Regex(""), " ").trim().replace(Regex(""), " ")

    /**
     * Returns the year text in two cases: the date is a single part that passes the pattern, or
     * the last of two or more parts passes it. Otherwise it returns null, which plausible treats
     * as no conflict.
     */
    fun year(date: String): String? {
        val p = date.trim().replace('/', '-').split(*charArrayOf())
        if (p.size == 1 && p[0].matches(Regex(""))) return p[0]
        if (p.size >= 2 && p.last().matches(Regex(""))) return p.last()
        return null
    }

    fun plausible(a: Person, b: Person): Boolean {
        // A record never matches itself, and a trashed record on either side never matches.
        if (a.id == b.id || a.trashed || b.trashed) return false
        val na = normalizedName(a.fullName).split(*charArrayOf()).filter { it.isNotBlank() }
        val nb = normalizedName(b.fullName).split(*charArrayOf()).filter { it.isNotBlank() }
        if (na.isEmpty() || nb.isEmpty()) return false
        val exact = na == nb
        // Names match if the token lists are equal. They also match if both lists have at least
        // three tokens with the same first token and the same last two. So a four-token and a
        // three-token list that share those pass.
        val compatible = na.size >= 3 && nb.size >= 3 && na.first() == nb.first() && na.takeLast(2) == nb.takeLast(2)
        if (!exact && !compatible) return false
        val ya = year(a.birth); val yb = year(b.birth)
        // Years block a match only when both are known and differ.
        if (ya != null && yb != null && ya != yb) return false
        // This value on either side accepts any sex.
        if (a.sex == "No Especificado" || b.sex == "No Especificado") return true
        return a.sex == b.sex
    }

    fun suggestExisting(people: List<Person>, account: String): List<PairSuggestion> {
        val ownCandidates = people.filter {
            it.originalAuthor == account && it.permission == "" && !it.trashed
        }
        val candidatesToAttach = people.filter {
            it.originalAuthor != account && !it.trashed
        }
        // The account's own record is always primary and the other author's record is the
        // duplicate. Results are sorted by primary name, then duplicate name.
        return candidatesToAttach.flatMap { candidate ->
            ownCandidates.filter { local -> plausible(candidate, local) }.map { local ->
                PairSuggestion(
                    local.id,
                    candidate.id,
                    local.fullName,
                    candidate.fullName,
                    local.birth,
                    candidate.birth
                )
            }
        }.sortedWith(compareBy({ it.primaryName }, { it.duplicateName }))
    }

    /**
     * Incoming ids in knownSources are skipped, and incoming people with no plausible local match
     * are dropped.
     */
    fun suggestIncoming(
        incoming: List<Person>,
        local: List<Person>,
        account: String,
        knownSources: Set<String> = emptySet()
    ): List<Suggestion> = incoming.asSequence()
        .filterNot { knownSources.contains(it.id) }
        .mapNotNull { source ->
            val candidates = local
                .filter { it.originalAuthor == account && it.permission == "" && plausible(source, it) }
                .sortedWith(compareByDescending<Person> { year(it.birth) != null }.thenBy { it.fullName })
                .map { Candidate(it.id, it.fullName, it.birth) }
            if (candidates.isEmpty()) null else Suggestion(source.id, source.fullName, source.birth, candidates)
        }.toList()
}
