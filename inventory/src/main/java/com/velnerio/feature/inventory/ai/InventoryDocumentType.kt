package com.velnerio.feature.inventory.ai

/**
 * 재고 OCR 문서 종류 태그 값.
 *
 * - [PAPER]: 종이 문서.
 * - [SCREEN]: 화면 캡처.
 * - [OTHER]: 그 밖의 문서.
 */
object InventoryDocumentType {
    /**
     * These strings are tag values compared as text, so renaming them changes stored or matched
     * tags.
     */
    const val PAPER = "paper"
    const val SCREEN = "screen"
    const val OTHER = "other"
}
