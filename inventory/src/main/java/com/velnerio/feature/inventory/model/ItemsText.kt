package com.velnerio.feature.inventory.model

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * The inventory stores what a user owns as one short text string:
 * `우유 1개, 날보리 3팩, 계란 (수량 확인)`.
 *
 * This object is the exchange format between that string and
 * `InventoryItem` (name / quantity / unit).
 *
 * Each piece is read as `이름 숫자단위`:
 *
 *  - `계란 (수량 확인)`          → quantity is unknown
 *  - `우유 1개` `사이다 2병`     → quantity with its unit
 *  - `생수 500ml`                → quantity with its unit
 *  - `우유*2개` `사이다*2`       → quantity after an explicit `*`
 *
 * Full-width digits and grouping commas (`12,000`) are accepted. A string no
 * rule can read is kept whole as the name. It is never dropped.
 */
object ItemsText {

    /** Separator used when writing the list out. */
    const val SEPARATOR = ", "

    /** Longest inventory text an edit may grow to; see [fitsEdit]. */
    const val MAX_LENGTH = 5000

    /** Example input. */
    const val EXAMPLE = "예) 떡볶이 1개, 김치만두 3개"

    /** Appended to a name without quantity that would otherwise read back
     * with one. */
    const val NO_QUANTITY_MARK = "(수량 확인)"

    /** Characters that separate the pieces of the list. */
    private val SEPARATORS = setOf(',', '，', '、', '\n', '\r')

    /** Brackets a name may contain: `양배추[2개]`. Listed in the same order
     * as [CLOSE_BRACKETS] so a pair can be matched by position. */
    private const val OPEN_BRACKETS = "([（［"
    private const val CLOSE_BRACKETS = ")]）］"

    /** Units that describe the size of an item rather than a count. */
    val SIZE_UNITS = setOf(
        // metric
        "ml", "l", "ℓ", "cc", "kg", "g", "mg", "oz", "lb",
        "cm", "mm", "m",
        // Korean
        "리터", "밀리", "키로", "킬로", "그램", "인분", "입", "매", "구",
    )

    /** The text ends in a number and a size unit (`2리터`, `500g`). */
    fun endsWithSize(text: String): Boolean = ENDS_WITH_SIZE.containsMatchIn(text)

    // Whether the mark at `index` is a multiplier rather than part of the name.
    // Right after a size (`2kg*3`) it always is; after a Latin letter it never is;
    // after a digit only as `*` or `×` directly followed by a digit.
    private fun multiplies(piece: String, index: Int): Boolean {
        // A mark at the very start has nothing before it and is always taken as a multiplier.
        val before = piece.getOrNull(index - 1) ?: return true
        val sign = piece[index]
        // Size units come first, so in `2kg*3` the `*` multiplies even though a digit-like unit
        // precedes it.
        if (endsWithSize(piece.substring(0, index).trimEnd())) return true
        val letter = before in 'A'..'Z' || before in 'a'..'z'
        if (letter) return false
        if (before.isDigit()) {
            // `2*3` counts, `2x3` does not.
            return (sign == '*' || sign == '×') && piece.getOrNull(index + 1)?.isDigit() == true
        }
        return true
    }

    fun parse(text: String?): List<InventoryItem> =
        split(text).mapNotNull { parsePiece(it) }

    /**
     * Splitters *inside brackets are part of the name*. Otherwise
     * `난민[남자,여자]2개` splits into two items. A newline always splits.
     *
     * What counts as a split at a point is [isSplitAt]; [safeName] uses the very same
     * rule.
     */
    fun split(text: String?): List<String> {
        if (text.isNullOrBlank()) return emptyList()
        val brackets = Brackets.of(text)
        val pieces = mutableListOf<String>()
        val current = StringBuilder()
        for (index in text.indices) {
            if (isSplitAt(text, index, brackets)) {
                current.toString().trim().takeIf { it.isNotEmpty() }?.let(pieces::add)
                current.setLength(0)
            } else {
                current.append(text[index])
            }
        }
        current.toString().trim().takeIf { it.isNotEmpty() }?.let(pieces::add)
        return pieces
    }

    fun parsePiece(raw: String): InventoryItem? {
        // Digits are normalised before any regex runs, because the patterns only match ASCII
        // digits.
        var t = normalizeDigits(raw).replace(WHITESPACE, " ").trim()
        t = BULLET.replaceFirst(t, "").trim()
        if (t.isEmpty()) return null

        // `(수량 확인)` marks an item whose amount has not been measured yet,
        // so it is read as no quantity, never as a quantity of "확인".
        NO_QUANTITY_SUFFIX.find(t)?.let { hit ->
            val name = t.substring(0, hit.range.first).trim()
            if (name.isNotEmpty()) return InventoryItem(name, null, "")
        }

        // `이름 x 개수` — only when [multiplies] accepts the mark.
        MULTIPLIER.find(t)?.let { hit ->
            if (multiplies(t, hit.range.first)) {
                val name = cleanItemName(t.substring(0, hit.range.first))
                parseNumber(hit.groupValues[1])
                    ?.takeIf { name.isNotEmpty() }
                    ?.let { return InventoryItem(name, it, unitOf(hit.groupValues[2])) }
            }
        }

        // `이름 숫자단위` — `브루스타올 1개`, `날보리 3팩`.
        TRAILING_QUANTITY.find(t)?.let { hit ->
            // Brackets around the quantity must be balanced, and the number must
            // not be glued to a non-hangul letter or a dot.
            val openBracket = hit.groupValues[1].isNotEmpty()
            val closeBracket = hit.groupValues[4].isNotEmpty()
            val matchStart = hit.range.first
            // Accepts the match when the character before it is hangul or absent, or is neither a
            // letter nor a dot. So `우유1개` and `우유 1개` read a quantity, while `abc1개` and `v1.2`
            // keep the number in the name.
            val quantityCanStart = t.getOrNull(matchStart - 1)?.let(::isHangul) != false ||
                t.getOrNull(matchStart - 1)?.isLetter() == false &&
                t.getOrNull(matchStart - 1) != '.'
            val name = cleanItemName(t.substring(0, matchStart))
            parseNumber(hit.groupValues[2])
                ?.takeIf { openBracket == closeBracket }
                ?.takeIf { quantityCanStart && name.isNotEmpty() }
                ?.let { return InventoryItem(name, it, unitOf(hit.groupValues[3])) }
        }

        // Anything else is kept whole as the name.
        return InventoryItem(t, null, "")
    }

    fun format(items: List<InventoryItem>): String =
        items.filter { it.name.isNotBlank() }
            .map(::piece)
            .filter { it.isNotEmpty() }
            .joinToString(SEPARATOR)

    /** A single piece of the list, or "" when its name is empty. */
    fun piece(item: InventoryItem): String {
        // A NaN or infinite quantity is treated as no quantity.
        val quantity = item.quantity?.takeIf { it.isFinite() }
        if (quantity == null) {
            // A name that would read back with a quantity gets the mark.
            val name = safeName(item.name)
            if (name.isEmpty()) return ""
            // Round-trip check: a name like `사이다 2병` with no quantity would read back as 2 병, so
            // the mark is appended to keep the quantity empty.
            val readBack = parsePiece(name)
            return if (readBack?.quantity != null) "$name $NO_QUANTITY_MARK" else name
        }
        // A unit that is not one short word is partly or wholly moved into the name, so that the
        // written piece parses back to the same unit.
        val (writtenUnit, inName) = writtenUnit(item.unit)
        val name = safeName(if (inName.isEmpty()) item.name else "${item.name} $inName")
        if (name.isEmpty()) return ""
        return "$name ${quantityText(quantity)}$writtenUnit"
    }

    /** A quantity as text, rounded to three decimals. `500.0` and `500` are the same
     * thing and are written as `500`. */
    fun quantityText(value: Double): String {
        if (value.isNaN() || value.isInfinite()) return ""
        // For example, 1.23456 becomes `1.235`, and 500.0 becomes `500`. toPlainString avoids
        // exponent forms such as `5E+2`.
        return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    }

    fun unitOrDefault(unit: String?): String = unit?.trim().orEmpty().ifEmpty { DEFAULT_UNIT }

    /** Trims the name and collapses its whitespace to single spaces. */
    fun cleanName(name: String): String = name.trim().replace(WHITESPACE, " ")

    /**
     * The name, made safe to write into the list: stray brackets and anything [split]
     * would split at become spaces, and a leading bullet and trailing punctuation are
     * removed.
     */
    fun safeName(name: String): String {
        val clean = cleanName(name)
        if (clean.isEmpty()) return clean
        val brackets = Brackets.of(clean)
        val out = StringBuilder(clean.length)
        for (i in clean.indices) {
            val ch = clean[i]
            // Only unmatched brackets are blanked out; matched pairs stay, so `양배추[2개]` keeps its
            // brackets.
            val stray = (ch in OPEN_BRACKETS || ch in CLOSE_BRACKETS) && !brackets.matched[i]
            out.append(if (stray || isSplitAt(clean, i, brackets)) ' ' else ch)
        }
        // safeName uses the same bracket and split rules as split, so a written name never splits
        // into two pieces when it is read back.
        return cleanItemName(BULLET.replaceFirst(cleanName(out.toString()), ""))
    }

    /**
     * Replaces one piece, everything else untouched and in order. An empty [piece]
     * removes it; an index out of range leaves the text unchanged.
     */
    fun replacePiece(text: String, index: Int, piece: String): String {
        val pieces = split(text)
        if (index !in pieces.indices) return text
        val value = cleanName(piece)
        val next = pieces.toMutableList()
        // An empty replacement removes the piece, so the list shrinks by one and later indices
        // shift down.
        if (value.isEmpty()) next.removeAt(index) else next[index] = value
        return next.joinToString(SEPARATOR)
    }

    /**
     * Whether [updated] may be written over [current]: it fits in [MAX_LENGTH], or it
     * is not longer than what is already there.
     */
    fun fitsEdit(current: String, updated: String): Boolean =
        updated.length <= MAX_LENGTH || updated.length <= current.length

    /** Appends a piece to the list; an empty one leaves the text unchanged. */
    fun addPiece(text: String, piece: String): String {
        val cleaned = cleanName(piece)
        if (cleaned.isEmpty()) return text
        return (split(text) + cleaned).joinToString(SEPARATOR)
    }

    /** Joins the non-empty lines of the text into one line. */
    fun singleLine(text: String): String {
        val lines = text.split('\n', '\r').map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.size <= 1) return lines.firstOrNull().orEmpty()
        return buildString {
            lines.forEachIndexed { index, line ->
                if (index > 0) {
                    // A trailing separator before the newline must not turn into ", ,".
                    if (lastOrNull()?.let(SEPARATORS::contains) == true) append(' ') else append(SEPARATOR)
                }
                append(line)
            }
        }
    }

    /**
     * The list as one line, cut to [maxChars] with an ellipsis when it is longer.
     */
    fun short(text: String, maxChars: Int = 60): String {
        val one = singleLine(text)
        if (one.length <= maxChars) return one
        // Separators and spaces are trimmed before the ellipsis, so the result does not end in ",
        // …". The result can be maxChars + 1 characters long.
        return one.take(maxChars).trimEnd(',', ' ', '·') + "…"
    }

    /**
     * The unit to write after the number, and the text that has to be joined to the name.
     *
     * A unit that is a plain word ([CLEAN_UNIT]) is written as it is. Otherwise its
     * leading word is written as the unit when what follows starts with neither a letter
     * nor a digit, and the rest goes to the name; in every other case the default unit is
     * written and the whole unit goes to the name.
     */
    private fun writtenUnit(raw: String?): Pair<String, String> {
        val unit = raw?.let(::cleanName).orEmpty()
        if (unit.isEmpty()) return DEFAULT_UNIT to ""
        if (CLEAN_UNIT.matches(unit)) return unit to ""
        // Piece units are written as the default unit, matching unitOf on the read side.
        if (unit.lowercase(Locale.ROOT) in PIECE_UNITS) return DEFAULT_UNIT to ""
        val head = LEADING_UNIT.find(unit)?.value
        val tail = head?.let { unit.substring(it.length) }.orEmpty()
        // For `팩(대)`, head is `팩` and tail `(대)` starts with a bracket, so `팩` is written as the
        // unit and `(대)` joins the name. For `팩2`, the tail starts with a digit and the default
        // unit is used instead.
        return if (head != null && tail.isNotEmpty() && !tail.first().isLetterOrDigit()) {
            head to tail.trim()
        } else {
            DEFAULT_UNIT to unit
        }
    }

    /**
     * A newline always splits; the other separators only outside brackets.
     */
    private fun isSplitAt(text: String, index: Int, brackets: Brackets): Boolean =
        when (val ch = text[index]) {
            '\n', '\r' -> true
            else -> ch in SEPARATORS && !brackets.inside[index] &&
                // The comma of `12,000` is part of the number.
                (ch != ',' || !isGroupingComma(text, index))
        }

    /**
     * Where the text is inside a matched bracket pair, and which brackets are matched.
     * Opening and closing have to be of the same kind: a `(` closed by `]` is not
     * matched. A newline drops every bracket still open.
     */
    private class Brackets(val inside: BooleanArray, val matched: BooleanArray) {
        companion object {
            fun of(text: String): Brackets {
                // depth is a difference array: +1 just after an opening bracket and -1 at its
                // matched closing one, so the running sum is positive strictly between the pair.
                // It has one extra slot because top + 1 can equal text.length.
                val depth = IntArray(text.length + 1)
                val matched = BooleanArray(text.length)
                val stack = ArrayDeque<Int>() // indices of the open brackets, for the match
                for (i in text.indices) {
                    val ch = text[i]
                    val open = OPEN_BRACKETS.indexOf(ch)
                    val close = CLOSE_BRACKETS.indexOf(ch)
                    when {
                        // Brackets never match across a line, so a newline always splits, as split
                        // documents.
                        ch == '\n' || ch == '\r' -> stack.clear()
                        open >= 0 -> stack.addLast(i)
                        close >= 0 -> {
                            val top = stack.lastOrNull()
                            // A closing bracket only matches the newest open one of the same kind;
                            // a mismatched one is left unmatched and the open one stays on the
                            // stack.
                            if (top != null && OPEN_BRACKETS.indexOf(text[top]) == close) {
                                stack.removeLast()
                                matched[top] = true
                                matched[i] = true
                                depth[top + 1] += 1
                                depth[i] -= 1
                            }
                        }
                    }
                }

                val inside = BooleanArray(text.length)
                var level = 0
                // The running sum of depth; for `a(b)c` the level is 1 only at `b`, so the
                // brackets themselves count as outside.
                for (i in text.indices) {
                    level += depth[i]
                    inside[i] = level > 0
                }
                return Brackets(inside, matched)
            }
        }
    }

    /**
     * Removes trailing whitespace, colons, dashes and `=` from a name.
     */
    private fun cleanItemName(s: String): String = s.replace(TRAILING_PUNCTUATION, "").trim()

    /** A comma after a digit and followed by exactly three digits is part of a number. */
    private fun isGroupingComma(text: String, index: Int): Boolean {
        // Full-width digits count here because split runs before normalizeDigits.
        if (index == 0 || !text[index - 1].isAsciiDigit()) return false
        repeat(3) { if (text.getOrNull(index + 1 + it)?.isAsciiDigit() != true) return false }
        // A fourth digit means the comma is not grouping, so `1,2345` splits while `12,000` does
        // not.
        return text.getOrNull(index + 4)?.isAsciiDigit() != true
    }

    /** The usual half-width digit, as well as a full-width one. */
    private fun Char.isAsciiDigit(): Boolean = this in '0'..'9' || this in '０'..'９'

    /** Full-width digits map to half-width ones. */
    private fun normalizeDigits(text: String): String = buildString(text.length) {
        for (ch in text) {
            append(if (ch in '０'..'９') ('0' + (ch.code - '０'.code)) else ch)
        }
    }

    private fun isHangul(ch: Char): Boolean = ch in '\uac00'..'\ud7a3' || ch in '\u3131'..'\u318e'

    /**
     * Grouping commas are removed, so `12,000` becomes 12000.0. Infinite results are rejected.
     */
    private fun parseNumber(text: String): Double? =
        text.replace(",", "").toDoubleOrNull()?.takeIf { it.isFinite() }

    /** An empty unit and the piece units (`ea`, `pcs`) become the default unit. */
    private fun unitOf(written: String): String {
        val unit = written.trim()
        if (unit.isEmpty()) return DEFAULT_UNIT
        return if (unit.lowercase(Locale.ROOT) in PIECE_UNITS) DEFAULT_UNIT else unit
    }

    /** List bullets and numbering in front of a piece. */
    private val BULLET = Regex("""^(?:[-*•▪◦‣⁃]+|\d{1,2}[.)])\s+""")

    /**
     * Characters at the end of a name that are punctuation, not text.
     */
    private val TRAILING_PUNCTUATION = Regex("""[\s:：\-–=]+$""")

    private val WHITESPACE = Regex("""\s+""")

    /** Unit written when none is given. */
    private const val DEFAULT_UNIT = InventoryItem.DEFAULT_UNIT

    /**
     * The no-quantity mark at the end of a piece, also in the forms `(수량 미확인)`
     * and `(수량 확인 필요)`, with or without a space before it.
     */
    private val NO_QUANTITY_SUFFIX =
        Regex("""\s*\(\s*수량\s*(?:미확인|확인(?:\s*필요)?)\s*\)$""")

    /** `x`, `×` or `*` followed by a number and an optional unit at the end — `양배추 x2`, `우유*2개`. */
    private val MULTIPLIER =
        Regex("""[xX×*]\s*(\d[\d,]*(?:\.\d+)?)\s*($UNIT_CHARS{1,6})?$""")

    /** One unit character: a hangul syllable, a hangul jamo or a Latin letter. */
    private const val UNIT_CHARS = "[\uac00-\ud7a3\u3131-\u318eA-Za-z]"

    /** Written units that mean a count of pieces. */
    private val PIECE_UNITS = setOf("ea", "e/a", "pcs", "pc", "piece", "pieces")

    /** An optionally bracketed number and unit at the end of a piece. */
    private val TRAILING_QUANTITY =
        Regex("""(\(?)(\d[\d,]*(?:\.\d+)?)\s*($UNIT_CHARS{1,6})?(\)?)$""")

    /** A unit that is one short word. */
    private val CLEAN_UNIT = Regex("^$UNIT_CHARS{1,6}$")

    /** The word at the start of a unit. */
    private val LEADING_UNIT = Regex("^$UNIT_CHARS{1,6}")

    /** A number followed by a size unit at the end; longer units are tried first. */
    private val ENDS_WITH_SIZE = Regex(
        """\d(?:[.,]\d+)?\s*(?:${SIZE_UNITS.sortedByDescending { it.length }.joinToString("|")})$""",
        RegexOption.IGNORE_CASE,
    )
}
