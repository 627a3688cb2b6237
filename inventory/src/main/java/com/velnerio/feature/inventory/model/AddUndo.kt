package com.velnerio.feature.inventory.model

/**
 * 追加した記録が追加直後から⼀切変わっていないかの判定ロジック
 * （updatedAt が保存時と同じで createdAt からも動いておらず、各値も保存値と同じ）。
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
