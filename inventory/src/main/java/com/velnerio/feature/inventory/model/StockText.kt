/*
 * Turns item text into stock lines by splitting it into pieces and skipping returns. Each name is
 * cleaned, a trailing multiplier is stripped and any size unit is folded into the name. Lines
 * sharing a normalized key and unit are summed in first-seen order. key folds compatibility forms
 * with NFKC, lowercases and drops all whitespace, so spacing or width never splits one item.
 */
package com.velnerio.feature.inventory.model

import java.text.Normalizer

internal object StockText {
    fun isSizeUnit(unit: String): Boolean = unit.trim().lowercase() in ItemsText.SIZE_UNITS

    fun key(name: String): String =
        Normalizer.normalize(name, Normalizer.Form.NFKC).lowercase().filterNot { it.isWhitespace() }

    fun lines(category: InventoryCategory, itemsText: String?): List<StockLine> {
        val merged = linkedMapOf<Pair<String, String>, StockLine>()
        ItemsText.split(itemsText).forEach { piece ->
            val line = lineOf(category, piece) ?: return@forEach
            val id = line.key to line.unit
            // Pieces with the same key and unit, counts 2 and 3, become one line of 5. Other units
            // stay apart, and the linked map keeps first-seen order.
            merged[id] = merged[id]?.let { current ->
                current.copy(quantity = current.quantity + line.quantity)
            } ?: line
        }
        return merged.values.toList()
    }

    // A piece with a negative count or the "return" marker is not stock.
    fun isReturn(piece: String): Boolean = NEGATIVE_COUNT.containsMatchIn(piece) || piece.contains("반품")

    fun lineOf(category: InventoryCategory, piece: String): StockLine? {
        if (isReturn(piece)) return null
        val item = ItemsText.parsePiece(piece) ?: return null
        return line(category, item)
    }

    fun line(category: InventoryCategory, item: InventoryItem): StockLine? {
        val baseName = stripMultiplier(ItemsText.cleanName(item.name)).ifEmpty { return null }
        val quantity = item.quantity?.takeIf { it.isFinite() }
        // A missing or non-finite quantity counts as one of the default unit. A size quantity
        // joins the name with count one, so each size is its own line.
        val (name, count, unit) = when {
            quantity == null -> Triple(baseName, 1.0, InventoryItem.DEFAULT_UNIT)
            isSizeUnit(item.unit) -> Triple("$baseName ${ItemsText.quantityText(quantity)}${item.unit.trim()}", 1.0, InventoryItem.DEFAULT_UNIT)
            else -> Triple(baseName, quantity, ItemsText.unitOrDefault(item.unit))
        }
        // Zero or negative counts give no line.
        return if (count <= 0.0) null else StockLine(category, key(name), name, count, unit)
    }

    // Drops a trailing multiplication sign; a bare "x" is only dropped after a size.
    fun stripMultiplier(name: String): String {
        val trimmed = name.trim()
        if (TRAILING_SIGN.containsMatchIn(trimmed)) return TRAILING_SIGN.replace(trimmed, "").trim()
        val match = TRAILING_MULTIPLY.find(trimmed) ?: return trimmed
        val before = trimmed.substring(0, match.range.first)
        // A bare x after a non-size, as in "box", stays, since the text before it, "bo", does not
        // end with a size.
        return if (ItemsText.endsWithSize(before.trimEnd())) before.trim() else trimmed
    }

    fun piece(name: String, quantity: Double, unit: String): String = ItemsText.piece(
        InventoryItem(name = name, quantity = quantity, unit = ItemsText.unitOrDefault(unit))
    )

    /**
     * A hyphen, minus sign or en dash before a digit counts as negative only at the start or after
     * a space or parenthesis.
     */
    private val NEGATIVE_COUNT = Regex("(^|[\\s(])[-−–]\\d")
    private val TRAILING_SIGN = Regex("\\s+[*×]$")
    private val TRAILING_MULTIPLY = Regex("\\s*[*×xX]$")
}
