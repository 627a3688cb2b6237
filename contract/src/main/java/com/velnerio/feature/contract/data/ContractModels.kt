/*
 * Resolves free-form option text to enum-like options, and converts enum sets to and from
 * comma-separated strings. Comparisons use text reduced to lowercase letters and digits.
 * matchOption checks strict rules before looser ones. Both set functions order items by ordinal.
 */
package com.velnerio.feature.contract.data

private fun normalizeOptionText(s: String): String =
    s.lowercase().filter { it.isLetterOrDigit() }

/** Matches labels or names first, then aliases, label prefixes and contained aliases. */
internal fun <T> matchOption(
    raw: String?,
    options: List<T>,
    name: (T) -> String,
    label: (T) -> String,
    aliases: (T) -> List<String>,
): T? {
    if (raw.isNullOrBlank()) return null
    val t = normalizeOptionText(raw)
    // Text with no letters or digits, such as "--", has nothing left to compare.
    if (t.isEmpty()) return null
    options.firstOrNull { normalizeOptionText(label(it)) == t || name(it).lowercase() == t }
        ?.let { return it }
    options.firstOrNull { option -> aliases(option).any { normalizeOptionText(it) == t } }
        ?.let { return it }
    // For example, label "Card" matches text "card 3 months", because that text normalizes to
    // "card3months".
    options.firstOrNull { t.startsWith(normalizeOptionText(label(it))) }?.let { return it }
    // Longest alias contained in the text wins
    return options.flatMap { option ->
        aliases(option).map { option to normalizeOptionText(it) }
    }
        .filter { (_, a) -> a.length >= 2 }
        .sortedByDescending { (_, a) -> a.length }
        .firstOrNull { (_, alias) -> t.contains(alias) }
        ?.first
}

internal fun <T : Enum<T>> decodeSet(stored: String?, find: (String) -> T?): Set<T> =
    if (stored.isNullOrBlank()) emptySet()
    else stored.split(',').mapNotNull { find(it.trim()) }
        .sortedBy { it.ordinal }.toCollection(linkedSetOf())

/**
 * Writes enum names, so decodeSet needs a find that accepts names.
 */
fun Set<Enum<*>>.encodeEnumSet(): String =
    sortedBy { it.ordinal }.joinToString(",") { it.name }
