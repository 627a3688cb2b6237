package com.velnerio.feature.inventory.ai

import com.velnerio.core.common.KoreanFormat
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryField
import com.velnerio.feature.inventory.model.InventoryRegions
import java.math.BigInteger

/**
 * 한 날짜의 추출 결과 → 카테고리(재고 라인)별 [ExtractedRecord] 분리.
 *
 * - 카테고리별 합계가 적혀 있으면 그 값을 우선한다.
 * - 카테고리별 금액이 모두 확보되고 전체 합계와 정확히 같으면 품목 금액을 그대로 존중한다.
 * - 카테고리별 합계 없이 전체 합계만 다르게 적혀 있으면 품목 금액 비율로 나눈다(추측).
 * - 확신이 없거나 비어 있는 금액은 레코드마다 [InventoryField.AMOUNT]로 드러낸다.
 */
object CategorySplit {

    fun split(day: ExtractedDay): List<ExtractedRecord> {
        val categories = categoriesOf(day)
        val amounts = amounts(day, categories)
        // A missing date and a guessed date are both flagged for checking.
        val dateUncertain = day.date == null || day.dateGuessed
        val anyItems = day.items.isNotEmpty()
        return categories.map { category ->
            val rowItems = day.items.filter { it.category == category }
            val splitAmount = amounts.getValue(category)
            // 다른 카테고리엔 품목 줄이 있는데 이 카테고리는 합계만 적힌 날은 그 사실을 비고로 남긴다.
            val excludedNote = if (anyItems && rowItems.isEmpty() && day.categoryTotals[category] != null) {
                "품목 줄 없이 ${category.label} 합계 ${KoreanFormat.won(day.categoryTotals.getValue(category))}만 적혀 있어요"
            } else {
                null
            }
            // 카테고리별 품목 구간이 있으면 그것을, 없으면 전체 품목 구간을 근거로 박는다.
            val regions = InventoryRegions(
                date = day.dateRegion,
                amount = day.amountRegion,
                items = day.categoryItemsRegions[category] ?: day.itemsRegion,
            )
            val lowConf = buildSet {
                if (dateUncertain) add(InventoryField.DATE)
                // 금액이 없거나 확신할 수 없으면 의뢰자가 확인해야 하는 칸으로 드러낸다.
                if (splitAmount.value == null || !splitAmount.confident) add(InventoryField.AMOUNT)
                // Items are flagged if any quantity is missing, or if the category has no item
                // rows at all.
                if (rowItems.isNotEmpty()) {
                    if (rowItems.any { it.quantity == null }) add(InventoryField.ITEMS)
                } else {
                    add(InventoryField.ITEMS)
                }
            }
            ExtractedRecord(
                date = day.date,
                totalAmount = splitAmount.value,
                category = category,
                items = rowItems,
                regions = regions,
                needsReview = lowConf,
                splitNote = listOfNotNull(splitAmount.note, excludedNote).joinToString(" · ").ifEmpty { null },
            )
        }
    }

    /** 날에 등장한 카테고리들. 하나도 못 집은 날은 기본 카테고리 한 줄로 채운다. */
    fun categoriesOf(day: ExtractedDay): List<InventoryCategory> {
        val fromItems = InventoryCategory.entries.filter { category ->
            day.items.any { it.category == category } || day.categoryTotals[category] != null
        }
        // A day with nothing recognised still yields one record, so it is never dropped silently.
        return fromItems.ifEmpty { listOf(InventoryCategory.DEFAULT) }
    }

    /** 한 카테고리 금액 추정 + 그 확신 여부. */
    data class SplitAmount(val value: Long?, val confident: Boolean, val note: String? = null)

    /**
     * 카테고리별 금액. 카테고리가 하나면 ① 카테고리별 합계 ② 전체 합계 ③ 품목 금액 합 순으로 채운다.
     * 여럿이면 카테고리별 합계나 품목 금액 합을 모으고, 빠진 카테고리가 하나뿐이면 전체 합계에서
     * 나머지를 빼 채운다.
     */
    fun amounts(
        day: ExtractedDay,
        categories: List<InventoryCategory>,
    ): Map<InventoryCategory, SplitAmount> {
        val total = day.totalAmount
        val stated = day.categoryTotals.filterKeys { it in categories }

        if (categories.size == 1) {
            val category = categories.single()
            val fromItems = itemSum(day, category)
            val split = when {
                // A written category total beats the day total even when the two disagree.
                stated[category] != null -> SplitAmount(stated[category], confident = true)
                // 한 카테고리뿐이면 날짜 전체 합계가 곧 그 카테고리 금액이다.
                total != null -> SplitAmount(total, confident = !day.amountGuessed)
                // An item sum alone is never confident, because no written total confirms it.
                fromItems != null -> SplitAmount(fromItems, confident = false)
                else -> SplitAmount(null, false)
            }
            return mapOf(category to split)
        }

        // 다중 카테고리 — 일단 이미 명시/집계된 카테고리별 금액을 모은다.
        val base = categories.associateWith { category -> stated[category] ?: itemSum(day, category) }
        val allKnown = base.values.all { it != null }
        /**
         * Labels follow the order of categories, which categoriesOf takes from
         * InventoryCategory.entries, so notes read the same across days.
         */
        val ordered = categories.joinToString("·") { it.label }
        val totalNote = total?.let { "같은 날 합계 ${KoreanFormat.won(it)}($ordered)" }
        if (allKnown) {
            // This cast holds only because allKnown has just shown that every value is non-null.
            @Suppress("UNCHECKED_CAST")
            val knownBase = base as Map<InventoryCategory, Long>
            val itemSum = knownBase.values.sum()
            // 카테고리별 합계를 직접 적어줬으면 그대로 확신한다.
            if (stated.keys.containsAll(categories)) {
                return knownBase.mapValues { SplitAmount(it.value, confident = true) }
            }
            if (total == null) {
                return knownBase.mapValues { (category, value) ->
                    SplitAmount(value, confident = stated.containsKey(category))
                }
            }
            // 합이 정확히 맞으면 나눌 필요가 없다 — 품목별 금액을 그대로 존중한다.
            if (itemSum == total) {
                return knownBase.mapValues { SplitAmount(it.value, confident = !day.amountGuessed) }
            }
            // 전체 합계만 있는데 품목 금액 합이 다르면 품목 금액 비율로 나눈다(추측).
            // 가중치가 전부 0이면 분할할 근거가 없어 나누지 않는다.
            if (stated.isEmpty() && itemSum > 0L) {
                return proportional(total, knownBase).mapValues { (_, value) ->
                    SplitAmount(value, confident = false, note = "${totalNote}을 품목 금액 비율로 나눴어요")
                }
            }
            // 부분 합계와 품목 합계가 모두 적혀 있어 직접 정산해야 하면 총액 분배를 추측하지 않는다.
            return knownBase.mapValues { (_, value) ->
                SplitAmount(value, confident = false, note = "${totalNote}과 카테고리 금액의 합이 달라요")
            }
        }

        // 금액이 빠진 카테고리가 하나뿐이면 전체 합계에서 다른 카테고리 금액을 빼 채운다.
        val remaining = base.filterValues { it == null }.keys
        val subtotal = base.values.filterNotNull().sum()
        /**
         * A gap of zero or less gives no amount for the missing category. It then falls through to
         * the unsplit result with that category left null.
         */
        if (remaining.size == 1 && total != null && total - subtotal > 0) {
            return base.mapValues { (category, value) ->
                if (category in remaining) {
                    SplitAmount(total - subtotal, confident = false, note = "${totalNote}에서 다른 카테고리 금액을 뺐어요")
                } else {
                    SplitAmount(value, confident = stated.containsKey(category))
                }
            }
        }

        // 그 밖(누락이 여럿)은 채울 수 없으니 비워 두고 사유를 남긴다.
        val unsplitNote = totalNote?.let { "$it · 품목별 금액이 없어 나누지 못했어요" }
        return base.mapValues { (category, value) ->
            SplitAmount(value, confident = value != null && stated.containsKey(category), note = unsplitNote)
        }
    }

    /** 카테고리 품목 금액 합. 품목이 없거나 금액이 빈 품목이 있으면 null. */
    private fun itemSum(day: ExtractedDay, category: InventoryCategory): Long? {
        val rows = day.items.filter { it.category == category }
        // One item with no amount voids the whole sum, so a partial sum is never passed off as the
        // category amount.
        return if (rows.isNotEmpty() && rows.all { it.amount != null }) rows.sumOf { it.amount!! } else null
    }

    /** 정수 total을 가중치 비율로 나눈다. 나머지는 가중치가 가장 큰 항목에 더해 합을 보존한다. */
    fun proportional(total: Long, weights: Map<InventoryCategory, Long>): Map<InventoryCategory, Long> {
        val sum = weights.values.sum()
        // With no positive weight sum there is no ratio to use, so every category gets 0 instead
        // of dividing by zero.
        if (sum <= 0) return weights.mapValues { 0L }
        val result = LinkedHashMap<InventoryCategory, Long>()
        for ((category, weight) in weights) {
            // 오버플로 방지를 위해 BigInteger로 곱한 뒤 내림 — 나눗셈으로 원 크기에 묶인다.
            val scaled = BigInteger.valueOf(total).multiply(BigInteger.valueOf(weight)) / BigInteger.valueOf(sum)
            result[category] = scaled.toLong()
        }
        // The leftover from truncation is added back here, so the parts always add up to total
        // exactly.
        val remainder = total - result.values.sum()
        if (remainder != 0L) {
            // On a tie, maxByOrNull keeps the first key in map order, so the earliest category
            // gets the leftover.
            val largest = weights.maxByOrNull { it.value }!!.key
            result[largest] = result.getValue(largest) + remainder
        }
        return result
    }
}
