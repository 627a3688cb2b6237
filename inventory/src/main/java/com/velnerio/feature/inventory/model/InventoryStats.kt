package com.velnerio.feature.inventory.model

import com.velnerio.core.common.KoreanFormat
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * Pure analysis of [InventoryRecord] lists.
 *
 * [InventoryTotals.totalAmount] is the sum of recorded amounts with missing ones
 * treated as 0; [InventoryTotals.missingAmountCount] tells how many were missing.
 */
object InventoryStats {

    /** Newest-first; ties resolve by the later-created record first, then the higher id. */
    fun sortNewestFirst(records: List<InventoryRecord>, zone: ZoneId = ZoneId.systemDefault()): List<InventoryRecord> =
        records.sortedWith(
            compareByDescending<InventoryRecord> { it.effectiveDate(zone).toEpochDay() }
                .thenByDescending { it.createdAt }
                .thenByDescending { it.id },
        )

    /**
     * totalAmount and missingAmountCount together let callers tell a real zero from missing prices,
     * e.g. amounts [5000, null] give total 5000 with 1 unpriced.
     */
    fun totals(records: List<InventoryRecord>): InventoryTotals = InventoryTotals(
        count = records.size,
        totalAmount = records.sumOf { it.totalAmount ?: 0L },
        missingAmountCount = records.count { it.totalAmount == null },
    )

    fun inPeriod(
        record: InventoryRecord,
        period: PeriodFilter,
        today: LocalDate,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        // A period with no range (null) accepts every record.
        val range = period.range(today) ?: return true
        return record.effectiveDate(zone) in range
    }

    /**
     * OR across: grouped item names, every item name, memo, total amount (digits), and the
     * date rendered as Korean text. [query] matching is whitespace-insensitive; a blank query
     * matches all.
     */
    fun matches(record: InventoryRecord, query: String): Boolean {
        val q = query.trim()
        if (q.isEmpty()) return true
        val key = searchKey(q)

        val digits = q.filter { it.isDigit() }
        // A query of only commas, whitespace or '원' has no digits and is treated as text, not as
        // an amount.
        val digitsOnlyQuery = digits.isNotEmpty() && q.all { it.isDigit() || it == ',' || it == '원' || it.isWhitespace() }

        // Digits-only queries skip the grouped text so that a number inside an item label does not
        // match every record; individual item names are still checked below.
        if (!digitsOnlyQuery && searchKey(record.itemsText).contains(key)) return true
        if (record.items.any { searchKey(it.name).contains(key) }) return true
        if (searchKey(record.memo).contains(key)) return true
        // A digits-only query such as "12,000원" reduces to "12000" and is matched against the raw
        // amount digits, so the comma and currency suffix never block a hit.
        if (digitsOnlyQuery && record.totalAmount != null && record.totalAmount.toString().contains(digits)) return true
        // The date check uses the trimmed query with its spaces kept, because the Korean date text
        // contains spaces; records without a date are never matched this way.
        record.date?.let { if (KoreanFormat.date(it).contains(q)) return true }
        return false
    }

    /**
     * Lowercasing and dropping all whitespace makes "Apple Juice" and "applejuice" give the same
     * key.
     */
    fun searchKey(text: String): String =
        text.lowercase().filterNot { it.isWhitespace() }

    /** Period ∧ query ∧ optional [category], newest-first. `null` category = all. */
    fun filter(
        records: List<InventoryRecord>,
        period: PeriodFilter,
        query: String,
        today: LocalDate,
        zone: ZoneId = ZoneId.systemDefault(),
        category: InventoryCategory? = null,
    ): List<InventoryRecord> =
        records
            .filter { category == null || it.category == category }
            .filter { inPeriod(it, period, today, zone) && matches(it, query) }
            .let { sortNewestFirst(it, zone) }

    /** Entry count per category (every category present, 0 if none). */
    fun categoryCounts(records: List<InventoryRecord>): Map<InventoryCategory, Int> =
        InventoryCategory.entries.associateWith { c -> records.count { it.category == c } }

    /** Records in [month] keyed by day, newest-first within each day. */
    fun byDay(
        records: List<InventoryRecord>,
        month: YearMonth,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Map<LocalDate, List<InventoryRecord>> =
        sortNewestFirst(records.filter { YearMonth.from(it.effectiveDate(zone)) == month }, zone)
            .groupBy { it.effectiveDate(zone) }

    /** Records grouped by month (desc), newest-first within each month, with month totals. */
    fun groupByMonth(
        records: List<InventoryRecord>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<MonthSection> =
        sortNewestFirst(records, zone)
            .groupBy { YearMonth.from(it.effectiveDate(zone)) }
            .map { (month, list) -> MonthSection(month, list, totals(list)) }
            .sortedByDescending { it.month }

    /**
     * Uses the same month test as byDay, so the totals agree with that day-keyed view for the same
     * month and zone.
     */
    fun monthTotals(
        records: List<InventoryRecord>,
        month: YearMonth,
        zone: ZoneId = ZoneId.systemDefault(),
    ): InventoryTotals =
        totals(records.filter { YearMonth.from(it.effectiveDate(zone)) == month })

    /** Empty-state text when there are no records at all, else this month's summary. */
    fun homeSummary(totalCount: Int, thisMonth: InventoryTotals): String =
        if (totalCount <= 0) {
            "아직 기록이 없어요"
        } else {
            "이번 달 ${thisMonth.count}건 · ${KoreanFormat.won(thisMonth.totalAmount)}"
        }

}
