package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractRecord
import java.time.LocalDate

/**
 * 인원 단위 집계. 한 인원의 [ContractRecord]들을 한 묶음으로 본다.
 *
 * 순수 JVM — org.json/Android 의존 없음. [key]는 묶음 키이고,
 * [contracts]는 효력일 내림차순(최신 먼저)으로 정렬되어 있다.
 */
data class Member(
    /** 묶음 키 */
    val key: String,
    /** 이 인원의 이력들, 최신순 */
    val contracts: List<ContractRecord>,
) {
    /**
     * Throws NoSuchElementException when contracts is empty, so a Member must hold at least one
     * record.
     */
    val latest: ContractRecord get() = contracts.first()
    val contractCount: Int get() = contracts.size

    /** 표시용 이름 — 가장 최신 비어있지 않은 값 (기본 빈 문자열) */
    val name: String get() = contracts.firstNotNullOfOrNull { it.name.trim().ifBlank { null } }.orEmpty()

    /** 가장 최신 비어있지 않은 전화 (기본 빈 문자열) */
    val phone: String get() = contracts.firstNotNullOfOrNull { it.phone.ifBlank { null } }.orEmpty()

    val latestDate: LocalDate get() = latest.effectiveDate()
    /**
     * The last element is the oldest because contracts is sorted newest first; e.g. dates [Mar,
     * Jan] give Jan.
     */
    val firstDate: LocalDate get() = contracts.last().effectiveDate()

    /** 금액 합. 금액이 없는 이력은 0으로 계산된다. */
    val totalAmount: Long get() = contracts.sumOf { it.amount ?: 0L }

    /** 아바타 첫 글자 — 이름이 비면 "?" */
    val initial: String get() = name.trim().firstOrNull()?.toString() ?: "?"
}
