package com.velnerio.feature.contract.domain

/**
 * 구분자가 끼워진 변환 문자열과 원문 사이의 커서 위치 보정.
 * 원문 오프셋은 구분자가 아닌 글자의 개수로 센다.
 */
object SeparatorOffsets {

    /**
     * 원문 커서 오프셋 [offset]을 [transformed]의 대응 위치로 옮긴다.
     * 오프셋이 0 이하면 0, 구분자가 아닌 글자가 모자라면 끝을 돌려준다.
     */
    fun originalToTransformed(
        transformed: String,
        offset: Int,
        isSeparator: (Char) -> Boolean,
    ): Int {
        if (offset <= 0) return 0
        var count = 0
        transformed.forEachIndexed { index, c ->
            if (!isSeparator(c) && ++count == offset) return index + 1
        }
        return transformed.length
    }

    /** [transformed]의 오프셋 앞에 있는 구분자가 아닌 글자 수를 원문 오프셋으로 돌려준다. */
    fun transformedToOriginal(
        transformed: String,
        offset: Int,
        isSeparator: (Char) -> Boolean,
    ): Int {
        // Offsets outside the string are clamped, so the loop never indexes past the end.
        val end = offset.coerceIn(0, transformed.length)
        var count = 0
        for (i in 0 until end) if (!isSeparator(transformed[i])) count++
        return count
    }
}
