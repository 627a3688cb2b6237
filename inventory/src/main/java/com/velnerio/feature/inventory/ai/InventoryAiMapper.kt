package com.velnerio.feature.inventory.ai

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.common.NormRect
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryItem
import com.velnerio.feature.inventory.model.ItemsText
import java.time.DateTimeException
import java.time.LocalDate
import java.time.format.DateTimeParseException
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * AI JSON → [InventoryExtraction] 매퍼 — 순수 함수(네트워크·안드로이드 비의존).
 *
 * 기대 스키마:
 * ```
 * { "records": [ { "date": {...}, "total_amount": {...}, "items": [...], "category_totals": [...],
 *                  "items_box": [x1,y1,x2,y2] } ],
 *   "document_type": "paper"|"screen"|"other", "supplier": "업체", "notes": "요약" }
 * ```
 * `date`/`total_amount`는 `{"box":[x1,y1,x2,y2],
 * "line_ids":["L3","L4"],"value":"YYYY-MM-DD","raw_text":"원문"}` 모양이다 — `line_ids`는 그 필드를
 * 읽어낸 OCR 줄 번호, `value`는 AI가 정규화한 값, `raw_text`는 값을 못 읽을 때의 안전망,
 * `box`는 line_ids로 영역을 못 구할 때의 폴백.
 *
 * 정책:
 * - 같은 날짜 레코드는 합친 뒤 최대 [MAX_DAYS]일까지 남기고, 날짜마다 [CategorySplit.split]으로 분야별 분할.
 * - 날짜: 정확 ISO(`YYYY-MM-DD`) 우선 → [KoreanFormat].parseDate 느슨 보정 →
 *   월/일만 있으면 스캔 연도로 보강.
 * - 금액: JSON 숫자 또는 KoreanFormat 문자열, 1 이상 [MAX_AMOUNT] 미만만 유효.
 * - 품목: quantity는 문자열이면 첫 수치 추출, 0 초과 [MAX_QUANTITY] 미만. name은 정제·[MAX_NAME]자.
 *   "ea"/"pc" 류 단위는 `개`로 보정. 합계/세금류 행은 품목에서 제외.
 * - 영역: 0~1 정규화 box는 ×1000으로 permille 승격. 잘못된 box는 null.
 */
object InventoryAiMapper {

    /** 한 문서의 최대 날짜 수. */
    const val MAX_DAYS = 62

    /** 문서 종류 허용값. */
    private val DOCUMENT_TYPES = setOf(InventoryDocumentType.PAPER, InventoryDocumentType.SCREEN, InventoryDocumentType.OTHER)

    /** 가드: 이 연도보다 과거 날짜는 버린다. */
    private const val MIN_YEAR = 2000

    /** 월/일만 있는 날짜가 스캔일보다 이 일수를 넘어 미래면 전년으로 본다. */
    private const val FUTURE_TOLERANCE_DAYS = 7L

    /** 금액 상한(원, 미만). */
    private const val MAX_AMOUNT = 1_000_000_000_000L

    /** 가드: 수량 상한(미만). */
    private const val MAX_QUANTITY = 10_000_000.0

    /** 품목명 최대 길이. */
    private const val MAX_NAME = 60

    /** 시각 토큰("14:34", "14:34:05", "2시 34분") — 날짜 파싱 전에 빈 칸으로 지운다. */
    private val TIME_TOKEN = Regex(
        "(?<!\\d)\\d{1,2}\\s*:\\s*\\d{2}(\\s*:\\s*\\d{2})?(?!\\d)" +
            "|(?<!\\d)\\d{1,2}\\s*시(\\s*\\d{1,2}\\s*분)?(\\s*\\d{1,2}\\s*초)?",
    )

    /** records[]가 없을 때 최상위에 하나라도 있으면 단일 레코드로 읽는 키. */
    private val LEGACY_KEYS = listOf("date", "total_amount", "items")

    /** 품목이 아닌 합계/세금류 행 이름 — 모델이 명세서 하단 집계를 품목으로 오인할 때 걸러낸다. */
    private val NON_ITEM_NAMES = setOf(
        "합계", "소계", "총계", "총액", "합계금액",
        "부가세", "세액", "공급가액", "이하여백", "이하 여백",
    )

    /**
     * AI 응답을 [InventoryExtraction]으로 매핑한다.
     *
     * [json]이 `records[]` 모양이면 각 원소에 [parseDay] 적용 후 같은 날 합산 → [MAX_DAYS] 제한
     * → 날짜별 [CategorySplit.split]; 아니면 단일 레코드([LEGACY_KEYS] 포함 시) 1건, 둘 다
     * 아니면 빈 목록.
     */
    fun map(
        json: JsonObject,
        scanDate: LocalDate,
        resolveRegion: RegionResolverFn = RegionResolverFn { _, aiBox -> aiBox },
    ): InventoryExtraction {
        // Non-object elements inside records[] are dropped silently.
        val recordObjs = when (val recordsArr = json["records"]) {
            is JsonArray -> recordsArr.mapNotNull { it as? JsonObject }
            else ->
                // 단일-레코드 폴백: records[]가 없어도 최상위에 장부 키 중 하나가 있으면 레코드 1건으로 읽는다.
                if (LEGACY_KEYS.any { it in json }) listOf(json) else emptyList()
        }

        // 같은 날짜는 하나로 합친 뒤 최대 MAX_DAYS일까지.
        val days = mergeSameDate(recordObjs.map { parseDay(it, scanDate, resolveRegion) }).take(MAX_DAYS)

        // 날짜마다 분야별 분할.
        val records = days.flatMap { CategorySplit.split(it) }

        // The document type is compared in lower case, so "Paper" is accepted. Unknown values
        // become null.
        val documentType = asText(json["document_type"])?.trim()?.lowercase()
            ?.takeIf { it in DOCUMENT_TYPES }
        // The supplier is cleaned before the 40-character cut, and empty results become null.
        val supplier = asText(json["supplier"])?.let { ItemsText.cleanName(it) }?.take(40)
            ?.takeIf { it.isNotEmpty() }
        // Notes are capped at 400 characters after trimming.
        val notes = asText(json["notes"])?.trim()?.take(400)?.takeIf { it.isNotEmpty() }

        return InventoryExtraction(records, days, documentType, supplier, notes)
    }

    /** records[] 원소 1개 → [ExtractedDay]. */
    fun parseDay(
        obj: JsonObject,
        scanDate: LocalDate,
        resolveRegion: RegionResolverFn = RegionResolverFn { _, aiBox -> aiBox },
    ): ExtractedDay {
        val dateObj = asObject(obj["date"])
        val totalObj = asObject(obj["total_amount"])

        val dateFromValue = parseDate(asText(dateObj?.get("value")), null, scanDate)
        // raw_text is consulted only when value gives no date. dateGuessed is derived from that
        // difference further down.
        val date = dateFromValue ?: parseDate(null, asText(dateObj?.get("raw_text")), scanDate)

        val totalFromValue = parseAmount(totalObj?.get("value"))
        val total = totalFromValue ?: parseAmountFromRaw(asText(totalObj?.get("raw_text")))

        val items = (obj["items"] as? JsonArray)?.mapNotNull { parseItem(it) }.orEmpty()

        // 카테고리별 합계 — 카테고리·금액 파싱 실패 항목은 버린다.
        val categoryTotals = linkedMapOf<InventoryCategory, Long>()
        ((obj["category_totals"] as? JsonArray) ?: emptyList()).forEach { el ->
            val ct = el as? JsonObject ?: return@forEach
            // Entries with an unknown category or unreadable amount are skipped. Repeated
            // categories are summed.
            val cat = InventoryCategory.parse(asText(ct["category"])) ?: return@forEach
            val amt = parseAmount(ct["amount"]) ?: return@forEach
            categoryTotals[cat] = (categoryTotals[cat] ?: 0L) + amt
        }

        // 영역: line_ids 해석 우선, 실패하면 AI box. 분야가 둘 이상이면 분야별 영역도 모은다.
        val dateRegion = safeResolve(resolveRegion, lineIds(dateObj?.get("line_ids")), parseBox(dateObj?.get("box")))
        val totalRegion = safeResolve(resolveRegion, lineIds(totalObj?.get("line_ids")), parseBox(totalObj?.get("box")))
        val itemsRegion = safeResolve(
            resolveRegion,
            items.flatMap { it.lineIds }.distinct(),
            parseBox(obj["items_box"]),
        )
        val categoryRegions = linkedMapOf<InventoryCategory, NormRect>()
        val presentCategories = InventoryCategory.entries.filter { cat -> items.any { it.category == cat } }
        // Per-category regions are collected only when items span more than one category. A single
        // category is already covered by itemsRegion.
        if (presentCategories.size > 1) {
            for (cat in presentCategories) {
                val ids = items.filter { it.category == cat }.flatMap { it.lineIds }.distinct()
                // A category whose items carry no line ids gets no region, because there is no AI
                // box to fall back on here.
                if (ids.isEmpty()) continue
                // 분야별 영역에는 AI box 폴백을 쓰지 않는다.
                safeResolve(resolveRegion, ids, null)?.let { categoryRegions[cat] = it }
            }
        }

        return ExtractedDay(
            date = date,
            dateGuessed = dateFromValue == null && date != null,
            totalAmount = total,
            amountGuessed = totalFromValue == null && total != null,
            items = items,
            categoryTotals = categoryTotals,
            dateRegion = dateRegion,
            amountRegion = totalRegion,
            itemsRegion = itemsRegion,
            categoryItemsRegions = categoryRegions,
        )
    }

    /**
     * 같은 날짜의 레코드를 하나로 합친다 — 품목은 이어 붙이고 카테고리 합계는 분야별 합산,
     * 금액은 둘 다 있으면 합산(한쪽만 있으면 그 쪽, 이때는 추정으로 표시), 영역은 합집합.
     */
    fun mergeSameDate(days: List<ExtractedDay>): List<ExtractedDay> {
        val out = ArrayList<ExtractedDay>(days.size)
        val seen = HashMap<LocalDate, Int>()
        for (day in days) {
            val key = day.date
            val idx = key?.let { seen[it] }
            // Records without a date are never merged. Each one is kept as its own entry in input
            // order.
            if (key != null && idx != null) {
                val b = out[idx]
                val totals = LinkedHashMap(b.categoryTotals)
                day.categoryTotals.forEach { (cat, amt) -> totals[cat] = (totals[cat] ?: 0L) + amt }
                val regions = LinkedHashMap(b.categoryItemsRegions)
                day.categoryItemsRegions.forEach { (cat, box) ->
                    regions[cat] = regions[cat]?.union(box) ?: box
                }
                // The merged date counts as guessed only if both records guessed it.
                out[idx] = b.copy(
                    dateGuessed = b.dateGuessed and day.dateGuessed,
                    totalAmount = when {
                        b.totalAmount == null -> day.totalAmount
                        day.totalAmount == null -> b.totalAmount
                        else -> b.totalAmount + day.totalAmount
                    },
                    amountGuessed = (b.totalAmount == null) != (day.totalAmount == null) ||
                        b.amountGuessed || day.amountGuessed,
                    items = b.items + day.items,
                    categoryTotals = totals,
                    amountRegion = unionOrEither(b.amountRegion, day.amountRegion),
                    itemsRegion = unionOrEither(b.itemsRegion, day.itemsRegion),
                    categoryItemsRegions = regions,
                )
            } else {
                // The index of the first occurrence is remembered, so merged days keep the
                // position and dateRegion of the first record with that date.
                if (key != null) seen[key] = out.size
                out += day
            }
        }
        return out
    }

    private fun unionOrEither(a: NormRect?, b: NormRect?): NormRect? =
        if (a != null && b != null) a.union(b) else a ?: b

    /**
     * 날짜 파싱 — value 우선, raw_text 안전망. 정확 ISO 우선, 한국식은 [KoreanFormat]으로 느슨 보정
     * (시각 토큰은 지운 뒤). 이 둘의 결과는 연도가 [MIN_YEAR] 이상이고 스캔일+1년을 넘지 않을 때만 쓴다.
     * - 그래도 못 읽으면 연도 없는 월/일만 → 스캔 연도로 보강, 스캔일+7일보다 미래면 전년으로
     * - 미판독 → null.
     */
    fun parseDate(value: String?, raw: String?, scanDate: LocalDate): LocalDate? {
        val candidates = listOfNotNull(value?.trim(), raw?.trim()).filter { it.isNotEmpty() }

        // 1) 정확 ISO.
        // 2) 한국식 느슨 보정 — 시각 토큰을 지운 뒤 KoreanFormat 재사용.
        for (candidate in candidates) {
            // A syntactically valid date outside the plausible range does not end the search. The
            // same candidate is retried through KoreanFormat, then the next candidate.
            strictIso(candidate)?.let { if (plausible(it, scanDate)) return it }
            val cut = stripTime(candidate)
            if (cut.isEmpty()) continue  // 시각만 있던 토큰
            KoreanFormat.parseDate(cut)?.let { if (plausible(it, scanDate)) return it }
        }
        // 3) 연도 없는 월/일만 — 시각 토큰 제거 후 월·일 + 연도 보정.
        for (candidate in candidates) {
            val cut = stripTime(candidate)
            if (cut.isEmpty()) continue
            // Candidates are tried in order and the first one that yields a month/day wins. A
            // later candidate is read only when an earlier one gives no usable month/day.
            return monthDayOnly(cut, scanDate) ?: continue
        }
        return null
    }

    /** 시각 토큰을 빈 칸으로 지우고 앞뒤 공백 정리. */
    private fun stripTime(text: String): String = text.replace(TIME_TOKEN, " ").trim()

    private fun strictIso(text: String): LocalDate? =
        try {
            // Only the first 10 characters are parsed, so "2024-03-05T09:00" or "2024-03-05 (화)"
            // still reads as an exact ISO date.
            LocalDate.parse(text.take(10))
        } catch (_: DateTimeParseException) {
            null
        }

    /** 연도 없이 월/일만 있는 표기 → (scanDate.year, m, d), 스캔일+7일보다 미래면 전년. 파싱 실패 null. */
    private fun monthDayOnly(text: String, scanDate: LocalDate): LocalDate? {
        val nums = Regex("\\d+").findAll(text).map { it.value }.toList()
        // Only exactly two numbers of at most two digits each are accepted, so "3/5" becomes March
        // 5. A three-part or year-bearing text falls through to null here.
        if (nums.size != 2 || nums.any { it.length > 2 }) return null
        return try {
            val candidate = LocalDate.of(scanDate.year, nums[0].toInt(), nums[1].toInt())
            // Example: scan date 2024-01-03 and text "12/30" give 2024-12-30. That is after
            // 2024-01-10, so the date becomes 2023-12-30. The plausible() range check is not
            // applied on this path.
            if (candidate.isAfter(scanDate.plusDays(FUTURE_TOLERANCE_DAYS))) candidate.minusYears(1) else candidate
        } catch (_: DateTimeException) {
            null
        }
    }

    private fun plausible(date: LocalDate, scanDate: LocalDate): Boolean =
        date.year >= MIN_YEAR && !date.isAfter(scanDate.plusYears(1))

    /**
     * 금액 파싱 — JSON 숫자형(+float, 반올림) 또는 문자열(KoreanFormat).
     * 1 이상 [MAX_AMOUNT] 미만만 유효, 그 외 null.
     */
    fun parseAmount(element: JsonElement?): Long? {
        val raw = element as? JsonPrimitive ?: return null
        val text = raw.contentOrNull ?: return null
        return (
            if (raw.isString) {
                KoreanFormat.parseAmount(text)
            } else {
                // longOrNull is tried first so large integers keep full precision. Fractions
                // round, so 1234.5 becomes 1235. NaN and infinite values give null.
                raw.longOrNull ?: raw.doubleOrNull?.takeIf { it.isFinite() }?.roundToLong()
            }
            )?.takeIf { it in 1L until MAX_AMOUNT }
    }

    /**
     * 폴백 금액 파싱 — total_amount의 value를 못 읽었을 때 raw_text에서 읽는다.
     * 숫자 뭉치가 정확히 1개이거나 만/천 단위가 있을 때만 읽고, 아니면 null.
     * 1 이상 [MAX_AMOUNT] 미만만 유효.
     */
    fun parseAmountFromRaw(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        // "1,200" is one group. "1,200 x 3" has two groups and is rejected unless the text
        // contains 만 or 천.
        val groups = Regex("\\d[\\d,]*").findAll(raw).count()
        val hasKoreanUnits = raw.contains('만') || raw.contains('천')
        return if (groups != 1 && !hasKoreanUnits) null
        else KoreanFormat.parseAmount(raw)?.takeIf { it in 1L until MAX_AMOUNT }
    }

    /** 품목 1건 — 이름이 비었거나 합계/세금류 행이면 null. */
    private fun parseItem(element: JsonElement): ExtractedItem? {
        val obj = element as? JsonObject ?: return null
        val name = asText(obj["name"])?.let { ItemsText.cleanName(it) }?.take(MAX_NAME).orEmpty()
        // The filter is an exact match on the cleaned, truncated name, so "합계 금액" with a space is
        // not excluded.
        if (name.isEmpty() || name in NON_ITEM_NAMES) return null

        return ExtractedItem(
            name = name,
            quantity = parseQuantity(obj["quantity"]),
            unit = parseUnit(asText(obj["unit"])),
            lineIds = lineIds(obj["line_ids"]),
            category = InventoryCategory.parse(asText(obj["category"])) ?: InventoryCategory.DEFAULT,
            amount = parseAmount(obj["amount"]),
        )
    }

    /** quantity 정규화 — 범위 밖·비정상은 보정 없이 null. */
    fun parseQuantity(element: JsonElement?): Double? {
        val raw = element as? JsonPrimitive ?: return null
        val text = raw.contentOrNull ?: return null
        val q = if (raw.isString) {
            // "2개"/"0.5box" 같은 단위 붙은 문자열의 첫 수치 추출(쉼표 제거).
            Regex("\\d[\\d,]*(?:\\.\\d+)?").find(text)?.value?.replace(",", "")?.toDoubleOrNull()
        } else {
            raw.doubleOrNull
        } ?: return null
        // Zero, negative and out-of-range quantities give null rather than being clamped.
        if (q.isNaN() || q.isInfinite() || q <= 0.0 || q >= MAX_QUANTITY) return null
        return q
    }

    /** unit 정제 — "ea"/"pc" 류는 "개"로 보정, 그 외 10자 제한 원문. */
    fun parseUnit(raw: String?): String? {
        // The unit is truncated to 10 characters before the ea/pc mapping, and the mapping ignores
        // case.
        val unit = raw?.trim()?.take(10)?.takeIf { it.isNotEmpty() } ?: return null
        return when (unit.lowercase()) {
            "ea", "pc", "e/a", "pcs" -> InventoryItem.DEFAULT_UNIT
            else -> unit
        }
    }

    /**
     * 좌표 박스 파싱 — `[x1,y1,x2,y2]` 배열 또는 `{x1,y1,x2,y2}`. 값이 전부 0~1이고 하나라도 0보다 크면
     * 정규화 좌표로 보고 ×1000 승격, 아니면 permille 그대로.
     * 형식 불일치·숫자 아닌 값·배열 길이 4 아님·비정상 값(NaN/무한) → null.
     */
    fun parseBox(element: JsonElement?): NormRect? {
        val nums: List<Double> = when (element) {
            is JsonObject -> listOf("x1", "y1", "x2", "y2").map {
                (element[it] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull() ?: return null
            }
            is JsonArray -> element.map { (it as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull() ?: return null }
                .takeIf { it.size == 4 } ?: return null
            else -> return null
        }
        // Non-finite values are rejected before scaling so they cannot reach NormRect.
        if (nums.any { it.isNaN() || it.isInfinite() }) return null
        // For example, [0.1,0.2,0.5,0.6] becomes [100,200,500,600]. An all-zero box is not scaled,
        // and a box with any value above 1 is taken as permille already.
        val scale = if (nums.all { it in 0.0..1.0 } && nums.any { it > 0.0 }) 1000.0 else 1.0
        return NormRect.fromPermille(nums[0] * scale, nums[1] * scale, nums[2] * scale, nums[3] * scale)
    }

    /**
     * line_ids 정규화 — 공백 제거 후 숫자만이면 "L" 접두, 소문자 "l"은 "L"로,
     * "L"로 시작하는 토큰은 그대로 두고 그 외 형식은 버린다. 중복 제거.
     */
    fun lineIds(element: JsonElement?): List<String> {
        val arr = element as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            (el as? JsonPrimitive)?.contentOrNull?.replace(" ", "")?.trim()
        }.mapNotNull { token ->
            when {
                token.isEmpty() -> null
                // A bare number such as "12" becomes "L12".
                token.all { it.isDigit() } -> "L$token"              // 숫자만 있는 표기
                token[0] == 'l' -> "L" + token.drop(1)               // 소문자L 정규화
                token[0] == 'L' && token.length > 1 -> token         // 정상 "L12"
                else -> null
            }
        }.distinct()
    }

    /**
     * 한 필드의 영역 — line_ids로 해석한 영역이 유효하면 그것, 예외·null·무효면 AI box.
     */
    private fun safeResolve(
        resolveRegion: RegionResolverFn,
        lineIds: List<String>,
        aiBox: NormRect?,
    ): NormRect? = runCatching {
        // runCatching keeps a throwing resolver from failing the whole mapping. A thrown, null or
        // invalid result falls back to the AI box.
        resolveRegion.resolve(lineIds, aiBox)
    }.getOrNull()?.takeIf { it.isValid } ?: aiBox

    /** 영역 해석 함수 타입 — lineIds(없을 수 있음) + AI box 폴백 → 최종 증빙 영역. */
    fun interface RegionResolverFn {
        fun resolve(lineIds: List<String>, aiBox: NormRect?): NormRect?
    }

    private fun asObject(el: JsonElement?): JsonObject? = el as? JsonObject

    private fun asText(el: JsonElement?): String? =
        (el as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() && it != "null" }
}
