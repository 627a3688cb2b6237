package com.velnerio.feature.contract.domain

/**
 * 멤버 리스트 정렬 옵션.
 *
 * - RECENT: 최근 계약순
 * - NAME:   이름순
 */
enum class MemberSort(val label: String) {
    /**
     * Declaration order is the option order; label is the user-facing text.
     */
    RECENT("최근 계약순"),
    NAME("이름순"),
}
