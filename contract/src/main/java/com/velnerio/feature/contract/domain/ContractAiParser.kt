package com.velnerio.feature.contract.domain

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.common.NormRect
import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.data.PaymentMethod
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Orchestration over the raw model JSON: name prefix-cleanup, phone digits, join-route / payment
 * sets (+ "기타" text), per-method payment_amounts, amount KRW-string reading, date sanity guards,
 * is_membership_contract, uncertain_fields hints, and the cited line_ids — pure JVM.
 */
object ContractAiParser {

    /**
     * Notes may stay empty without being flagged for checking, while every other empty field is.
     */
    private val optionalFields = setOf(ContractField.NOTES)

    /**
     * @param regions resolves a field's cited source-line ids into image rects.
     *   The default yields no regions.
     */
    fun parse(
        json: JsonObject,
        today: LocalDate = LocalDate.now(),
        regions: (Map<ContractField, List<String>>) -> Map<ContractField, NormRect> = { emptyMap() },
    ): ContractAiResult {
        val needsCheck = mutableSetOf<ContractField>()
        val uncertainNotes = mutableMapOf<ContractField, String>()

        // 1) 이름 — 라벨 접두("성명：" 등) 제거
        val name = text(json.field(ContractField.NAME))?.replace(labelPrefix, "")?.trim().orEmpty()
        // 2) 연락처 — 숫자만
        val phone = PhoneInput.extractDigits(text(json.field(ContractField.PHONE)))

        // 3) 참여경로 — 세트. OTHER 자유텍스트는 join_route_other 또는 join_routes.other 에서
        val joinObj = json.field(ContractField.JOIN_ROUTES)
        val joinRoutes = enumSet(joinObj) { JoinRoute.fromText(it) }.toMutableSet()
        val joinOther = (joinObj as? JsonObject)?.let { stringOrNull(it["join_route_other"] ?: it["other"]) }
            ?: stringOrNull(json["join_route_other"])
        // Free text alone is enough to select OTHER, so a route the model described only in words
        // is not dropped.
        if (!joinOther.isNullOrBlank()) joinRoutes += JoinRoute.OTHER

        // 4) 결제수단 — 세트 + 수단별 금액. "기타" 텍스트는 확인 대상 힌트로
        val payObj = json.field(ContractField.PAYMENT_METHODS)
        val payments = enumSet(payObj) { PaymentMethod.fromText(it) }.toMutableSet()
        // Keys with a positive amount join the method set even when the model left them out of the
        // list, so the split and the selected methods cannot disagree.
        val paymentAmounts = paymentAmounts((payObj as? JsonObject)?.get("payment_amounts") ?: json["payment_amounts"])
        payments += paymentAmounts.keys
        val otherNote = (payObj as? JsonObject)?.let { stringOrNull(it["payment_other"] ?: it["other"]) }
            ?: stringOrNull(json["payment_other"])
        // Any non-blank "other" text marks the payment for checking, even the bare word "기타",
        // because the free text cannot be mapped to a method.
        if (otherNote != null) {
            payments += PaymentMethod.OTHER
            needsCheck += ContractField.PAYMENT_METHODS
            uncertainNotes[ContractField.PAYMENT_METHODS] =
                if (otherNote == "기타") "기타 표시"
                else "기타(${otherNote.removePrefix("기타").trim('(', ')', ' ')}) 표시"
        }

        // 5) 총액
        val amount = readAmount(json.field(ContractField.AMOUNT))

        // 6) 날짜 — 못 읽었거나, 연도를 추정했거나, 그럴듯하지 않으면 확인 대상
        val contractDateText = text(json.field(ContractField.CONTRACT_DATE))
        val reading = ContractDates.read(contractDateText, today)
        val contractDate = reading?.date
        when {
            contractDateText != null && reading == null -> {
                needsCheck += ContractField.CONTRACT_DATE
                uncertainNotes[ContractField.CONTRACT_DATE] = "읽은 값: $contractDateText"
            }
            reading != null && reading.yearGuessed -> {
                needsCheck += ContractField.CONTRACT_DATE
                uncertainNotes[ContractField.CONTRACT_DATE] = "연도를 확인해 주세요"
            }
            // This guard is reached only when the text parsed and the year was not guessed,
            // because the when picks the first matching branch and records one note per date.
            contractDate != null && !ContractDates.isPlausible(contractDate, today) -> {
                needsCheck += ContractField.CONTRACT_DATE
                uncertainNotes[ContractField.CONTRACT_DATE] = "날짜를 확인해 주세요"
            }
        }

        val draft = ContractDraft(
            name = name,
            phoneDigits = phone,
            joinRoutes = joinRoutes.sortedEnums(),
            joinRouteOther = joinOther?.trim().orEmpty(),
            paymentMethods = payments.sortedEnums(),
            paymentAmounts = paymentAmounts,
            amountDigits = amount?.toString().orEmpty(),
            contractDate = contractDate?.toString().orEmpty(),
            notes = text(json.field(ContractField.NOTES), keepLines = true).orEmpty(),
        )

        // 분배 합계 ↔ 총액 대조 — 불일치면 확인 대상
        if (amount != null && PaymentSplit.mismatches(paymentAmounts, amount)) {
            // This overwrites any "기타" note set in step 4, so a sum mismatch hint wins over the
            // other-method hint.
            needsCheck += ContractField.PAYMENT_METHODS
            uncertainNotes[ContractField.PAYMENT_METHODS] = PaymentSplit.mismatchHint(paymentAmounts.values.sum())
        }

        // 7) 빈(따라서 확신 없는) 항목 + 모델이 직접 짚은 항목 → 확인 대상
        ContractField.entries
            .filter { it !in optionalFields && draft.isEmpty(it) }
            .forEach { needsCheck += it }
        // Only a non-empty phone gets a digit-count hint; an empty one is already flagged by the
        // empty-field check above.
        if (phone.isNotEmpty() && !PhoneInput.isPlausible(phone)) {
            needsCheck += ContractField.PHONE
            uncertainNotes[ContractField.PHONE] = "자릿수를 확인해 주세요"
        }
        (json["uncertain_fields"] as? JsonArray)?.forEach { el ->
            ContractField.fromKey(stringOrNull(el))?.let { needsCheck += it }
        }
        // primitive 형태로 온 경우("join_routes,name") 도 콤마/공백으로 나눠 매칭
        (json["uncertain_fields"] as? JsonPrimitive)?.let { p ->
            stringOrNull(p)?.split(',', ' ')?.mapNotNull { ContractField.fromKey(it) }?.forEach { needsCheck += it }
        }
        // 문자열 정규화 — booleanOrNull 이 JsonNull 에서 null(NPE 아님). non-primitive 폼은 fail-soft
        val isContract = (json["is_membership_contract"] as? JsonPrimitive)?.let {
            // A primitive that isn't a JSON boolean counts as a contract unless its text is
            // "false" or "no", so "yes", "1" or any other word yields true.
            it.booleanOrNull ?: (it.content.trim().lowercase() !in setOf("false", "no"))
        } ?: true
        val cited = ContractField.entries.associateWith { lineIds(json.field(it)) }.filterValues { it.isNotEmpty() }

        // Notes are kept only for fields still in needsCheck, and regions get the same cited map
        // that is returned, so both stay keyed by the fields that actually cited lines.
        return ContractAiResult(draft, needsCheck.sortedEnums(), uncertainNotes.filterKeys { it in needsCheck }, isContract, cited, regions(cited))
    }

    /** line_ids 는 문자열 배열 권장이지만 콤마 구분 문자열로 낙오될 수 있다 */
    fun lineIds(el: JsonElement?): List<String> {
        val obj = el as? JsonObject ?: return emptyList()
        // A missing key and a JSON null both yield an empty list, so only fields with real ids
        // reach the cited map.
        return when (val ids = obj["line_ids"] ?: return emptyList()) {
            is JsonArray -> ids.mapNotNull { (it as? JsonPrimitive)?.takeUnless { p -> p is JsonNull }?.content }
            is JsonPrimitive -> if (ids is JsonNull) emptyList() else ids.content.split(',', ' ', ';')
            else -> emptyList()
        }.map(String::trim).filter(String::isNotEmpty).distinct().take(MAX_LINE_IDS)
    }

    /** {"현금":25000,"계좌이체":"15,000"} → 수단별 양수 금액. 모르는 키·0 이하는 건너뛴다 */
    fun paymentAmounts(el: JsonElement?): Map<PaymentMethod, Long> {
        val obj = el as? JsonObject ?: return emptyMap()
        val out = linkedMapOf<PaymentMethod, Long>()
        obj.forEach { (key, value) ->
            // 분배 전용 키 표에서 먼저 찾고, 없으면 fromText
            val method = ContractScanKeys.paymentAmountKeys[key.trim().lowercase()] ?: PaymentMethod.fromText(key) ?: return@forEach
            // A zero or unreadable amount drops the entry, so the method is not added to the set
            // just from an empty key.
            readAmount(value)?.takeIf { it > 0L }?.let { out[method] = it }
        }
        // 응답 키 순서가 아닌 PaymentMethod 선언 순서로 반환
        return out.entries.sortedBy { it.key.ordinal }.associate { it.key to it.value }
    }

    /** {"value":x} 래핑, 직접 값, 문자열 배열(공백으로 합침) 모두 텍스트로 */
    private fun text(el: JsonElement?, keepLines: Boolean = false): String? {
        val raw = when (el) {
            null, JsonNull -> null
            is JsonObject -> stringOrNull(el["value"] ?: el["text"])
            is JsonPrimitive -> stringOrNull(el)
            is JsonArray -> el.mapNotNull { stringOrNull(it) }.joinToString(" ").ifBlank { null }
        } ?: return null
        // keepLines 면 줄 단위로 보존한다
        val value = if (keepLines) raw.lines().joinToString("\n") { it.trim() }.trim() else raw.trim()
        // Words like "null" or "-" count as absent, so a placeholder never fills a field or stops
        // it being flagged as empty.
        if (value.isBlank() || value.lowercase() in nullWords) return null
        return value
    }

    private fun stringOrNull(el: JsonElement?): String? {
        val p = el as? JsonPrimitive ?: return null
        if (p is JsonNull) return null
        val s = p.content.trim()
        // The null-word check runs on the trimmed text, so " N/A " is also treated as absent.
        return s.takeIf { it.isNotEmpty() && s.lowercase() !in nullWords }
    }

    /** {"values":[...]} (변형 "selected"/"value" 도 허용), 배열, 또는 콤마 구분 문자열 → 열거값 (알 수 없는 값 건너뜀) */
    private fun <T : Enum<T>> enumSet(el: JsonElement?, parse: (String) -> T?): Set<T> {
        val values = when (el) {
            is JsonObject -> listOfStrings(el["values"] ?: el["selected"] ?: el["value"])
            else -> listOfStrings(el)
        }
        // Duplicates collapse here; the draft later orders them by declaration order, not by the
        // order they arrived in.
        return values.mapNotNull(parse).toSet()
    }

    private fun listOfStrings(el: JsonElement?): List<String> = when (el) {
        is JsonArray -> el.flatMap { listOfStrings(it) }
        is JsonPrimitive -> stringOrNull(el)?.split(',', '/', '·', '+', '&', '|', '\n')?.map(String::trim)?.filter(String::isNotEmpty) ?: emptyList()
        else -> emptyList()
    }

    private fun readAmount(el: JsonElement?): Long? {
        val raw = when (el) {
            is JsonObject -> (el["value"] as? JsonPrimitive)
            is JsonPrimitive -> el
            else -> null
        } ?: return null
        // JsonNull 도 JsonPrimitive 이므로 먼저 거른다
        if (raw is JsonNull) return null
        // 문자열은 KRW 표기로 파싱, 아니면 숫자(소수는 반올림)
        val value = if (raw.isString) KoreanFormat.parseAmount(raw.content)
        else raw.longOrNull ?: raw.doubleOrNull?.takeIf { abs(it) <= Double.MAX_VALUE }?.roundToLong()
        // 금액은 0 이 될 수 있다, 음수는 버린다
        return value?.takeIf { it >= 0L }
    }

    private fun JsonObject.field(f: ContractField): JsonElement? = this[f.key]

    /** 한 칸이 인용할 수 있는 출처 줄 수 상한 */
    private const val MAX_LINE_IDS = 24

    private val nullWords = setOf("null", "none", "n/a", "-", "—", "unknown")

    /** "성명：" "성명:" "이름：" 접두 제거 — 모델이 라벨째 읽는 경우 */
    private val labelPrefix = Regex("^(성명|이름|회원명|성 명)\\s*[:：]?\\s*")
}
