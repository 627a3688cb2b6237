package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractRecord

/**
 * 목록 행 부제. 가입 경로와 결제 수단을 한 줄로 보이고, 앞에 붙는 글을 뺀 남은 글자수를 넘으면
 * 긴 항목을 `첫 항목 외 N` 으로 줄인다.
 */
object ContractRowText {

    const val MAX_CHARS = 16

    fun subtitle(
        record: ContractRecord,
        leading: List<String> = emptyList(),
    ): String? {
        val routes =
            record.joinRoutes
                .sortedBy { it.ordinal }
                .map { it.label }
        val pays =
            record.paymentMethods
                .sortedBy { it.ordinal }
                .map { it.label }

        // 앞에 붙는 글마다 구분자 몫까지 빼되, 최소 8자는 남긴다.
        val maxLen = (MAX_CHARS - leading.sumOf { it.length + 3 }).coerceAtLeast(8)

        var routeText = routes.joinToString("·")
        var payText = pays.joinToString("·")

        fun full(): String = listOf(routeText, payText).filter { it.isNotEmpty() }.joinToString(" · ")

        // Payments shrink first; routes shrink only if the line is still too long, and a single
        // item is never shortened.
        if (full().length > maxLen && pays.size > 1) payText = "${pays.first()} 외 ${pays.size - 1}"
        if (full().length > maxLen && routes.size > 1) routeText = "${routes.first()} 외 ${routes.size - 1}"
        // Blank leading texts and an empty route/payment line are dropped, so a record with
        // nothing returns null.
        return leading.filter { it.isNotBlank() }.plusElement(full()).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { null }
    }
}
