package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.data.JoinRoute

/**
 * 편집 하나를 draft 에 반영한다. 전화·금액 입력은 정리해서 넣고, 결제 금액은 선택된 결제 수단의
 * 양수 금액만 남긴다.
 */
fun ContractDraft.applyEdit(edit: DraftEdit): ContractDraft = when (edit) {
    is DraftEdit.Name -> copy(senderName = edit.value)
    is DraftEdit.Phone -> copy(senderPhone = PhoneInput.sanitize(edit.value))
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
    is DraftEdit.Amount -> copy(amount = AmountInput.sanitize(edit.value))
    is DraftEdit.ContractDate -> copy(contractDate = edit.date?.toString() ?: "")
    is DraftEdit.Notes -> copy(otherNotes = edit.value)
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
