package com.velnerio.core.common

import kotlinx.serialization.Serializable

/** 페이지 안의 사각 영역. 좌표는 페이지 크기에 대한 0..1 비율이다. */
@Serializable
data class NormRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    /**
     * Width and height go negative when the sides are swapped. isValid then fails, and
     * normalized() reorders the sides.
     */
    val width: Float get() = right - left
    val height: Float get() = bottom - top

    /** 네 변이 모두 유한하고 0..1 안에 있으며, 넓이가 있는 영역인지. */
    val isValid: Boolean
        get() = listOf(left, top, right, bottom).all { it.isFinite() && it in 0f..1f } && width > 0f && height > 0f

    /** 두 영역을 모두 덮는 영역. */
    fun union(other: NormRect): NormRect = NormRect(
        minOf(left, other.left),
        minOf(top, other.top),
        maxOf(right, other.right),
        maxOf(bottom, other.bottom),
    )

    /** 변의 순서를 바로잡고 0..1 로 자른 영역. */
    fun normalized(): NormRect = NormRect(
        minOf(left, right).coerceIn(0f, 1f),
        minOf(top, bottom).coerceIn(0f, 1f),
        maxOf(left, right).coerceIn(0f, 1f),
        maxOf(top, bottom).coerceIn(0f, 1f),
    )

    /**
     * For example, (100, 200, 500, 600) becomes 0.1, 0.2, 0.5, 0.6. A box beyond 1000 or with no
     * area gives null.
     */
    companion object {
        /** 0..1000 천분율 좌표 → 영역. 유효하지 않으면 null. */
        fun fromPermille(x1: Double, y1: Double, x2: Double, y2: Double): NormRect? =
            NormRect((x1 / 1000).toFloat(), (y1 / 1000).toFloat(), (x2 / 1000).toFloat(), (y2 / 1000).toFloat())
                .takeIf { it.isValid }
    }
}
