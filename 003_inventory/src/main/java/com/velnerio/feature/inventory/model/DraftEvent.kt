package com.velnerio.feature.inventory.model

import com.velnerio.core.common.NormRect

import java.time.LocalDate

/**
 * Sealed, so a when over events must handle every case listed here to compile without else.
 */
sealed interface DraftEvent {
    /**
     * Raw typed digits, kept separate from DatePicked, whose null date can clear the field.
     */
    data class DateDigits(val value: String) : DraftEvent
    data class DatePicked(val date: LocalDate?) : DraftEvent
    data class AmountDigits(val value: String) : DraftEvent
    data class Items(val value: String) : DraftEvent
    data class Memo(val value: String) : DraftEvent
    /**
     * Rect is normalized, tying the field to an image area independent of pixel size.
     */
    data class Region(val field: InventoryField, val rect: NormRect) : DraftEvent
    // フィールドを確認済みにする
    data class MarkChecked(val field: InventoryField) : DraftEvent
    // ⼀括確定
    data object ConfirmAll : DraftEvent
    // カテゴリを切り替える
    data class Category(val category: InventoryCategory) : DraftEvent
}
