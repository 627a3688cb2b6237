package com.velnerio.feature.inventory.ai

import com.velnerio.core.common.NormRect
import com.velnerio.feature.inventory.model.InventoryCategory
import java.time.LocalDate

/**
 * 사진 한 장 분석 결과를 "날짜 하루 단위" 기록으로 정리한 형태.
 *
 * @param date 이 묶음이 뜻하는 날짜. null이면 날짜를 못 읽은 묶음.
 * @param dateGuessed 날짜를 추정한 경우.
 * @param totalAmount 이 날짜 1건의 총금액. null이면 금액을 못 읽음.
 * @param amountGuessed 금액을 추정한 경우.
 * @param items 이 날짜에 속한 품목 목록.
 * @param categoryTotals 카테고리별 합계 값들.
 * @param dateRegion 날짜 칸의 위치(정규화 좌표).
 * @param amountRegion 총금액 칸의 위치(정규화 좌표).
 * @param itemsRegion 이 날짜 행들이 들어 있는 품목 표 영역.
 * @param categoryItemsRegions 카테고리별 품목 표 영역.
 */
data class ExtractedDay(
    val date: LocalDate?,
    val dateGuessed: Boolean,
    val totalAmount: Long?,
    val amountGuessed: Boolean,
    val items: List<ExtractedItem>,
    val categoryTotals: Map<InventoryCategory, Long> = emptyMap(),
    val dateRegion: NormRect? = null,
    val amountRegion: NormRect? = null,
    val itemsRegion: NormRect? = null,
    val categoryItemsRegions: Map<InventoryCategory, NormRect> = emptyMap(),
) {
    /** 이 날짜의 품목에 실제로 쓰인 카테고리만. */
    val categories: List<InventoryCategory>
        get() = InventoryCategory.entries.filter { cat -> items.any { it.category == cat } }
}
