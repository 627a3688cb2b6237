package com.velnerio.feature.inventory.model

import com.velnerio.core.common.NormRect

import java.time.LocalDate

/**
 * 초안에 가할 수 있는 모든 변경. 한 곳에서만 적용된다 → 분기 누락 컴파일 에러.
 * Sealed, so a when over events must handle every case listed here to compile without else.
 */
sealed interface DraftEvent {
    /**
     * Raw typed digits, kept separate from DatePicked, whose null date can clear the field.
     */
    data class DateDigits(val value: String) : DraftEvent
    /**
     * A null date clears dateDigits to an empty string rather than keeping the old value.
     */
    data class DatePicked(val date: LocalDate?) : DraftEvent
    data class AmountDigits(val value: String) : DraftEvent
    data class Items(val value: String) : DraftEvent
    data class Memo(val value: String) : DraftEvent
    /**
     * 필드의 영역 지정. 좌표는 정규화되어 저장된다.
     * Rect is normalized, tying the field to an image area independent of pixel size.
     */
    data class Region(val field: InventoryField, val rect: NormRect) : DraftEvent
    // 필드를 확인한 것으로 표시한다
    /**
     * This only clears the review flag. The field's value stays unchanged.
     */
    data class MarkChecked(val field: InventoryField) : DraftEvent
    // 한꺼번에 확정
    data object ConfirmAll : DraftEvent
    // 카테고리를 바꾼다
    data class Category(val category: InventoryCategory) : DraftEvent
}
