/*
 * Holds one record under review as raw input text and folds edits into it: reduce returns a new
 * copy for each DraftEvent, and validate then parses the text fields into typed values, which
 * values narrows further.
 */
package com.velnerio.feature.inventory.model

import java.time.LocalDate

/** 검토·정정 중인 한 장. */
data class RecordDraft(
    val dateDigits: String,
    val amountDigits: String,
    val itemsText: String,
    val memo: String?,
    val regions: InventoryRegions,
    val needsReview: Set<InventoryField>,
    val category: InventoryCategory?,
) {
    /**
     * A null date or amount becomes an empty string, so validate later reads that field as absent
     * rather than invalid.
     */
    companion object {
        /** 값들을 입력 칸의 글로 옮긴 초안. 날짜는 [DraftText.dateToDigits] 자릿수, 금액은 자릿수이고 없으면 빈 칸이다. */
        fun fromValues(
            date: LocalDate?,
            totalAmount: Long?,
            itemsText: String,
            memo: String?,
            regions: InventoryRegions,
            needsReview: Set<InventoryField>,
            category: InventoryCategory?,
        ): RecordDraft = RecordDraft(
            dateDigits = date?.let(DraftText::dateToDigits).orEmpty(),
            amountDigits = totalAmount?.toString().orEmpty(),
            itemsText = itemsText,
            memo = memo,
            regions = regions,
            needsReview = needsReview,
            category = category,
        )
    }
}

/**
 * Editing the date, amount or items text removes only that field from needsReview, while memo,
 * region and category edits leave the flags unchanged. For example, an AmountDigits event on a
 * draft flagged {DATE, AMOUNT} leaves {DATE}. New items text is sanitized against the previous
 * itemsText.
 */
fun RecordDraft.reduce(event: DraftEvent): RecordDraft = when (event) {
    is DraftEvent.DateDigits -> copy(
        dateDigits = DraftText.sanitizeDateDigits(event.value),
        needsReview = needsReview - InventoryField.DATE,
    )
    is DraftEvent.DatePicked -> copy(
        dateDigits = event.date?.let(DraftText::dateToDigits).orEmpty(),
        needsReview = needsReview - InventoryField.DATE,
    )
    is DraftEvent.AmountDigits -> copy(
        amountDigits = DraftText.sanitizeAmountDigits(event.value),
        needsReview = needsReview - InventoryField.AMOUNT,
    )
    is DraftEvent.Items -> copy(
        itemsText = DraftText.sanitizeItemsText(event.value, itemsText),
        needsReview = needsReview - InventoryField.ITEMS,
    )
    is DraftEvent.Memo -> copy(memo = event.value.take(DraftText.MAX_MEMO))
    is DraftEvent.Region -> copy(regions = regions.with(event.field, event.rect.normalized()))
    is DraftEvent.MarkChecked -> copy(needsReview = needsReview - event.field)
    DraftEvent.ConfirmAll -> copy(needsReview = emptySet())
    is DraftEvent.Category -> copy(category = event.category)
}

/**
 * A date counts as invalid only when digits were typed and fail to parse. Empty digits give a null
 * date with dateInvalid false. An empty amount, or one too large for Long, gives a null amount.
 */
fun RecordDraft.validate(): DraftValidation {
    val resolvedDate = DraftText.parseDateDigits(dateDigits)
    // Blank item text becomes empty, so the parser and the result never see whitespace alone.
    val text = itemsText.takeIf { it.isNotBlank() }.orEmpty()
    return DraftValidation(
        date = resolvedDate,
        dateInvalid = dateDigits.isNotEmpty() && resolvedDate == null,
        amount = amountDigits.takeIf { it.isNotEmpty() }?.toLongOrNull(),
        itemsText = text,
        items = ItemsText.parse(text),
    )
}

/** 현재 초안에서 검증을 거친 값만 모은 것. */
fun RecordDraft.values(): DraftValues {
    // Drops dateInvalid and the parsed items, and uses InventoryCategory.DEFAULT when no category
    // is set.
    val validation = validate()
    return DraftValues(
        date = validation.date,
        amount = validation.amount,
        itemsText = validation.itemsText,
        category = category ?: InventoryCategory.DEFAULT,
    )
}
