package com.velnerio.core.export

import java.io.File
import java.time.LocalDate

/*
 * 엑셀·PDF 내보내기의 중립 모델. 화면 쪽 코드는 여기까지만 채우고, 그리는 일은 렌더러가 맡는다.
 */

/** 엑셀 열: 머리글과 너비(글자 수). */
data class XColumn(val header: String, val width: Int)

/** 엑셀 칸 하나. */
sealed interface XCell {
    /**
     * Each cell carries its value's own type, so dates and numbers reach the renderer unformatted
     * rather than as text.
     */
    data object Empty : XCell
    data class Text(val value: String) : XCell
    data class Date(val value: LocalDate) : XCell
    data class Num(val value: Long, val format: NumFormat) : XCell
}

/**
 * Chosen per Num cell: a won amount or a plain integer.
 */
enum class NumFormat { Won, Integer }

/** 엑셀 시트 하나. [totals] 가 있으면 마지막에 합계 행으로 붙는다. */
data class XSheet(
    val name: String,
    val columns: List<XColumn>,
    val rows: List<List<XCell>>,
    val title: String,
    val totals: List<XCell>? = null,
)

/** PDF 문서 하나: 제목, 부제, 위에서 아래로 놓이는 블록. */
data class PdfDocumentSpec(val title: String, val subtitle: String?, val blocks: List<PdfBlock>)

/**
 * Blocks are laid out in list order, and each kind holds only the data it needs.
 */
sealed interface PdfBlock {
    data class KeyValues(val pairs: List<Pair<String, String>>) : PdfBlock
    data class Heading(val text: String) : PdfBlock
    data class Paragraph(val text: String) : PdfBlock
    data class Table(val table: PdfTable) : PdfBlock
    data class Image(val file: File, val caption: String, val width: Float) : PdfBlock
}

/** PDF 표. [widths] 는 열 너비 비율, [rightAligned] 는 오른쪽 정렬할 열 번호. */
data class PdfTable(
    val headers: List<String>,
    val rows: List<List<String>>,
    val widths: List<Float>,
    val rightAligned: Set<Int>,
    val footer: List<String>? = null,
)
