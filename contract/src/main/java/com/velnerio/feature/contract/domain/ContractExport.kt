/*
 * Turns contract records into format-neutral spreadsheet sheets and PDF document specs, and builds
 * the matching file names. The list exports sort the records newest first. They group them into
 * members and fill header-aligned total rows before handing everything to the XSheet or
 * PdfDocumentSpec models. The single-contract exports reuse the same row and pair builders, so
 * list and single output format each field the same way. Timestamps are shown in a caller-supplied
 * zone, and an epoch value of zero or less counts as "not recorded".
 */
package com.velnerio.feature.contract.domain

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.export.NumFormat
import com.velnerio.core.export.PdfBlock
import com.velnerio.core.export.PdfDocumentSpec
import com.velnerio.core.export.PdfTable
import com.velnerio.core.export.XCell
import com.velnerio.core.export.XColumn
import com.velnerio.core.export.XSheet
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.PaymentMethod
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 회원 계약 기록의 고객 전달용 export.
 *
 * 만드는 파일:
 *  - 계약 목록 엑셀·PDF (전체 / 검색 결과)
 *  - 고객 단건 계약서 엑셀·PDF (스캔 이미지 첨부)
 *
 * 렌더링은 전부 중립 모델([XSheet]/[PdfDocumentSpec])을 거치므로 여기는
 * "스키마 → 중립 모델" 매핑만 담당한다.
 */
object ContractExport {

    /**
     * Header for every contract sheet; contractRow must yield cells in exactly this order. The
     * four per-method columns at indexes 7–10 line up with the row only while
     * PaymentMethod.entries has four entries in card, cash, transfer, other order.
     */
    val contractColumns: List<XColumn> = listOf(
        XColumn("계약일", 12),
        XColumn("이름", 10),
        XColumn("연락처", 15),
        XColumn("가입경로", 16),
        XColumn("가입경로 기타", 18),
        XColumn("결제방식", 14),
        XColumn("금액(원)", 14),
        XColumn("카드 금액(원)", 14),
        XColumn("현금 금액(원)", 14),
        XColumn("이체 금액(원)", 14),
        XColumn("기타 금액(원)", 14),
        XColumn("특이사항", 36),
        XColumn("등록일시", 17),
        XColumn("수정일시", 17),
        XColumn("수정됨", 8),
        XColumn("AI 분석", 22),
    )

    /** 계약 목록에서 금액 열과 첫 결제수단 열의 위치. */
    private const val CONTRACT_AMOUNT_COLUMN = 6
    /**
     * Methods occupy indexes 7 up to 7 + PaymentMethod.entries.size − 1, so index 8 maps to
     * entries[1].
     */
    private const val FIRST_METHOD_COLUMN = 7

    /**
     * Header for the member sheet; memberRow and the member totals in workbook index into it (2 =
     * count, 5 = cumulative amount).
     */
    val memberColumns: List<XColumn> = listOf(
        XColumn("이름", 10),
        XColumn("연락처", 15),
        XColumn("계약 수", 9),
        XColumn("첫 계약일", 12),
        XColumn("최근 계약일", 12),
        XColumn("누적 금액(원)", 15),
    )

    /** 감사 문구([registeredText]/[metaLine])의 기본 시간대. */
    val SEOUL: ZoneId = ZoneId.of("Asia/Seoul")

    /**
     * Compact date stamp used in all export file names, e.g. a date in March 2024 becomes
     * 20240305.
     */
    private val fileStamp = DateTimeFormatter.ofPattern("yyyyMMdd")

    /**
     * Blank or whitespace-only strings become an empty cell rather than a text cell holding
     * spaces.
     */
    private fun text(value: String?): XCell =
        if (value.isNullOrBlank()) XCell.Empty else XCell.Text(value)

    /**
     * A null date stays an empty cell so the sheet shows nothing instead of a placeholder.
     */
    private fun date(value: LocalDate?): XCell =
        if (value == null) XCell.Empty else XCell.Date(value)

    /** 빈 칸을 0이 아니라 빈 값으로 둔다 — "0원"과 "기록 없음"을 구분하기 위해. */
    private fun won(value: Long?): XCell = if (value == null) XCell.Empty else XCell.Num(value, NumFormat.Won)

    /**
     * Returns "" for zero or negative millis, so an unset timestamp prints nothing; callers test
     * for "" to drop or replace it.
     */
    private fun epochText(millis: Long, zone: ZoneId): String =
        if (millis <= 0L) "" else KoreanFormat.dateTime(
            LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), zone),
        )

    /**
     * Only checks whether aiProvider is blank; the provider's value itself is never shown.
     */
    fun aiText(r: ContractRecord): String =
        if (r.aiProvider.isNullOrBlank()) "직접 입력" else "AI로 읽음"

    /**
     * Null when createdAt is unset, which lets metaLine fall back to just the AI text, e.g. "직접
     * 입력" with no separator.
     */
    fun registeredText(r: ContractRecord, zone: ZoneId = SEOUL): String? =
        epochText(r.createdAt, zone).takeIf { it.isNotEmpty() }?.let { "$it 등록" }

    /** AI 출처와 등록 시각을 " · "로 이어 붙인 감사 문구. */
    fun metaLine(r: ContractRecord, zone: ZoneId = SEOUL): String =
        listOfNotNull(aiText(r), registeredText(r, zone)).joinToString(" · ")

    /** 엑셀 목록 한 행 — [contractColumns] 순서를 따른다. */
    fun contractRow(r: ContractRecord, zone: ZoneId = ZoneId.systemDefault()): List<XCell> = listOf(
        date(r.contractDate),
        text(r.name),
        text(PhoneInput.display(r.phone)),
        text(r.joinRoutes.sortedBy { it.ordinal }.joinToString(", ") { it.label }),
        text(r.joinRouteOther),
        text(r.paymentMethodsText()),
        won(r.amount),
        // 분할 열은 전부 출력한다(사용 안 한 수단은 빈 칸) — 열 위치가 결제수단 순서로
        // 일정하게 유지된다.
        *PaymentMethod.entries.map { won(PaymentSplit.effective(r)[it]) }.toTypedArray(),
        text(r.notes),
        text(epochText(r.createdAt, zone)),
        text(epochText(r.updatedAt, zone)),
        text(if (r.edited) "예" else ""),
        text(aiText(r)),
    )

    /**
     * The count cell uses integer format, not won. Blank dates and a null total become empty cells
     * through the shared helpers.
     */
    fun memberRow(m: Member): List<XCell> = listOf(
        text(m.name),
        text(PhoneInput.display(m.phone)),
        XCell.Num(m.contractCount.toLong(), NumFormat.Integer),
        date(m.firstDate),
        date(m.latestDate),
        won(m.totalAmount),
    )

    /**
     * 계약 목록·회원 목록 두 시트로 된 엑셀 모델.
     *
     * @param contracts 내보낼 계약 기록(검색·필터를 이미 적용한 것)
     */
    fun workbook(
        contracts: List<ContractRecord>,
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<XSheet> {
        // Sorted once and reused for rows, count and totals so they all describe the same
        // ordering.
        val sorted = contracts.sortedWith(ContractRecord.newestFirst)
        // Grouping uses the unsorted input; member order comes from MemberGrouping, not from
        // newestFirst.
        val members = MemberGrouping.group(contracts)
        // Null amounts count as 0 in the total, though each row shows them as blank.
        val total = sorted.sumOf { it.amount ?: 0L }
        // One cell per contract column keeps the totals row the same width as the header.
        val contractTotals = List(contractColumns.size) { i ->
            when (i) {
                0 -> XCell.Text("합계")
                1 -> XCell.Text("${sorted.size}건")
                // Only index 6 carries the overall amount; columns 2–5 and 11 onward stay empty.
                CONTRACT_AMOUNT_COLUMN -> XCell.Num(total, NumFormat.Won)
                // 결제수단 합계: 사용한 수단만 채운다(빈 열에 0원을 찍지 않는다).
                in FIRST_METHOD_COLUMN until FIRST_METHOD_COLUMN + PaymentMethod.entries.size -> {
                    // Sums the effective split for this column's method across all contracts,
                    // treating a missing method as 0.
                    val methodTotal = sorted.sumOf {
                        // Example: i = 9 selects entries[2], the third payment method.
                        PaymentSplit.effective(it)[PaymentMethod.entries[i - FIRST_METHOD_COLUMN]] ?: 0L
                    }
                    // A method no contract used, or that sums to 0, stays blank instead of showing
                    // 0원.
                    if (methodTotal > 0L) XCell.Num(methodTotal, NumFormat.Won) else XCell.Empty
                }
                else -> XCell.Empty
            }
        }
        // Member totals reuse the contract total and contract count, because every contract
        // belongs to exactly one group.
        val memberTotals = List(memberColumns.size) { i ->
            when (i) {
                0 -> XCell.Text("합계")
                // Counts distinct members, while index 2 counts contracts, e.g. 3명 alongside 5.
                1 -> XCell.Text("${members.size}명")
                2 -> XCell.Num(sorted.size.toLong(), NumFormat.Integer)
                5 -> XCell.Num(total, NumFormat.Won)
                else -> XCell.Empty
            }
        }
        // A totals row is passed only when its sheet has rows; with no contracts both totals are
        // null.
        return listOf(
            XSheet(
                name = "계약 목록",
                columns = contractColumns,
                rows = sorted.map { contractRow(it, zone) },
                title = "회원 계약 목록 (${KoreanFormat.date(today)} 기준)",
                totals = contractTotals.takeIf { sorted.isNotEmpty() },
            ),
            XSheet(
                name = "회원 목록",
                columns = memberColumns,
                rows = members.map { memberRow(it) },
                title = "회원 목록 (${KoreanFormat.date(today)} 기준)",
                totals = memberTotals.takeIf { members.isNotEmpty() },
            ),
        )
    }

    /** 고객 단건 계약서 엑셀. */
    fun singleContractWorkbook(r: ContractRecord, zone: ZoneId = ZoneId.systemDefault()): List<XSheet> = listOf(
        XSheet(
            name = "계약서",
            columns = contractColumns,
            rows = listOf(contractRow(r, zone)),
            title = "회원 가입 계약서 - ${r.name.takeIf { it.isNotBlank() } ?: "이름 없음"}",
        ),
    )

    /**
     * 계약 목록 PDF — 요약(회원 수·계약 수·이번 달 계약·총 계약 금액), 계약 표,
     * 회원 표로 구성한다.
     *
     * @param contracts PDF에 담을 계약 기록(검색·필터를 이미 적용한 것)
     * @param filterNote 검색·정렬이 적용된 목록이면 그 조건 라벨, 전체 목록이면 null
     */
    fun listPdf(
        contracts: List<ContractRecord>,
        today: LocalDate = LocalDate.now(),
        filterNote: String? = null,
    ): PdfDocumentSpec {
        // Same ordering as workbook, so PDF and Excel list contracts identically.
        val sorted = contracts.sortedWith(ContractRecord.newestFirst)
        val members = MemberGrouping.group(contracts)
        // Summary figures come from ContractStats, including the footer total below, not from a
        // local sum.
        val stats = ContractStats.snapshot(contracts, members, today)
        return PdfDocumentSpec(
            title = "회원 계약 목록",
            subtitle = "${KoreanFormat.dateLong(today)} 기준",
            blocks = buildList {
                // The summary block always comes first, even when the filtered list is empty.
                add(
                    PdfBlock.KeyValues(
                        buildList {
                            add("회원 수" to "${stats.memberCount}명")
                            add("계약 수" to "${stats.contractCount}건")
                            // Combines this month's count and amount in one value, e.g. "2건 · "
                            // followed by the won-formatted amount.
                            add("이번 달 계약" to "${stats.monthContractCount}건 · ${KoreanFormat.won(stats.monthAmount)}")
                            add("총 계약 금액" to KoreanFormat.won(stats.totalAmount))
                            // 검색·정렬이 적용된 목록이면 그 조건을 함께 남긴다.
                            if (!filterNote.isNullOrBlank()) add("검색 조건" to filterNote)
                        },
                    ),
                )
                add(PdfBlock.Heading("계약 목록"))
                // An empty list still gets the heading. The message then depends on whether a
                // filter was applied.
                if (sorted.isEmpty()) {
                    add(
                        PdfBlock.Paragraph(
                            if (!filterNote.isNullOrBlank()) "검색 조건에 맞는 계약이 없어요."
                            else "등록된 계약서가 없어요.",
                        ),
                    )
                } else {
                    // A six-column subset of the sheet layout; blank text fields show "-" and the
                    // amount column is right-aligned.
                    add(
                        PdfBlock.Table(
                            PdfTable(
                                headers = listOf("계약일", "이름", "연락처", "가입경로", "결제방식", "금액"),
                                rows = sorted.map { r ->
                                    listOf(
                                        KoreanFormat.date(r.contractDate),
                                        r.name.takeIf { it.isNotBlank() } ?: "-",
                                        PhoneInput.display(r.phone).takeIf { it.isNotBlank() } ?: "-",
                                        r.joinRoutesText().takeIf { it.isNotBlank() } ?: "-",
                                        r.paymentMethodsText().takeIf { it.isNotBlank() } ?: "-",
                                        KoreanFormat.won(r.amount),
                                    )
                                },
                                widths = listOf(1.15f, 0.9f, 1.35f, 1.5f, 1.1f, 1.2f),
                                rightAligned = setOf(5),
                                footer = listOf(
                                    "합계",
                                    "${sorted.size}건",
                                    "",
                                    "",
                                    "",
                                    KoreanFormat.won(stats.totalAmount),
                                ),
                            ),
                        ),
                    )
                }
                // The member section is omitted entirely when there are no members, rather than
                // showing an empty table.
                if (members.isNotEmpty()) {
                    add(PdfBlock.Heading("회원 목록"))
                    add(
                        PdfBlock.Table(
                            PdfTable(
                                headers = listOf("이름", "연락처", "계약 수", "최근 계약일", "누적 금액"),
                                rows = members.map { m ->
                                    listOf(
                                        m.name.takeIf { it.isNotBlank() } ?: "-",
                                        PhoneInput.display(m.phone).takeIf { it.isNotBlank() } ?: "-",
                                        "${m.contractCount}건",
                                        KoreanFormat.date(m.latestDate),
                                        KoreanFormat.won(m.totalAmount),
                                    )
                                },
                                widths = listOf(1.0f, 1.4f, 0.8f, 1.2f, 1.3f),
                                rightAligned = setOf(2, 4),
                            ),
                        ),
                    )
                }
            },
        )
    }

    /**
     * Lists the chosen methods in enum order, attaching an amount only where the effective split
     * has one. For example, card with 50,000 and cash with no split gives "카드 50,000원, 현금"
     * (assuming those labels and won formatting).
     */
    fun paymentText(r: ContractRecord): String {
        val split = PaymentSplit.effective(r)
        // Iterates paymentMethods, not the split keys, so a split amount for an unselected method
        // is not shown.
        return r.paymentMethods.sortedBy { it.ordinal }.joinToString(", ") { method ->
            split[method]?.let { "${method.label} ${KoreanFormat.won(it)}" } ?: method.label
        }
    }

    /**
     * 고객 단건 계약서에 찍는 계약 정보. 빈 값은 "-"로 둔다(표 쪽 규칙과 동일).
     */
    fun contractPairs(r: ContractRecord, zone: ZoneId = ZoneId.systemDefault()): List<Pair<String, String>> = listOf(
        "이름" to (r.name.takeIf { it.isNotBlank() } ?: "-"),
        "연락처" to (PhoneInput.display(r.phone).takeIf { it.isNotBlank() } ?: "-"),
        "가입경로" to (r.joinRoutesText().takeIf { it.isNotBlank() } ?: "-"),
        "결제방식" to (paymentText(r).takeIf { it.isNotBlank() } ?: "-"),
        "금액" to KoreanFormat.won(r.amount),
        "계약일" to (r.contractDate?.let { KoreanFormat.dateLong(it) } ?: "-"),
        "특이사항" to (r.notes.takeIf { it.isNotBlank() } ?: "-"),
        "등록일시" to (epochText(r.createdAt, zone).takeIf { it.isNotBlank() } ?: "-"),
        "분석" to (aiText(r) + if (r.edited) " · 수정됨" else ""),
    )

    /**
     * 고객 단건 계약서 PDF — 계약 정보와 함께 스캔 이미지를 첨부한다.
     *
     * @param includeImage false면 스캔 이미지를 싣지 않는다.
     */
    fun contractPdf(r: ContractRecord, includeImage: Boolean, imageFile: File?): PdfDocumentSpec = PdfDocumentSpec(
        title = "회원 가입 계약서",
        // 계약자 이름과 계약일을 subtitle로 보여 준다. 둘 다 없으면 subtitle 없음.
        subtitle = listOfNotNull(
            r.name.takeIf { it.isNotBlank() },
            r.contractDate?.let { "계약일 ${KoreanFormat.date(it)}" },
        ).joinToString(" · ").takeIf { it.isNotBlank() },
        blocks = buildList {
            // contractPairs runs with the system default zone here, because this function takes no
            // zone.
            add(PdfBlock.KeyValues(contractPairs(r)))
            // The image is added only when requested and a file exists; otherwise the PDF holds
            // just the pairs.
            if (includeImage && imageFile != null) {
                add(PdfBlock.Heading("스캔 이미지"))
                // The file is passed through unread; the renderer uses the given size of 600 when
                // it lays the image out.
                add(PdfBlock.Image(imageFile, "계약서 스캔", 600f))
            }
        },
    )

    /**
     * Collapses each run of path-reserved characters or whitespace into one underscore, trims edge
     * underscores and caps the result at 30 chars. For example, " A B/C " becomes "A_B_C".
     */
    private fun safe(part: String): String =
        part.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").trim('_').take(30)

    /**
     * 계약 목록 파일 이름.
     *
     * @param extension 확장자
     */
    fun listFileName(extension: String, today: LocalDate = LocalDate.now()): String =
        "회원계약목록_${today.format(fileStamp)}.$extension"

    /**
     * 고객 단건 계약서 파일 이름. [scanDisplayName]에 확장자를 붙인 형식이다.
     */
    fun contractFileName(r: ContractRecord, extension: String): String {
        // A name that sanitizes to blank falls back to "회원", so the file name never has an empty
        // segment.
        val who = safe(r.name).ifBlank { "회원" }
        // When the contract date is null, the stamp comes from effectiveDate() instead.
        return "계약서_${who}_${(r.contractDate ?: r.effectiveDate()).format(fileStamp)}.$extension"
    }

    /**
     * 확장자를 뺀 표시용 계약서 제목.
     */
    fun scanDisplayName(r: ContractRecord): String {
        // Builds the same base string as contractFileName, so a display name plus "." and an
        // extension equals that file name.
        val who = safe(r.name).ifBlank { "회원" }
        return "계약서_${who}_${(r.contractDate ?: r.effectiveDate()).format(fileStamp)}"
    }
}
