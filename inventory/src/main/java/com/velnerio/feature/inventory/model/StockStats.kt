/*
 * Filters stock items by category and by a search text compared in the same normalized form as
 * item keys. It orders items by category declaration order, then name, then unit, and counts items
 * per category. filter reuses sort, then moves highlighted keys to the front.
 */
package com.velnerio.feature.inventory.model

object StockStats {
    fun filter(
        items: List<StockItem>,
        category: InventoryCategory?,
        query: String = "",
        highlight: Set<String> = emptySet()
    ): List<StockItem> {
        val key = StockText.key(query)
        val shown = sort(items.filter { item ->
            (category == null || item.category == category) &&
                (key.isEmpty() || item.key.contains(key))
        })
        // sortedBy is stable, so highlighted items move ahead and keep their category, name and
        // unit order; keys a, b, c with highlight {c} give c, a, b.
        return if (highlight.isEmpty()) shown else shown.sortedBy { if (it.key in highlight) 0 else 1 }
    }

    fun sort(items: List<StockItem>): List<StockItem> = items.sortedWith(
        compareBy<StockItem> { it.category.ordinal }
            .thenBy { it.name }
            .thenBy { it.unit }
    )

    fun counts(items: List<StockItem>): Map<InventoryCategory, Int> =
        items.groupingBy { it.category }.eachCount()
}
