package com.velnerio.feature.inventory.model

/**
 * 추가한 기록이 추가 직후부터 전혀 바뀌지 않았는지 판정한다
 * (updatedAt 이 저장 때와 같고 createdAt 에서도 움직이지 않았으며, 각 값도 저장값과 같다).
 */
object AddUndo {
    /**
     * Equal updatedAt and createdAt means no edit since creation; the field checks also catch
     * changes made without touching updatedAt.
     */
    fun unchanged(saved: InventoryRecord, current: InventoryRecord): Boolean =
        current.updatedAt == saved.updatedAt &&
            current.updatedAt == current.createdAt &&
            current.date == saved.date &&
            current.category == saved.category &&
            current.totalAmount == saved.totalAmount &&
            current.itemsText == saved.itemsText &&
            current.memo == saved.memo
}
