package com.velnerio.feature.contract.data

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * 통합 계약 한 건.
 *
 * - [imagePath] 는 기기에 남겨 둔 계약서 사진의 파일 경로다. 사진이 없으면 null 이다.
 * - [aiProvider] / [aiModel] 은 스캔 때 계약을 뽑아 낸 AI 의 꼬리표, [rawAiJson] 은 그 AI 가 돌려준 JSON 원문이다.
 * - [serverPhoto] 는 서버 쪽에 사진이 있는 계약인지를 나타낸다.
 */
data class ContractRecord(
    val id: Long = 0,
    val name: String = "",
    val phone: String = "",
    val joinRoutes: Set<JoinRoute> = emptySet(),
    val joinRouteOther: String? = null,
    val paymentMethods: Set<PaymentMethod> = emptySet(),
    val notes: String = "",
    val amount: Long? = null,
    val paymentAmounts: Map<PaymentMethod, Long> = emptyMap(),
    val contractDate: LocalDate? = null,
    val imagePath: String? = null,
    val aiProvider: String? = null,
    val aiModel: String? = null,
    val rawAiJson: String? = null,
    val edited: Boolean = false,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val syncState: ContractSyncState? = null,
    val serverPhoto: Boolean = false,
) {
    /** 원본 사진이 딸린 계약인가 — 기기에 사진 경로가 있거나, 서버에 사진이 있을 때. */
    fun hasScan(): Boolean = !imagePath.isNullOrBlank() || serverPhoto

    /** 등록 시각([createdAt])을 주어진 시간대의 일시로 바꾼다. */
    fun createdDateTime(zone: ZoneId = ZoneId.systemDefault()): LocalDateTime =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(createdAt), zone)

    /** 계약일. 비어 있으면 등록한 날(등록 시각이 속한 날짜)로 친다. */
    fun effectiveDate(zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        contractDate ?: createdDateTime(zone).toLocalDate()

    /**
     * Delegates to the companion helper so the same formatting rules apply here and in the
     * helper's other callers. An empty set gives an empty string, and OTHER with a blank free-text
     * entry shows only its label.
     */
    fun joinRoutesText(): String = joinRoutesText(joinRoutes, joinRouteOther)

    /**
     * Sorting by ordinal keeps the text in enum declaration order whatever order the set iterates
     * in. For example, {CARD, CASH} and {CASH, CARD} print the same if CASH is declared first.
     */
    fun paymentMethodsText(): String =
        paymentMethods.sortedBy { it.ordinal }.joinToString(", ") { it.label }

    /**
     * newestFirst calls effectiveDate() with the system default zone. Records with no contractDate
     * can therefore change position when the device time zone changes.
     */
    companion object {
        /** 계약일 최신순, 계약일은 [effectiveDate] 기준(비어 있으면 등록한 날). 같은 날은 나중에 등록한 쪽이, 그것도 같으면 id 가 큰 쪽이 위. */
        val newestFirst: Comparator<ContractRecord> =
            compareByDescending<ContractRecord> { it.effectiveDate() }
                .thenByDescending { it.createdAt }
                .thenByDescending { it.id }

        /** 가입 경로를 순서대로 쉼표로 잇는다. 기타는 자유 입력을 병기한다. */
        fun joinRoutesText(routes: Set<JoinRoute>, other: String?): String =
            routes.sortedBy { it.ordinal }.joinToString(", ") { joinRouteLabel(it, other) }

        /** 가입 경로 한 개의 표기 — 기타에 자유 입력이 있으면 괄호로 붙인다. */
        fun joinRouteLabel(route: JoinRoute, other: String?): String =
            if (route == JoinRoute.OTHER && !other.isNullOrBlank()) "기타(${other.trim()})" else route.label
    }
}
