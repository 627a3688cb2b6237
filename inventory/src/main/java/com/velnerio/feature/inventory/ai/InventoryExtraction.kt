package com.velnerio.feature.inventory.ai

import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.RecordDraft

import java.time.LocalDate

/** 抽出結果の構造化データ。 */
data class InventoryExtraction(
    val records: List<ExtractedRecord>,
    val days: List<ExtractedDay> = emptyList(),
    /** 資料分類（"screen" なら画面資料）。 */
    val documentType: String? = null,
    val supplier: String? = null,
    val notes: String? = null,
) {
    /**
     * Only the exact string "screen" counts; a null or any other documentType, including a
     * different letter case, yields false.
     */
    val isScreen: Boolean get() = documentType == "screen"

    /**
     * Every draft gets the same document-level supplier, and order follows records; an empty list
     * gives no drafts.
     */
    fun drafts(): List<RecordDraft> = records.map { it.toDraft(supplier) }

    /** 編集中の日付・カテゴリに合う抽出レコードを 1 件選ぶ。日付＋カテゴリ⼀致→
     * カテゴリ⼀致→⽇付⼀致の順で優先し、該当なければ先頭。 */
    fun bestMatch(date: LocalDate?, category: InventoryCategory): ExtractedRecord? =
        records.firstOrNull { it.date == date && it.category == category }
            ?: records.firstOrNull { it.category == category }
            ?: records.firstOrNull { it.date == date }
            ?: records.firstOrNull()
}
