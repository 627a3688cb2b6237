/*
 * Checks the inventory feature's pure logic, mostly through fixed inputs and expected outputs. It
 * covers mapping AI JSON to per-day extractions and editable drafts, splitting one day's total
 * across categories, and the draft reducer with its validation. It also covers filtering, grouping
 * and totalling saved records, period ranges, the stock book that keeps stock rows in step with
 * record texts, items-text parsing, wire mapping and the undo check. Dates are bucketed in UTC, so
 * the results do not depend on the machine's zone.
 */
package com.velnerio.feature.inventory

import com.velnerio.core.common.NormRect
import com.velnerio.feature.inventory.ai.CategorySplit
import com.velnerio.feature.inventory.ai.ExtractedDay
import com.velnerio.feature.inventory.ai.ExtractedItem
import com.velnerio.feature.inventory.ai.InventoryAiMapper
import com.velnerio.feature.inventory.model.*
import com.velnerio.feature.inventory.model.InventoryCategory.COFFEE
import com.velnerio.feature.inventory.model.InventoryCategory.LIQUOR
import com.velnerio.feature.inventory.model.InventoryField.AMOUNT
import com.velnerio.feature.inventory.model.InventoryField.DATE
import com.velnerio.feature.inventory.model.InventoryField.ITEMS
import com.velnerio.feature.inventory.server.InventoryWireMapping
import com.velnerio.feature.inventory.server.WireLine
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class InventoryJobsTest {
    private val utc = ZoneOffset.UTC
    private val march5 = LocalDate.of(2026, 3, 5)

    /**
     * Builds a record with a fixed memo and an empty image path. createdAt and updatedAt default
     * to the id, so each record gets its own timestamp.
     */
    private fun record(id: Long, date: LocalDate?, amount: Long?, items: String, category: InventoryCategory, createdAt: Long = id) =
        InventoryRecord(id = id, date = date, totalAmount = amount, itemsText = items, category = category, memo = "도매", imagePath = "", createdAt = createdAt, updatedAt = createdAt)

    /**
     * Two COFFEE records and one LIQUOR record across two months. Record 2 has no amount, which
     * the totals below count separately.
     */
    private val records = listOf(
        record(1, march5, 5_000, "원두 2kg", COFFEE),
        record(2, LocalDate.of(2026, 3, 20), null, "맥주 6개", LIQUOR),
        record(3, LocalDate.of(2026, 2, 10), 12_000, "컵 100개", COFFEE),
    )

    @Test
    fun `I1 AI JSON - same-day records merge, split per category, and become drafts`() {
        val json = Json.parseToJsonElement(
            """{"records":[
                {"date":{"value":"2026-03-05","box":[0.1,0.1,0.3,0.15]},"total_amount":{"value":"50,000원"},
                 "items":[{"name":"원두","quantity":"2kg","unit":"kg","category":"커피","amount":30000,"line_ids":["3"]}],
                 "items_box":[100,200,900,400]},
                {"date":{"raw_text":"2026.03.05 14:34"},"total_amount":{"value":10000},
                 "items":[{"name":"맥주","quantity":6,"unit":"ea","category":"beer","amount":15000},{"name":"합계","amount":45000}]}],
               "document_type":"Paper","supplier":"  도매상 ","notes":"요약"}""",
        ).jsonObject
        val extraction = InventoryAiMapper.map(json, LocalDate.of(2026, 3, 10))
        assertEquals(Triple("paper", "도매상", "요약"), Triple(extraction.documentType, extraction.supplier, extraction.notes))
        val day = extraction.days.single()
        // Both records fall on 2026-03-05 once the time in the raw text is dropped, so they merge
        // into one day with total 50,000 + 10,000 = 60,000. Because the year was present, the date
        // is not marked as guessed.
        assertEquals(60_000L, day.totalAmount)
        assertFalse(day.dateGuessed)
        assertEquals(NormRect(0.1f, 0.1f, 0.3f, 0.15f), day.dateRegion)
        // 커피 maps to COFFEE and beer maps to LIQUOR. The 합계 line with 45,000 does not become an
        // item.
        assertEquals(listOf(COFFEE, LIQUOR), extraction.records.map { it.category })
        val note = "같은 날 합계 60,000원(도도커피·술)을 품목 금액 비율로 나눴어요"
        // The items box given on a 0–1000 scale, (100, 200, 900, 400), becomes (0.1, 0.2, 0.9,
        // 0.4). The total amount had no box, so its region is null.
        val regions = InventoryRegions(NormRect(0.1f, 0.1f, 0.3f, 0.15f), null, NormRect(0.1f, 0.2f, 0.9f, 0.4f))
        // Item amounts 30,000 and 15,000 stand in a 2:1 ratio, so the 60,000 day total splits into
        // 40,000 and 20,000 with AMOUNT flagged for review. The 2kg quantity with unit kg prints
        // as 원두 2kg, and unit ea with 6 prints as 6개.
        assertEquals(
            listOf(
                RecordDraft("20260305", "40000", "원두 2kg", "거래처: 도매상 · $note", regions, setOf(AMOUNT), COFFEE),
                RecordDraft("20260305", "20000", "맥주 6개", "거래처: 도매상 · $note", regions, setOf(AMOUNT), LIQUOR),
            ),
            extraction.drafts(),
        )
        assertEquals(extraction.records[1], extraction.bestMatch(null, LIQUOR))
    }

    @Test
    fun `dates are guessed from month and day, and implausible ones are dropped`() {
        val scan = LocalDate.of(2024, 1, 3)
        // The scan date is 2024-01-03. 12/30 has no year, and 2024-12-30 would lie in the future,
        // so it resolves to 2023-12-30, while 1월 2일 stays in 2024.
        assertEquals(LocalDate.of(2023, 12, 30), InventoryAiMapper.parseDate(null, "12/30 09:15", scan))
        assertEquals(LocalDate.of(2024, 1, 2), InventoryAiMapper.parseDate("1월 2일", null, scan))
        // A value of 1999 is rejected and the raw text's 2023-05-01 is used instead. A 2026 date
        // after a 2024 scan gives null.
        assertEquals(LocalDate.of(2023, 5, 1), InventoryAiMapper.parseDate("1999-05-01", "2023-05-01", scan))
        assertNull(InventoryAiMapper.parseDate("2026-01-01", null, scan))
        // A multiplication such as 1,200 x 3 gives null instead of a product. An all-zero box
        // counts as no box.
        assertNull(InventoryAiMapper.parseAmountFromRaw("1,200 x 3"))
        assertEquals(120_000L, InventoryAiMapper.parseAmountFromRaw("약 12만원"))
        assertNull(InventoryAiMapper.parseBox(Json.parseToJsonElement("[0,0,0,0]")))
    }

    @Test
    fun `amounts split per category - stated totals, a single gap, and several gaps`() {
        fun item(category: InventoryCategory, amount: Long?) = ExtractedItem("품목", 1.0, "개", emptyList(), category, amount)
        // Gap case: the day total is 50,000 and the coffee item has 30,000, so the amountless
        // liquor item gets 50,000 − 30,000 = 20,000 and a note that says so.
        val gap = ExtractedDay(march5, false, 50_000, false, listOf(item(COFFEE, 30_000), item(LIQUOR, null)))
        val split = CategorySplit.split(gap)
        assertEquals(listOf(30_000L, 20_000L), split.map { it.totalAmount })
        assertEquals("같은 날 합계 50,000원(도도커피·술)에서 다른 카테고리 금액을 뺐어요", split[1].splitNote)
        // Stated per-category totals are used as given, and nothing is flagged for review.
        val stated = gap.copy(categoryTotals = mapOf(COFFEE to 31_000L, LIQUOR to 19_000L))
        assertEquals(listOf(emptySet<InventoryField>(), emptySet()), CategorySplit.split(stated).map { it.needsReview })
        // With no date and no item amounts, both totals stay null. The liquor item also lacks a
        // quantity, so its review set holds DATE, AMOUNT and ITEMS.
        val unknown = gap.copy(date = null, items = listOf(item(COFFEE, null), ExtractedItem("술", null, null, emptyList(), LIQUOR)))
        val none = CategorySplit.split(unknown)
        assertEquals(listOf(null, null), none.map { it.totalAmount })
        assertEquals(setOf(DATE, AMOUNT, ITEMS), none[1].needsReview)
        // Proportional shares of 100 at 2:1 are 66.67 and 33.33, which round to 67 and 33 and
        // still sum to 100.
        assertEquals(mapOf(COFFEE to 67L, LIQUOR to 33L), CategorySplit.proportional(100, mapOf(COFFEE to 2L, LIQUOR to 1L)))
    }

    @Test
    fun `I2 draft edits, validation and values`() {
        val start = RecordDraft.fromValues(null, null, "우유 1개", null, InventoryRegions(), setOf(DATE, AMOUNT, ITEMS), null)
        // Date text keeps only digits, so 2026-03-0x7 becomes 20260307. Amount text drops leading
        // zeros and commas, so 0045,000 becomes 45000. A box with swapped corners is reordered and
        // clamped: (0.9, 0.5, 0.2, 1.3) becomes (0.2, 0.5, 0.9, 1.0). The memo is cut to 500
        // characters.
        val edited = listOf(
            DraftEvent.DateDigits("2026-03-0x7"),
            DraftEvent.AmountDigits("0045,000"),
            DraftEvent.Region(ITEMS, NormRect(0.9f, 0.5f, 0.2f, 1.3f)),
            DraftEvent.Memo("메".repeat(600)),
        ).fold(start) { draft, event -> draft.reduce(event) }
        assertEquals("20260307" to "45000", edited.dateDigits to edited.amountDigits)
        // Editing the date and amount clears their review flags, while ITEMS stays flagged.
        assertEquals(setOf(ITEMS), edited.needsReview)
        assertEquals(NormRect(0.2f, 0.5f, 0.9f, 1f), edited.regions.items)
        assertEquals(500, edited.memo!!.length)
        // A null category comes out as OTHER in the draft's values.
        assertEquals(DraftValues(LocalDate.of(2026, 3, 7), 45_000, "우유 1개", InventoryCategory.OTHER), edited.values())
        assertEquals(LIQUOR, edited.reduce(DraftEvent.Category(LIQUOR)).values().category)
        assertEquals(emptySet<InventoryField>(), edited.reduce(DraftEvent.ConfirmAll).needsReview)
        // February 31 marks the date invalid, and blank items count as missing. missing lists DATE
        // before ITEMS, and the draft cannot be saved.
        val bad = edited.reduce(DraftEvent.DateDigits("20260231")).reduce(DraftEvent.Items("  ")).validate()
        assertTrue(bad.dateInvalid)
        assertFalse(bad.canSave)
        assertEquals(listOf(DATE, ITEMS), bad.missing)
        assertEquals("", edited.reduce(DraftEvent.DatePicked(null)).dateDigits)
    }

    @Test
    fun `I3 filter, search, group and total records`() {
        val today = LocalDate.of(2026, 3, 25)
        // ThisMonth, with today set to 2026-03-25, keeps only the March records, latest date
        // first: record 2 (March 20) before record 1 (March 5).
        assertEquals(listOf(2L, 1L), InventoryStats.filter(records, PeriodFilter.ThisMonth, "", today, utc).map { it.id })
        // The query 12,000원 finds the record whose amount is 12,000, and 3. 5. finds the record
        // dated 2026. 3. 5.
        assertEquals(listOf(3L), InventoryStats.filter(records, PeriodFilter.All, "12,000원", today, utc).map { it.id })
        assertEquals(listOf(1L), InventoryStats.filter(records, PeriodFilter.All, "3. 5.", today, utc).map { it.id })
        // A COFFEE category filter removes the only record that mentions 맥주, leaving an empty
        // list.
        assertEquals(emptyList<InventoryRecord>(), InventoryStats.filter(records, PeriodFilter.All, "맥주", today, utc, COFFEE))
        // Totals hold 3 records and 5,000 + 12,000 = 17,000, with 1 record that has no amount. The
        // March section has 2 records, 5,000 and 1 without amount.
        assertEquals(InventoryTotals(3, 17_000, 1), InventoryStats.totals(records))
        val sections = InventoryStats.groupByMonth(records, utc)
        assertEquals(listOf("2026년 3월", "2026년 2월"), sections.map { it.title })
        assertEquals(InventoryTotals(2, 5_000, 1), sections[0].totals)
        assertEquals(setOf(march5, LocalDate.of(2026, 3, 20)), InventoryStats.byDay(records, YearMonth.of(2026, 3), utc).keys)
        assertEquals(2, InventoryStats.categoryCounts(records)[COFFEE])
        assertEquals("이번 달 2건 · 5,000원", InventoryStats.homeSummary(3, InventoryStats.monthTotals(records, YearMonth.of(2026, 3), utc)))
        // The All filter's description spans the earliest and latest record dates.
        assertEquals("전체 기간 (2026. 2. 10. ~ 2026. 3. 20.)", PeriodFilter.All.describe(today, records, utc))
    }

    @Test
    fun `period ranges and labels`() {
        val jan = LocalDate.of(2024, 1, 15)
        // LastMonth from 2024-01-15 crosses the year boundary into December 2023. February 2024
        // ends on the 29th because it is a leap year.
        assertEquals(DateRange(LocalDate.of(2023, 12, 1), LocalDate.of(2023, 12, 31)), PeriodFilter.LastMonth.range(jan))
        assertEquals(LocalDate.of(2024, 2, 29), DateRange.month(YearMonth.of(2024, 2)).end)
        // The custom range is given end-first, and it is ordered so April 1 still falls inside.
        // The chip label and file tag both read start to end.
        val custom = PeriodFilter.Custom(LocalDate.of(2024, 4, 1), LocalDate.of(2024, 3, 5))
        assertTrue(LocalDate.of(2024, 4, 1) in custom.range(jan)!!)
        assertEquals("3.5 – 4.1", custom.chipLabel(jan))
        assertEquals("20240305-20240401", custom.fileTag(jan))
        assertEquals("2023년 12월", PeriodFilter.LastMonth.describe(jan))
        assertNull(PeriodFilter.All.range(jan))
    }

    @Test
    fun `I4 stock rows are seeded, reused on edit, and deleted when nothing holds them`() {
        // Record 1 seeds two rows. 원두 2kg keeps 2kg in its name with key 원두2kg and a quantity of 1
        // 개. The cup row sums 100 + 50 = 150, the -3 return line adds nothing, and the row takes
        // the later date, March 7. Rows are numbered 1 and 2 in order of first appearance.
        val (rows, links) = StockBook.seed(
            listOf(
                1L to StockSource(COFFEE, "원두 2kg, 컵 100개", march5),
                2L to StockSource.of(record(2, LocalDate.of(2026, 3, 7), null, "컵 50개, 컵 -3개 반품", COFFEE)),
            ),
            now = 1_000,
        )
        assertEquals(
            listOf(
                StockItem(1, COFFEE, "원두2kg", "원두 2kg", 1.0, "개", march5, 1_000),
                StockItem(2, COFFEE, "컵", "컵", 150.0, "개", LocalDate.of(2026, 3, 7), 1_000),
            ),
            rows,
        )
        // Links join record 1 to rows 1 and 2, and record 2 to row 2.
        assertEquals(listOf(1L to 1L, 1L to 2L, 2L to 2L), links.map { it.recordId to it.rowId })
        val edit = StockBook.plan(2, links.filter { it.recordId == 2L }, StockSource(COFFEE, "컵 20개", LocalDate.of(2026, 3, 7)), rows, mapOf(2L to listOf(march5)), now = 2_000)
        // Editing record 2 to 컵 20개 swaps its 50 for 20: 150 − 50 + 20 = 120. The record keeps a
        // single link carrying 20.
        assertEquals(listOf(120.0), edit.upserts.map { it.quantity })
        assertEquals(listOf(StockLink(2, 2, StockLineId(COFFEE, "컵", "개"), 20.0)), edit.links)
        val stockAfterEdit = rows.map { row -> edit.upserts.firstOrNull { it.id == row.id } ?: row }
        val cleared = StockBook.plan(1, links.filter { it.recordId == 1L }, StockSource(COFFEE, "", march5), stockAfterEdit, mapOf(2L to listOf(LocalDate.of(2026, 3, 7))), now = 3_000)
        // Clearing record 1's text deletes row 1 because no other record links to it. Row 2 drops
        // record 1's 100, going from 120 to 20.
        assertEquals(listOf(1L), cleared.deletes.map { it.id })
        assertEquals(listOf(20.0), cleared.upserts.map { it.quantity })
        assertEquals(setOf("원두2kg", "컵"), StockBook.keys(StockSource(COFFEE, "원두 2kg, 컵 x2", null)))
    }

    @Test
    fun `I5 stock names and the stock list`() {
        val rows = listOf(
            StockItem(1, COFFEE, "원두2kg", "원두 2kg", 1.0, "개"),
            StockItem(2, COFFEE, "컵", "컵", 150.0, "개"),
            StockItem(3, LIQUOR, "맥주", "맥주", 6.0, "병"),
        )
        // A stock name found inside longer text matches, but a different weight such as 1kg does
        // not.
        assertEquals("원두 2kg", StockNames.match("과테말라 원두 2kg", COFFEE, rows))
        assertNull(StockNames.match("원두 1kg", COFFEE, rows))
        // Spaces are ignored when looking up a name's category.
        assertEquals(LIQUOR, StockNames.categoryOf("맥 주", rows))
        // Highlighted rows move to the front and the rest keep their order, giving 3, 1, 2. The
        // query is trimmed before matching.
        assertEquals(listOf(3L, 1L, 2L), StockStats.filter(rows, null, "", highlight = setOf("맥주")).map { it.id })
        assertEquals(listOf(2L), StockStats.filter(rows, COFFEE, " 컵").map { it.id })
        assertEquals(mapOf(COFFEE to 2, LIQUOR to 1), StockStats.counts(rows))
        // A whole quantity prints without a decimal part.
        assertEquals("150개", rows[1].quantityText)
    }

    @Test
    fun `I6 items text parse, format and edit`() {
        val text = "우유 1개, 날보리 3팩, 계란 (수량 확인)\n양배추[2개,3개] x2, 생수 12,000ml"
        // Commas and newlines separate pieces, except commas inside brackets and inside numbers
        // such as 12,000ml. (수량 확인) marks an item without a quantity, and x2 gives quantity 2 in
        // 개.
        val items = ItemsText.parse(text)
        assertEquals(
            listOf(
                InventoryItem("우유", 1.0, "개"), InventoryItem("날보리", 3.0, "팩"), InventoryItem("계란", null, ""),
                InventoryItem("양배추[2개,3개]", 2.0, "개"), InventoryItem("생수", 12_000.0, "ml"),
            ),
            items,
        )
        // Formatting writes 12000 without a comma, drops the check marker, and turns x2 into 2개.
        assertEquals("우유 1개, 날보리 3팩, 계란, 양배추[2개,3개] 2개, 생수 12000ml", ItemsText.format(items))
        // An item with only a name gets the check marker appended.
        assertEquals("사이다 2병 (수량 확인)", ItemsText.piece(InventoryItem("사이다 2병")))
        // Replacing a piece with blank text removes it. An added piece is trimmed.
        assertEquals("우유 1개, 계란", ItemsText.replacePiece("우유 1개, 날보리 3팩, 계란", 1, " "))
        assertEquals("우유 1개, 김 2봉", ItemsText.addPiece("우유 1개", " 김 2봉 "))
        // Lines are joined with a comma and space, and the text is cut to 8 characters, 우유 1개, 날,
        // with an ellipsis after.
        assertEquals("우유 1개, 날…", ItemsText.short("우유 1개\n날보리 3팩", 8))
    }

    @Test
    fun `I7 wire regions, lines and PATCH body`() {
        // Corners (0.25, 0.5, 0.5, 0.625) go on the wire as x, y, width and height: (0.25, 0.5,
        // 0.25, 0.125). On reading, a malformed items array is ignored, and empty regions write as
        // null.
        val regions = InventoryRegions(date = NormRect(0.25f, 0.5f, 0.5f, 0.625f))
        val wire = InventoryWireMapping.regionsToWire(regions)!!
        assertEquals("""{"date":[0.25,0.5,0.25,0.125]}""", wire.toString())
        assertEquals(regions, InventoryWireMapping.regionsFromWire(Json.parseToJsonElement("""{"date":[0.25,0.5,0.25,0.125],"items":[1,"x",2]}""").jsonObject))
        assertNull(InventoryWireMapping.regionsToWire(InventoryRegions()))
        var next = 0
        // Line ids come from the supplied generator in order. The negative 컵 -2개 line is dropped,
        // so only L1 and L2 are used.
        val lines = InventoryWireMapping.linesOf(COFFEE, "원두 2kg, 컵 100개, 컵 -2개") { "L${++next}" }
        assertEquals(listOf(WireLine("L1", "원두 2kg", 1.0, "개"), WireLine("L2", "컵", 100.0, "개")), lines)
        // The body lists its keys in a fixed order, writes a null date explicitly, and sends an
        // empty needsReview list.
        val body = InventoryWireMapping.patchBody(3, null, "COFFEE", 5_000, "", "원두 2kg", lines.take(1), edited = true)
        assertEquals(
            """{"version":3,"date":null,"category":"COFFEE","totalAmount":5000,"memo":"","itemsText":"원두 2kg",""" +
                """"lines":[{"lineId":"L1","name":"원두 2kg","qty":1.0,"unit":"개"}],"edited":true,"needsReview":[]}""",
            body.toString(),
        )
    }

    @Test
    fun `I8 undo only right after an add`() {
        // unchanged holds only when the record equals the saved one. A changed memo or a newer
        // updatedAt breaks it.
        val saved = records[0]
        assertTrue(AddUndo.unchanged(saved, saved))
        assertFalse(AddUndo.unchanged(saved, saved.copy(memo = "바뀜")))
        assertFalse(AddUndo.unchanged(saved, saved.copy(updatedAt = 9)))
    }
}
