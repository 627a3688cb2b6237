/*
 * Checks the contract feature's pure logic with fixed inputs: scan JSON turned into a draft with
 * review flags, year guessing for dates, re-checks after edits, validation and saving, Excel and
 * PDF export models, the calendar, month groups, stats, member grouping and search, payment
 * splits, input formatting and stored codes. A fixed today and UTC make every date and createdAt
 * conversion deterministic. The shared records kim, lee and kimOld feed several tests, so changing
 * one moves the expected totals in others.
 */
package com.velnerio.feature.contract

import com.velnerio.core.common.NormRect
import com.velnerio.core.export.NumFormat
import com.velnerio.core.export.PdfBlock
import com.velnerio.core.export.XCell
import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.data.ContractField.CONTRACT_DATE
import com.velnerio.feature.contract.data.ContractField.PAYMENT_METHODS
import com.velnerio.feature.contract.data.ContractField.PHONE
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.data.PaymentAmounts
import com.velnerio.feature.contract.data.PaymentMethod.CARD
import com.velnerio.feature.contract.data.PaymentMethod.CASH
import com.velnerio.feature.contract.data.PaymentMethod.TRANSFER
import com.velnerio.feature.contract.data.PaymentMethod
import com.velnerio.feature.contract.data.encodeEnumSet
import com.velnerio.feature.contract.domain.*
import java.io.File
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

class ContractJobsTest {
    private val today = LocalDate.of(2026, 2, 4)
    private val utc = ZoneOffset.UTC
    private val rect = NormRect(0.1f, 0.1f, 0.5f, 0.2f)

    /**
     * The scan mixes every value shape the parser must accept: plain strings, objects with value
     * and line_ids, objects with values lists, payment amounts keyed by both an English code and a
     * Korean word with a written amount, a date with no year, and uncertain_fields.
     */
    private val scan = Json.parseToJsonElement(
        """{"name":{"value":"성명: 김철수","line_ids":["L1"]},"phone":"010-1234-5678",
           "join_routes":{"values":["지인 소개"]},
           "payment_methods":{"values":["카드결재"],"payment_amounts":{"card":1000000,"현금":"50만원"}},
           "amount":"150만원","contract_date":"3월 5일","notes":"카드 100만원\n 현금 50만원 ",
           "uncertain_fields":["phone"]}""",
    ).jsonObject

    /**
     * No paymentAmounts are stored, so the card and cash split used later must come from notes,
     * whose 1,000,000 and 500,000 add up to amount.
     */
    private val kim = ContractRecord(
        id = 1, name = "김철수", phone = "01012345678", joinRoutes = setOf(JoinRoute.REFERRAL),
        paymentMethods = setOf(CARD, CASH), notes = "카드 100만원 현금 50만원", amount = 1_500_000,
        contractDate = LocalDate.of(2026, 3, 5), createdAt = 1_772_700_000_000, aiProvider = "ai",
    )
    private val lee = ContractRecord(
        id = 2, name = "이영희", paymentMethods = setOf(TRANSFER), amount = 300_000,
        paymentAmounts = mapOf(TRANSFER to 300_000L), contractDate = LocalDate.of(2026, 3, 10),
    )
    /**
     * Same name as kim with a dashed form of the same phone and an earlier contract, so grouping
     * merges the two into one returning member.
     */
    private val kimOld = ContractRecord(id = 3, name = "김철수", phone = "010-1234-5678", contractDate = LocalDate.of(2025, 12, 1))
    private val all = listOf(kim, lee, kimOld)

    @Test
    fun `K1 scan JSON becomes a draft with checks, hints, cited lines and regions`() {
        // The callback receives the cited line ids for each field and here maps every field to the
        // same rect, so only fields with line_ids get a region.
        val r = ContractAiParser.parse(scan, today) { cited -> cited.mapValues { rect } }
        // The label before the name is dropped, the phone keeps only digits, free-text route and
        // method words become enum values, the cash entry adds CASH and its 50만원 becomes 500,000,
        // 150만원 becomes "1500000", the yearless date takes the current year, and each notes line
        // is trimmed.
        assertEquals(
            ContractDraft(
                name = "김철수", phoneDigits = "01012345678", joinRoutes = setOf(JoinRoute.REFERRAL),
                paymentMethods = setOf(CARD, CASH), paymentAmounts = mapOf(CARD to 1_000_000L, CASH to 500_000L),
                amountDigits = "1500000", contractDate = "2026-03-05", notes = "카드 100만원\n현금 50만원",
            ),
            r.draft,
        )
        // PHONE is flagged because uncertain_fields lists it, and CONTRACT_DATE because its year
        // was guessed, which is also why only that field gets the year hint.
        assertEquals(setOf(PHONE, CONTRACT_DATE), r.needsCheck)
        assertEquals(mapOf(CONTRACT_DATE to "연도를 확인해 주세요"), r.hints)
        assertTrue(r.looksLikeContract)
        assertEquals(mapOf(ContractField.NAME to listOf("L1")), r.lineIds)
        assertEquals(mapOf(ContractField.NAME to rect), r.regions)
    }

    @Test
    fun `K1 rules - other payment text, sum mismatch, bad date and not a contract`() {
        // A bare string for payment_methods, payment_other text, an amount object and a card
        // amount below the total exercise the fallback paths; the date names a day that does not
        // exist.
        val json = Json.parseToJsonElement(
            """{"payment_methods":"카드","payment_other":"상품권","amount":{"value":90000},
               "payment_amounts":{"card":50000},"contract_date":"2월 30일","is_membership_contract":"no"}""",
        ).jsonObject
        val r = ContractAiParser.parse(json, today)
        assertEquals(setOf(CARD, PaymentMethod.OTHER), r.draft.paymentMethods)
        // The card amount of 50,000 disagrees with the 90,000 total, so the hint quotes the sum.
        assertEquals("결제 금액 합계(50,000원)가 금액과 달라요", r.hints[PAYMENT_METHODS])
        // An unreadable date keeps the raw text in its hint instead of a guessed value.
        assertEquals("읽은 값: 2월 30일", r.hints[CONTRACT_DATE])
        // Every field except NOTES and AMOUNT is flagged here, including those absent from the
        // JSON.
        assertEquals(ContractField.entries.toSet() - ContractField.NOTES - ContractField.AMOUNT, r.needsCheck)
        assertFalse(r.looksLikeContract)
    }

    @Test
    fun `contract dates guess the year, take a cut year and refuse implausible dates`() {
        // A month and day that would fall far after today in the current year resolve to the
        // previous year, and true marks the year as guessed.
        assertEquals(ContractDates.Reading(LocalDate.of(2025, 11, 20), true), ContractDates.read("11월 20일", today))
        // A cut-off three-digit year is not taken as written, so the year is guessed from today.
        assertEquals(ContractDates.Reading(LocalDate.of(2026, 1, 7), true), ContractDates.read("202. 1. 7", today))
        assertEquals(ContractDates.Reading(LocalDate.of(2024, 5, 1), false), ContractDates.read("2024년 5월 1일", today))
        // A year this far back is refused outright rather than flagged.
        assertNull(ContractDates.read("1999-05-01", today))
        // Both a date over ten years old and one just over a month ahead of today are rejected.
        assertFalse(ContractDates.isPlausible(LocalDate.of(2015, 1, 1), today))
        assertFalse(ContractDates.isPlausible(LocalDate.of(2026, 3, 10), today))
    }

    @Test
    fun `K2 edits re-check the draft`() {
        val r = ContractAiParser.parse(scan, today)
        val edit = DraftEdit.Amount("2,000,000원")
        // applyEdit keeps only the digits of the typed amount.
        val next = r.draft.applyEdit(edit)
        assertEquals("2000000", next.amountDigits)
        // Changing the amount re-runs the payment check: card 1,000,000 plus cash 500,000 no
        // longer matches 2,000,000, so PAYMENT_METHODS is flagged with a hint quoting 1,500,000.
        val (checks, hints) = reviewChecksAfterEdit(r.needsCheck, r.hints, next, edit)
        assertEquals(setOf(PHONE, PAYMENT_METHODS, CONTRACT_DATE), checks)
        assertEquals("결제 금액 합계(1,500,000원)가 금액과 달라요", hints[PAYMENT_METHODS])
        val fix = DraftEdit.Amount("1500000")
        // Restoring a matching amount removes that flag and its hint while the unrelated flags
        // stay.
        val (fixed, fixedHints) = reviewChecksAfterEdit(checks, hints, next.applyEdit(fix), fix)
        assertEquals(setOf(PHONE, CONTRACT_DATE), fixed)
        assertFalse(PAYMENT_METHODS in fixedHints)
        assertEquals(setOf(CONTRACT_DATE), fixed.confirmed(PHONE))
        // Editing the date clears its flag even when the edit empties it.
        assertEquals(setOf(PHONE), fixed.afterEdit(DraftEdit.ContractDate(null)))
        assertEquals(emptySet<ContractField>(), shownChecks(fixed, saved = true))
        // Free text for another route adds OTHER and is stored trimmed.
        val routes = r.draft.applyEdit(DraftEdit.JoinRoutes(setOf(JoinRoute.NEW), " 카페 "))
        assertEquals(setOf(JoinRoute.NEW, JoinRoute.OTHER) to "카페", routes.joinRoutes to routes.joinRouteOther)
        assertEquals("01099998888", r.draft.applyEdit(DraftEdit.Phone("010-9999-8888")).phoneDigits)
        assertEquals("메모", r.draft.applyEdit(DraftEdit.Notes("메모")).notes)
    }

    @Test
    fun `K3 validate, save into a record and load it back`() {
        val draft = ContractDraft(
            name = " 김철수 ", phoneDigits = "01012345678", joinRoutes = setOf(JoinRoute.NEW), joinRouteOther = "남은 글",
            paymentMethods = setOf(CARD), paymentAmounts = mapOf(CARD to 50_000L, CASH to 10_000L),
            amountDigits = "50000", contractDate = "2026-01-05",
        )
        assertNull(draft.validationError(today))
        // An empty draft fails because at least one of name or phone is required.
        assertEquals("이름이나 연락처 중 하나는 입력해 주세요.", ContractDraft().validationError(today))
        assertEquals("계약일을 다시 골라 주세요.", ContractDraft(name = "a", contractDate = "2026-13-01").validationError(today))
        assertTrue(ContractDraft().isBlank)
        assertFalse(draft.isBlank)
        // Saving trims the name, drops joinRouteOther, keeps only amounts for selected methods and
        // parses amount and date.
        val record = draft.applyTo(ContractRecord(id = 7), today)
        assertEquals(
            ContractRecord(
                id = 7, name = "김철수", phone = "01012345678", joinRoutes = setOf(JoinRoute.NEW),
                paymentMethods = setOf(CARD), amount = 50_000, paymentAmounts = mapOf(CARD to 50_000L),
                contractDate = LocalDate.of(2026, 1, 5),
            ),
            record,
        )
        val loaded = ContractDraft.from(record)
        // sameValuesAs compares normalized values, so the reloaded draft matches the padded
        // original, while clearing the amount breaks the match.
        assertTrue(loaded.sameValuesAs(draft))
        assertFalse(loaded.sameValuesAs(draft.copy(amountDigits = "")))
    }

    @Test
    fun `K4 export workbook, single workbook, PDF specs and file names`() {
        val sheets = ContractExport.workbook(all, LocalDate.of(2026, 3, 12), utc)
        val contracts = sheets[0]
        assertEquals("회원 계약 목록 (2026. 3. 12. 기준)", contracts.title)
        // Column 1 holds names, ordered newest contract date first.
        assertEquals(listOf(lee, kim, kimOld).map { XCell.Text(it.name) }, contracts.rows.map { it[1] })
        val totals = contracts.totals!!
        assertEquals(XCell.Text("3건"), totals[1])
        // Totals columns 6 to 10: the total of 1,800,000 (1,500,000 plus 300,000, kimOld has
        // none), then card, cash and transfer subtotals, with kim's split read from notes, and an
        // empty last cell.
        assertEquals(
            listOf(1_800_000L, 1_000_000L, 500_000L, 300_000L).map { XCell.Num(it, NumFormat.Won) } + XCell.Empty,
            totals.subList(6, 11),
        )
        val members = sheets[1]
        // kim and kimOld form one member, so there are two member rows.
        assertEquals(listOf("이영희", "김철수"), members.rows.map { (it[0] as XCell.Text).value })
        // Column 2 of the member totals counts all three contracts.
        assertEquals(XCell.Num(3, NumFormat.Integer), members.totals!![2])
        assertEquals("회원 가입 계약서 - 김철수", ContractExport.singleContractWorkbook(kim).single().title)

        val list = ContractExport.listPdf(all, LocalDate.of(2026, 3, 12))
        val summary = (list.blocks[0] as PdfBlock.KeyValues).pairs.toMap()
        // Only contracts in the as-of month count: kim and lee, 1,800,000 together.
        assertEquals("2건 · 1,800,000원", summary["이번 달 계약"])
        val table = (list.blocks[2] as PdfBlock.Table).table
        assertEquals(listOf("2026. 3. 10.", "이영희", "-", "-", "이체", "300,000원"), table.rows[0])
        assertEquals(listOf("합계", "3건", "", "", "", "1,800,000원"), table.footer)
        // With nothing to list, the table block becomes a paragraph, and passing a filter note
        // selects the message for an empty search.
        assertEquals(PdfBlock.Paragraph("검색 조건에 맞는 계약이 없어요."), ContractExport.listPdf(emptyList(), filterNote = "홍").blocks[2])

        val single = ContractExport.contractPdf(kim, includeImage = true, imageFile = File("scan.jpg"))
        assertEquals("김철수 · 계약일 2026. 3. 5.", single.subtitle)
        val pairs = (single.blocks[0] as PdfBlock.KeyValues).pairs.toMap()
        // The payment line shows the split derived from notes, each method with its amount.
        assertEquals("카드 1,000,000원, 현금 500,000원", pairs["결제방식"])
        assertEquals("2026년 3월 5일", pairs["계약일"])
        assertEquals(PdfBlock.Image(File("scan.jpg"), "계약서 스캔", 600f), single.blocks[2])
        assertEquals("회원계약목록_20260312.xlsx", ContractExport.listFileName("xlsx", LocalDate.of(2026, 3, 12)))
        val odd = kim.copy(name = " 김 철/수 ")
        // The name is trimmed and its inner spaces and slash become underscores before the
        // contract date is added.
        assertEquals("계약서_김_철_수_20260305.pdf", ContractExport.contractFileName(odd, "pdf"))
        assertEquals("계약서_김_철_수_20260305", ContractExport.scanDisplayName(odd))
    }

    @Test
    fun `K5 calendar month view`() {
        // With no day picked, the calendar selects lee's day, the later of the month's two
        // contract days, even though today lies in the following month.
        val state = ContractCalendar.build(all, YearMonth.of(2026, 3), null, utc, LocalDate.of(2026, 4, 2))
        assertEquals(LocalDate.of(2026, 3, 10), state.selectedDay)
        assertEquals(listOf(lee), state.selected.contracts)
        assertEquals(Triple(2, 1_800_000L, 0), Triple(state.monthCount, state.monthAmount, state.monthWithoutAmount))
        assertEquals(1, state.countOn(LocalDate.of(2026, 3, 5)))
        val picked = ContractCalendar.build(all, YearMonth.of(2026, 3), LocalDate.of(2026, 3, 5), utc, LocalDate.of(2026, 4, 2))
        assertEquals(listOf(kim), picked.selected.contracts)
        assertEquals(LocalDate.of(2026, 4, 2), ContractCalendar.defaultDay(YearMonth.of(2026, 4), LocalDate.of(2026, 4, 2), emptySet()))
        // A previous selection outside the shown month, with today also outside it, falls back to
        // the month's first day.
        assertEquals(LocalDate.of(2026, 5, 1), ContractCalendar.selectedDay(YearMonth.of(2026, 5), LocalDate.of(2026, 3, 5), today, emptySet()))
        assertEquals(YearMonth.of(2024, 5), ContractCalendar.parseMonth("2024-05"))
        assertNull(ContractCalendar.parseMonth("202513"))
        assertEquals(LocalDate.of(2024, 5, 12), ContractCalendar.parseDay("2024-05-12"))
        assertNull(ContractCalendar.parseDay("2024-13-40"))
    }

    @Test
    fun `K6 month groups, row subtitle and dashboard figures`() {
        // Months come out newest first, and kimOld sits alone in the older group.
        val groups = ContractMonths.group(all, utc)
        assertEquals(listOf(YearMonth.of(2026, 3), YearMonth.of(2025, 12)), groups.map { it.month })
        assertEquals(listOf(lee, kim), groups[0].contracts)
        assertEquals(1_800_000L, groups[0].totalAmount)
        assertEquals("소개 · 카드·현금", ContractRowText.subtitle(kim))
        val busy = kim.copy(joinRoutes = setOf(JoinRoute.NEW, JoinRoute.REFERRAL, JoinRoute.INTERNET), paymentMethods = setOf(CARD, CASH, TRANSFER))
        // More than one value collapses to the first label plus the count of the rest.
        assertEquals("신규 외 2 · 카드 외 2", ContractRowText.subtitle(busy))
        // An empty record with only blank extra text gives null rather than an empty subtitle.
        assertNull(ContractRowText.subtitle(ContractRecord(), listOf(" ")))
        val s = ContractStats.snapshot(all, today = LocalDate.of(2026, 3, 12), zone = utc)
        assertEquals(ContractStats.Snapshot(2, 3, 2, 1_800_000, 1_800_000, returningMemberCount = 1, newMemberCountThisMonth = 1), s)
        assertEquals("이번 달 계약 2건 · 1,800,000원", ContractStats.summaryText(all, LocalDate.of(2026, 3, 12)))
        assertEquals("아직 등록된 계약서가 없어요", ContractStats.summaryText(emptyList()))
        assertEquals("회원 2명", ContractStats.memberSummaryText(all))
    }

    @Test
    fun `K7 members - shared phones split, phone-less contracts join a single namesake, find, sort, search`() {
        fun rec(id: Long, name: String, phone: String, day: Int) =
            ContractRecord(id = id, name = name, phone = phone, contractDate = LocalDate.of(2026, 3, day))
        // Records 1 and 2 share a phone under different names, record 3 has no phone and a spaced
        // form of record 1's name, and records 4 and 5 share a name with no phone.
        val records = listOf(
            rec(1, "김철수", "01011112222", 1), rec(2, "김영희", "01011112222", 2),
            rec(3, "김 철수", "", 3), rec(4, "박민수", "", 1), rec(5, "박민수", "", 2),
        )
        val members = MemberGrouping.group(records)
        // The shared phone splits by name, record 3 joins its only namesake, and the phone-less
        // pair forms one member; within a member, contracts are newest first.
        assertEquals(listOf(listOf(3L, 1L), listOf(2L), listOf(5L, 4L)), members.map { m -> m.contracts.map { it.id } })
        assertEquals("p:01011112222|n:김철수", members[0].key)
        // A contract id, when given, wins over the key: contract 1 finds the first member even
        // though the key names another.
        assertEquals(members[0], MemberGrouping.find(members, "n:박민수", 1))
        assertEquals(members[2], MemberGrouping.find(members, "n:박민수", null))
        // The spaced name sorts as if unspaced, between the other two, and the first member takes
        // its name from its newest contract.
        assertEquals(listOf("김영희", "김 철수", "박민수"), MemberGrouping.sort(members, MemberSort.NAME).map { it.name })
        assertEquals(listOf(members[0]), MemberSearch.filter(members, "김 철수"))
        // Dashes in the query are ignored and the digits match the shared phone, hitting both
        // members that have it.
        assertEquals(members.take(2), MemberSearch.filter(members, "1111-2222"))
        // Every term must match: one name part and one phone part leave only record 2.
        assertEquals(listOf(records[1]), MemberSearch.filterContracts(records, "영희 2222"))
        assertEquals(members, MemberSearch.filter(members, "  "))
    }

    @Test
    fun `K8 payment split from notes, effective split, sheet summary, remainder and stored amounts`() {
        assertEquals(mapOf(CARD to 1_000_000L, CASH to 500_000L), PaymentSplit.parse("현금 50만원, 신용카드: 1,000,000원"))
        // A refund word voids the whole parse.
        assertNull(PaymentSplit.parse("카드 10만원 환불"))
        // A method named twice is ambiguous, so nothing is returned.
        assertNull(PaymentSplit.parse("카드 10만원 카드 20만원"))
        assertNull(PaymentSplit.parse("카드 3개월"))
        // Mixed units add up: 2만 plus 5천 gives 25,000.
        assertEquals(mapOf(CASH to 25_000L), PaymentSplit.parse("현금 2만5천원"))
        // derive needs the split from the notes to equal the amount: 1,500,000 against 1,400,000
        // fails, as does a note naming an unselected method.
        assertNull(PaymentSplit.derive(kim.notes, setOf(CARD, CASH), 1_400_000))
        assertNull(PaymentSplit.derive(kim.notes, setOf(CARD), 1_500_000))
        assertEquals(mapOf(CARD to 1_000_000L, CASH to 500_000L), PaymentSplit.effective(kim))
        assertEquals(mapOf(TRANSFER to 300_000L), PaymentSplit.effective(lee))
        assertEquals("합계 800,000원", PaymentSplit.mismatchLine(mapOf(CARD to 800_000L), null))
        val typed = mapOf(CARD to "70,000")
        assertEquals("합계 70,000원 / 계약 금액 100,000원", PaymentSheetLogic.summary(setOf(CARD, CASH), typed, 100_000))
        // With exactly one untyped method, that method is offered the remainder, 100,000 minus
        // 70,000.
        assertEquals(CASH to 30_000L, PaymentSheetLogic.remainder(setOf(CARD, CASH), typed, 100_000))
        // Two untyped methods make the remainder ambiguous, so null.
        assertNull(PaymentSheetLogic.remainder(setOf(CARD, CASH, TRANSFER), typed, 100_000))
        // Zero amounts are dropped, and CARD comes before TRANSFER whatever the map's order.
        assertEquals("CARD:100000,TRANSFER:3000", PaymentAmounts.encode(mapOf(CASH to 0L, TRANSFER to 3_000L, CARD to 100_000L)))
        // Entries without a colon or with a non-numeric amount are skipped.
        assertEquals(mapOf(CARD to 100_000L, TRANSFER to 3_000L), PaymentAmounts.decode("TRANSFER:3000,BAD,CASH:x,CARD:100000"))
    }

    @Test
    fun `K9 phone and amount entry, Korean reading and cursor offsets`() {
        assertEquals(
            listOf("010-1234", "010-1234-5678", "02-123-4567", "02-1234-5678", "016-123-4567", "1588-1234", "031-123-4567"),
            listOf("0101234", "01012345678", "021234567", "0212345678", "0161234567", "15881234", "0311234567").map(PhoneInput::format),
        )
        // The country code 82 becomes a leading 0 and the trailing text is dropped.
        assertEquals("01012345678", PhoneInput.extractDigits("+82 10-1234-5678 (휴대폰)"))
        assertTrue(PhoneInput.isPlausible("0161234567"))
        assertFalse(PhoneInput.isPlausible("0101234567"))
        // Leading zeros, commas and the won sign are stripped, but an all-zero input keeps a
        // single 0.
        assertEquals("12000", AmountInput.sanitize("00012,000원"))
        assertEquals("0", AmountInput.sanitize("000"))
        assertEquals("1,500,000", AmountInput.group("1500000"))
        assertEquals("1억 2,345만 6,789원", AmountInput.koreanReading(123_456_789))
        val comma = { c: Char -> c == ',' }
        // Offset 2 in the raw digits, after "15", is offset 3 in the shown text because one comma
        // precedes it; the reverse call maps it back.
        assertEquals(3, SeparatorOffsets.originalToTransformed("1,500,000", 2, comma))
        assertEquals(2, SeparatorOffsets.transformedToOriginal("1,500,000", 3, comma))
    }

    @Test
    fun `K10 stored codes, free-text matching, record texts and order`() {
        assertEquals(ContractField.NAME, ContractField.fromKey("이름"))
        assertEquals(ContractField.PHONE, ContractField.fromKey(" Phone "))
        // Unknown codes are skipped, and encode writes fields in a fixed order rather than set
        // order.
        assertEquals(setOf(ContractField.NAME, ContractField.AMOUNT), ContractField.decode("amount,bogus,name"))
        assertEquals("name,amount", ContractField.encode(setOf(ContractField.AMOUNT, ContractField.NAME)))
        // Free text is matched by keywords anywhere in the phrase; text with none gives null.
        assertEquals(JoinRoute.INTERNET, JoinRoute.fromText("네이버 블로그 보고"))
        assertEquals(JoinRoute.NEW, JoinRoute.fromText("신규 (친구랑)"))
        assertNull(JoinRoute.fromText("--"))
        assertEquals(TRANSFER, PaymentMethod.fromText("계좌 이체"))
        assertEquals(setOf(JoinRoute.NEW, JoinRoute.OTHER), JoinRoute.decode("OTHER, NEW,X"))
        assertEquals(setOf(CARD, CASH), PaymentMethod.decode("CASH,CARD"))
        assertEquals("CARD,CASH", setOf<Enum<*>>(CASH, CARD).encodeEnumSet())
        val r = ContractRecord(joinRoutes = setOf(JoinRoute.OTHER, JoinRoute.NEW), joinRouteOther = " 카페 ", paymentMethods = setOf(CASH, CARD))
        // OTHER is printed with its trimmed text in parentheses.
        assertEquals("신규, 기타(카페)", r.joinRoutesText())
        assertEquals("카드, 현금", r.paymentMethodsText())
        val a = ContractRecord(id = 1, contractDate = today, createdAt = 5)
        val b = ContractRecord(id = 2, contractDate = today, createdAt = 9)
        val c = ContractRecord(id = 3, contractDate = today.minusDays(1), createdAt = 99)
        // newestFirst orders by contract date, then createdAt, both descending, so c comes last
        // despite its larger createdAt.
        assertEquals(listOf(b, a, c), listOf(a, c, b).sortedWith(ContractRecord.newestFirst))
    }
}
