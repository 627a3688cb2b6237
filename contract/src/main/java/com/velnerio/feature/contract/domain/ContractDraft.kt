package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.data.PaymentMethod
import java.time.LocalDate
import kotlinx.serialization.Serializable

/**
 * 계약 기록 편집에 쓰는 입력 상태 + 순수 로직.
 *
 * 이 초안의 결제 금액은 아래 둘 중 하나로 유래한다.
 * 1. **명시 결제 분배** — [paymentAmounts] 중 선택된 결제 수단의 양수 금액
 * 2. **메모 추출(읽기 전용 폴백)** — 명시 분배가 없을 때 [notes]와 총 금액에서 추출
 * Compose 상태를 들여오지 않아 기존 값과의 동등 비교·저장 적용을 결정적으로 수행한다.
 */
@Serializable
data class ContractDraft(
    val name: String = "",
    val phoneDigits: String = "",
    val joinRoutes: Set<JoinRoute> = emptySet(),
    val joinRouteOther: String = "",
    val paymentMethods: Set<PaymentMethod> = emptySet(),
    val paymentAmounts: Map<PaymentMethod, Long> = emptyMap(),
    /** 총 금액 입력. */
    val amountDigits: String = "",
    /** [ContractDates.parse]로 파싱하는 계약일 입력. */
    val contractDate: String = "",
    val notes: String = "",
) {
    /**
     * Non-numeric or overflowing input gives null rather than 0, so an unparsable amount is saved
     * as null.
     */
    val amount: Long? get() = amountDigits.toLongOrNull()

    /** 선택된 결제 수단의 양수 금액만, 결제 수단 순서대로. */
    val selectedPaymentAmounts: Map<PaymentMethod, Long>
        get() = paymentAmounts
            .filter { (method, value) -> method in paymentMethods && value > 0L }
            .entries
            .sortedBy { it.key.ordinal }
            .associate { it.key to it.value }

    /** 명시 결제 금액이 있으면 그것을, 없으면 메모에서 추출한 분배를 돌려준다. */
    val displayPaymentAmounts: Map<PaymentMethod, Long>
        get() = selectedPaymentAmounts
            .ifEmpty { PaymentSplit.derive(notes, paymentMethods, amount).orEmpty() }

    /**
     * True when the shown split comes only from the notes fallback, i.e. no selected method has a
     * positive explicit amount but derivation produced something.
     */
    val paymentAmountsFromNotes: Boolean
        get() = selectedPaymentAmounts.isEmpty() && displayPaymentAmounts.isNotEmpty()

    /** 계약일 입력을 파싱한다. 파싱할 수 없으면 null. */
    fun parsedContractDate(today: LocalDate = LocalDate.now()): LocalDate? =
        ContractDates.parse(contractDate, today)

    /**
     * The when has no else, so adding a ContractField entry fails compilation until it is handled
     * here.
     */
    fun isEmpty(field: ContractField): Boolean = when (field) {
        ContractField.NAME -> name.isBlank()
        ContractField.PHONE -> phoneDigits.isBlank()
        ContractField.JOIN_ROUTES -> joinRoutes.isEmpty()
        ContractField.PAYMENT_METHODS -> paymentMethods.isEmpty()
        ContractField.AMOUNT -> amountDigits.isBlank()
        ContractField.CONTRACT_DATE -> contractDate.isBlank()
        ContractField.NOTES -> notes.isBlank()
    }

    /** 아무것도 입력되지 않았는지 판별. */
    val isBlank: Boolean
        get() = ContractField.entries.all(::isEmpty) && joinRouteOther.isBlank()

    /** 저장할 수 없는 이유를 메시지로 돌려준다. 문제가 없으면 null. */
    fun validationError(today: LocalDate = LocalDate.now()): String? = when {
        // Both name and phone blank is rejected; either one alone is enough to save.
        name.isBlank() && phoneDigits.isBlank() -> "이름이나 연락처 중 하나는 입력해 주세요."
        // A blank date is allowed and saves as null; only non-blank text that fails to parse
        // blocks saving.
        !contractDate.isBlank() && parsedContractDate(today) == null ->
            "계약일을 다시 골라 주세요."
        else -> null
    }

    /** 저장에 반영되는 필드만 동등 비교한다. */
    fun sameValuesAs(other: ContractDraft): Boolean =
        name.trim() == other.name.trim() &&
            phoneDigits == other.phoneDigits &&
            joinRoutes == other.joinRoutes &&
            effectiveOther() == other.effectiveOther() &&
            paymentMethods == other.paymentMethods &&
            selectedPaymentAmounts == other.selectedPaymentAmounts &&
            notes.trim() == other.notes.trim() &&
            amountDigits == other.amountDigits &&
            contractDate.trim() == other.contractDate.trim()

    /**
     * Only when OTHER is among the join routes does the free-text route count; otherwise it
     * becomes "", so leftover text neither makes drafts differ nor gets saved.
     */
    private fun effectiveOther(): String =
        if (JoinRoute.OTHER in joinRoutes) joinRouteOther.trim() else ""

    /** 이 초안으로 기존 기록을 갱신한(저장용) 사본. 화면 상태는 건드리지 않는다. */
    fun applyTo(base: ContractRecord, today: LocalDate = LocalDate.now()): ContractRecord =
        base.copy(
            name = name.trim(),
            // 저장 시점에 전화번호를 정규화한다.
            phone = PhoneInput.sanitize(phoneDigits),
            joinRoutes = joinRoutes,
            joinRouteOther = effectiveOther().ifBlank { null },
            paymentMethods = paymentMethods,
            notes = notes.trim(),
            amount = amount,
            paymentAmounts = selectedPaymentAmounts,
            contractDate = parsedContractDate(today),
        )

    /**
     * Round trip: a record with amount 0 restores "0", while a null amount restores "", keeping
     * the two distinct after applyTo.
     */
    companion object {
        // Amounts for methods no longer selected are dropped, so they cannot reappear if the
        // method is re-selected.
        fun from(record: ContractRecord): ContractDraft = ContractDraft(
            name = record.name,
            phoneDigits = record.phone,
            joinRoutes = record.joinRoutes,
            joinRouteOther = record.joinRouteOther.orEmpty(),
            paymentMethods = record.paymentMethods,
            paymentAmounts = record.paymentAmounts.filterKeys { it in record.paymentMethods },
            // null 은 빈 입력칸으로 복원한다 — "0원"으로 만들지 않는다.
            amountDigits = record.amount?.toString().orEmpty(),
            contractDate = record.contractDate?.toString().orEmpty(),
            notes = record.notes,
        )
    }
}

/**
 * 편집 하나를 draft 에 반영한다. 전화·금액 입력은 정리해서 넣고, 결제 금액은 선택된 결제 수단의
 * 양수 금액만 남긴다.
 */
fun ContractDraft.applyEdit(edit: DraftEdit): ContractDraft = when (edit) {
    is DraftEdit.Name -> copy(name = edit.value)
    is DraftEdit.Phone -> copy(phoneDigits = PhoneInput.sanitize(edit.value))
    is DraftEdit.JoinRoutes -> {
        val other = edit.other.trim()
        // 기타 경로 글이 있으면 OTHER 를 함께 고른 것으로 본다.
        val routes = if (other.isNotEmpty()) edit.routes + JoinRoute.OTHER else edit.routes
        // OTHER is only in routes when other text was typed or OTHER was picked, so clearing both
        // empties the text.
        copy(
            joinRoutes = routes.sortedEnums(),
            joinRouteOther = if (JoinRoute.OTHER in routes) other else "",
        )
    }
    is DraftEdit.Payments -> copy(
        paymentMethods = edit.methods.sortedEnums(),
        paymentAmounts = edit.amounts
            .filter { (method, amount) -> method in edit.methods && amount > 0L }
            .entries
            .sortedBy { it.key.ordinal }
            .associate { it.key to it.value },
    )
    is DraftEdit.Amount -> copy(amountDigits = AmountInput.sanitize(edit.value))
    is DraftEdit.ContractDate -> copy(contractDate = edit.date?.toString() ?: "")
    is DraftEdit.Notes -> copy(notes = edit.value)
}

/** 편집된 필드를 확인 대상에서 뺀다. */
fun Set<ContractField>.afterEdit(edit: DraftEdit): Set<ContractField> =
    if (edit.field in this) (this - edit.field).sortedEnums() else this

/**
 * 편집 뒤의 확인 대상과 안내 문구를 다시 계산한다. 금액을 고쳤을 때 결제 금액 합계가 총액과
 * 어긋나면 결제 수단 확인을 띄우고, 어긋남이 사라지면 이 검사가 붙였던 확인만 거둔다.
 */
fun reviewChecksAfterEdit(
    needsCheck: Set<ContractField>,
    hints: Map<ContractField, String>,
    next: ContractDraft,
    edit: DraftEdit,
): Pair<Set<ContractField>, Map<ContractField, String>> {
    var checks = needsCheck.afterEdit(edit)
    // Dropping the hint with the check keeps hints only for fields that still need a look.
    var checkHints = hints - edit.field
    if (edit is DraftEdit.Amount) {
        val payment = ContractField.PAYMENT_METHODS
        // 합계 검사가 붙인 안내인지 문구 머리로 가린다.
        val ours = checkHints[payment]?.startsWith("결제 금액 합계") ?: false
        val amounts = next.selectedPaymentAmounts
        val total = next.amount
        // A null total skips the sum test and goes to the else branch, so an empty amount removes
        // our check.
        if (total != null && PaymentSplit.mismatches(amounts, total)) {
            // A check already raised for another reason keeps its hint; only our own hint is
            // refreshed with the new sum.
            if (payment !in checks || ours) {
                checks = (checks + payment).sortedEnums()
                checkHints = checkHints + (payment to PaymentSplit.mismatchHint(amounts.values.sum()))
            }
        } else if (ours) {
            checks = (checks - payment).sortedEnums()
            // Removes only the check this sum test added; a check raised for another reason stays
            // because ours is false.
            checkHints = checkHints - payment
        }
    }
    return checks to checkHints
}

/** 사용자가 이 필드를 확인했다는 표시로, 확인 대상에서 뺀다. */
fun Set<ContractField>.confirmed(field: ContractField): Set<ContractField> =
    if (field in this) (this - field).sortedEnums() else this

/** 이미 저장된 검토라면 확인 항목을 보여 주지 않는다. */
fun shownChecks(needsCheck: Set<ContractField>, saved: Boolean): Set<ContractField> =
    if (saved) emptySet() else needsCheck

/** 선언 순서대로 정렬된 set. */
fun <T : Enum<T>> Set<T>.sortedEnums(): Set<T> = sortedBy { it.ordinal }.toCollection(linkedSetOf())
