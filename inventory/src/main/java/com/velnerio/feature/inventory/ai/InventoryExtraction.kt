package com.velnerio.feature.inventory.ai

import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.RecordDraft

import java.time.LocalDate

/** 추출 결과의 구조화 데이터. */
data class InventoryExtraction(
    val records: List<ExtractedRecord>,
    val days: List<ExtractedDay> = emptyList(),
    /** 자료 종류("screen" 이면 화면 캡처). */
    val documentType: String? = null,
    val supplier: String? = null,
    val notes: String? = null,
) {
    /**
     * Only the exact string "screen" counts; a null or any other documentType, including a
     * different letter case, yields false.
     */
    val isScreen: Boolean get() = documentType == InventoryDocumentType.SCREEN

    /**
     * Every draft gets the same document-level supplier, and order follows records; an empty list
     * gives no drafts.
     */
    fun drafts(): List<RecordDraft> = records.map { it.toDraft(supplier) }

    /** 편집 중인 날짜·카테고리에 맞는 추출 기록을 1건 고른다. 날짜+카테고리 일치 →
     * 카테고리 일치 → 날짜 일치 순으로 우선하고, 해당이 없으면 첫 기록. */
    fun bestMatch(date: LocalDate?, category: InventoryCategory): ExtractedRecord? =
        records.firstOrNull { it.date == date && it.category == category }
            ?: records.firstOrNull { it.category == category }
            ?: records.firstOrNull { it.date == date }
            ?: records.firstOrNull()
}
