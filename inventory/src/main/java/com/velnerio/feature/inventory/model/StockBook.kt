/*
 * Reconciles stock rows with the item lines parsed from a record's text. planLines does the core
 * work: it merges a record's lines, refills that record's previous links first, and puts any
 * remainder on an existing or new row. It then turns the difference between new and old links into
 * quantity changes, deletions and lastInDate updates. plan parses a source before calling it, and
 * seedLines replays records in order through planLines to build rows and links from nothing.
 */
package com.velnerio.feature.inventory.model

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object StockBook {
    fun keys(source: StockSource?): Set<String> = source
        ?.let { StockText.lines(it.category, it.itemsText).map(StockLine::key) }
        .orEmpty()
        .toSet()

    /**
     * A specific line keeps its own unit. A generic line takes the default unit if any matching
     * row uses it, otherwise the unit of the single matching row; with zero or several non-default
     * matches it falls back to the default.
     */
    fun resolveUnit(line: StockLine, rows: Collection<StockRowId>): String {
        if (!line.generic) return line.unit
        val matches = rows.filter { it.category == line.category && it.key == line.key }
        if (matches.any { it.unit == InventoryItem.DEFAULT_UNIT }) return InventoryItem.DEFAULT_UNIT
        return matches.singleOrNull()?.unit ?: InventoryItem.DEFAULT_UNIT
    }

    fun plan(recordId: Long, old: List<StockLink>, source: StockSource?, rows: List<StockItem>, others: Map<Long, List<LocalDate?>>, now: Long): StockPlan {
        val lines = source?.let { StockText.lines(it.category, it.itemsText) }.orEmpty()
        return planLines(recordId, old, lines, source?.date, rows, others, now)
    }

    fun planLines(recordId: Long, old: List<StockLink>, lines: List<StockLine>, date: LocalDate?, rows: List<StockItem>, others: Map<Long, List<LocalDate?>>, now: Long): StockPlan {
        val want = mergeLines(lines)
        val byRow = rows.associateBy { it.id }.toMutableMap()
        // New rows get negative temporary ids until they are saved.
        var temp = -1L
        // Reuses a row with the same category, key and resolved unit, or creates one with
        // temporary ids -1, -2 and so on and zero quantity. Quantity reaches the row later,
        // through the deltas.
        fun place(line: StockLine): Long {
            val unit = resolveUnit(line, byRow.values.map { it.rowId })
            val id = StockRowId(line.category, line.key, unit)
            byRow.values.firstOrNull { it.rowId == id }?.let { return it.id }
            val item = StockItem(id = temp--, category = line.category, key = line.key, name = line.name, quantity = 0.0, unit = unit, updatedAt = now)
            byRow[item.id] = item
            return item.id
        }

        val byLine = old.groupBy { it.line }
        val links = mutableListOf<StockLink>()
        // Specific lines are placed before generic ones.
        (want.filterNot { it.generic } + want.filter { it.generic }).forEach { line ->
            val key = StockLineId(line.category, line.key, line.unit)
            var rest = line.quantity
            // Links with a null rowId sort last, so earlier row links are refilled first, each up
            // to its old quantity. Example: old links of 3 to row 5 and 2 without a row, and a new
            // quantity of 4, give 3 to row 5 and 1 without a row.
            val previous = byLine[key].orEmpty().sortedBy { it.rowId == null }
            previous.forEach {
                if (rest <= 0.0) return@forEach
                val qty = minOf(rest, it.quantity)
                links += StockLink(recordId, it.rowId, key, qty)
                rest -= qty
            }
            if (rest > 0.0) {
                // The remainder goes to the first previous row that still exists, so growth stays
                // on the row the record used before.
                val target = previous.firstOrNull { it.rowId != null && it.rowId in byRow }?.rowId ?: place(line)
                links += StockLink(recordId, target, key, rest)
            }
        }
        // Links are summed per row and line, and zero totals are dropped.
        val merged = links.groupBy { it.rowId to it.line }.map { (k, v) -> StockLink(recordId, k.first, k.second, v.sumOf { it.quantity }) }.filter { it.quantity > 0.0 }
        // Each row's delta is its new linked quantity minus its old one; links without a row add
        // nothing. Example: row 5 goes from 3 to 4, giving +1.
        val deltas = buildMap {
            merged.forEach { row -> row.rowId?.let { this[it] = (this[it] ?: 0.0) + row.quantity } }
            old.forEach { row -> row.rowId?.let { this[it] = (this[it] ?: 0.0) - row.quantity } }
        }
        val dirty = mutableSetOf<Long>()
        deltas.forEach { (id, delta) ->
            if (delta == 0.0) return@forEach
            val row = byRow[id] ?: return@forEach
            // Quantity is clamped at zero, so removing more than a row holds leaves 0.
            byRow[id] = row.copy(quantity = (row.quantity + delta).coerceAtLeast(0.0), updatedAt = now)
            dirty += id
        }
        val deletes = mutableListOf<StockItem>()
        val linked = merged.mapNotNull { it.rowId }.toSet()
        (linked + old.mapNotNull { it.rowId }).forEach { id ->
            val row = byRow[id] ?: return@forEach
            val list = others[id].orEmpty()
            // A row is removed only when no other record refers to it, this record no longer links
            // it, and it is empty. Rows with temporary ids are dropped without being reported as
            // deletes.
            if (list.isEmpty() && id !in linked && row.quantity <= 0.0) {
                if (id > 0) deletes += row
                byRow.remove(id)
                dirty.remove(id)
                return@forEach
            }
            // lastInDate is the latest of the other records' dates, plus this record's date when
            // it links the row. Null dates never replace a real one.
            var newest = list.fold<LocalDate?, LocalDate?>(null) { acc, next -> latest(acc, next) }
            if (id in linked) newest = latest(newest, date)
            if (newest != row.lastInDate) {
                byRow[id] = row.copy(lastInDate = newest, updatedAt = now)
                dirty += id
            }
        }
        // Upserts are the changed rows that survived deletion.
        return StockPlan(dirty.mapNotNull { byRow[it] }, deletes, merged)
    }

    fun seed(records: List<Pair<Long, StockSource>>, now: Long): Pair<List<StockItem>, List<StockLink>> =
        seedLines(records.map { (id, source) -> SeedRecord(id, StockText.lines(source.category, source.itemsText), source.date) }, now)

    fun seedLines(records: List<SeedRecord>, now: Long): Pair<List<StockItem>, List<StockLink>> {
        val rows = linkedMapOf<Long, StockItem>()
        val keys = mutableMapOf<String, MutableList<Long>>()
        val dates = mutableMapOf<Long, MutableList<LocalDate?>>()
        var nextId = 1L
        val links = mutableListOf<StockLink>()
        records.forEach { record ->
            val candidates = record.lines.map(StockLine::key).toSet().flatMap { keys[it].orEmpty() }.mapNotNull(rows::get)
            val plan = planLines(record.recordId, emptyList(), record.lines, record.date, candidates, candidates.associate { it.id to dates[it.id].orEmpty() }, now)
            // Maps temporary (negative) ids to the final ones.
            val ids = mutableMapOf<Long, Long>()
            plan.deletes.forEach { rows.remove(it.id) }
            plan.upserts.forEach { row ->
                val id = if (row.id < 0) nextId++.also { ids[row.id] = it } else row.id
                if (row.id < 0) keys.getOrPut(row.key) { mutableListOf() }.add(id)
                rows[id] = row.copy(id = id)
            }
            plan.links.forEach { link ->
                val id = link.rowId?.let { ids.getOrDefault(it, it) }
                links += link.copy(rowId = id)
                id?.let { dates.getOrPut(it) { mutableListOf() }.add(record.date) }
            }
        }
        return rows.values.toList() to links
    }

    /**
     * Lines sharing category, key and unit collapse into the first one, with their quantities
     * summed.
     */
    fun mergeLines(lines: List<StockLine>): List<StockLine> = lines
        .groupBy { Triple(it.category, it.key, it.unit) }
        .map { (_, group) -> group.reduce { a, b -> a.copy(quantity = a.quantity + b.quantity) } }

    /**
     * Null-tolerant maximum; on equal dates a is kept.
     */
    fun latest(a: LocalDate?, b: LocalDate?): LocalDate? = when {
        a == null -> b
        b == null -> a
        b.isAfter(a) -> b
        else -> a
    }

    /**
     * Without a date, the creation instant is converted to a calendar date in the given zone.
     */
    fun effectiveDate(date: LocalDate?, createdAt: Long, zone: ZoneId = ZoneId.systemDefault()): LocalDate = date ?: Instant.ofEpochMilli(createdAt).atZone(zone).toLocalDate()

    data class SeedRecord(val recordId: Long, val lines: List<StockLine>, val date: LocalDate?)
}
