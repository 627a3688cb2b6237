package com.velnerio.feature.inventory.model

import java.text.Normalizer

/**
 * Resolution of a product name to an existing stock row. Matching is
 * token-set with the size tokens required to agree, so a name never crosses
 * into another size, and only an unambiguous match is accepted. When the
 * candidates carry more than one key, no row is chosen.
 */
object StockNames {

    // A number keeps the latin letters or "ℓ" directly after it, so "0.5l" is
    // one token, not "0.5" + "l".
    private val TOKEN = Regex("\\d+(?:[.,]\\d+)?[a-z\u2113]*|[^\\s\\d]+")

    /** Token set of a name, after NFKC normalization and lowercasing. */
    fun tokens(name: String): Set<String> =
        TOKEN.findAll(Normalizer.normalize(name, Normalizer.Form.NFKC).lowercase())
            .map { it.value }
            .toSet()

    // A token that begins with a digit is a size: "1", "0.5", "5l".
    private fun sizes(tokens: Set<String>): Set<String> =
        tokens.filter { it.first().isDigit() }.toSet()

    /**
     * The stock item [name] should post to, or null when [category] has no
     * unambiguous candidate. A category that already holds [name]'s key
     * exactly also yields null.
     */
    fun match(name: String, category: InventoryCategory, rows: List<StockItem>): String? {
        val key = StockText.key(name)
        // An exact key hit is left to the caller, so fuzzy matching only runs for names not yet
        // stored.
        if (rows.any { it.category == category && it.key == key }) return null
        val target = tokens(name)
        // A name with no tokens would be contained in every candidate and match anything.
        if (target.isEmpty()) return null
        val hits = rows
            .filter { it.category == category }
            .filter { row ->
                val candidate = tokens(row.name)
                // Sizes must be equal sets, so "milk 1l" never matches "milk 0.5l"; the name
                // tokens need only nest one way.
                sizes(candidate) == sizes(target) &&
                    (candidate.containsAll(target) || target.containsAll(candidate))
            }
        // Several rows may share one key; they count as one hit, and the first such row's name is
        // returned.
        return hits.map { it.key }.distinct().singleOrNull()
            ?.let { key -> hits.first { it.key == key }.name }
    }

    /**
     * The one category that already knows [name], or null when none does or
     * when two know it.
     *
     * An exact key match in a single category wins; otherwise the result is
     * the single category in which [match] finds a row.
     */
    fun categoryOf(name: String, rows: List<StockItem>): InventoryCategory? {
        val key = StockText.key(name)
        // When two categories both hold the key exactly, this yields null and no fuzzy match is
        // tried.
        val exact = rows.map { it.category }.distinct().singleOrNull { category ->
            rows.any { it.category == category && it.key == key }
        }
        if (exact != null) return exact
        if (rows.any { it.key == key }) return null
        return InventoryCategory.entries.filter { match(name, it, rows) != null }.singleOrNull()
    }
}
