/*
 * Converts a payment-method-to-amount map to and from a single stored string, keeping entries in
 * PaymentMethod declaration order in both directions.
 */
package com.velnerio.feature.contract.data

/**
 * 수단별 결제금액 맵 <-> DB 컬럼 문자열 코덱.
 * 형식: "CARD:100000,CASH:50000". 0보다 큰 금액만 저장.
 */
object PaymentAmounts {

    fun encode(amounts: Map<PaymentMethod, Long>): String =
        amounts.filterValues { it > 0 }
            .toSortedMap(compareBy { it.ordinal })
            .entries.joinToString(",") { "${it.key.name}:${it.value}" }

    fun decode(stored: String?): Map<PaymentMethod, Long> {
        if (stored.isNullOrBlank()) return emptyMap()
        val result = LinkedHashMap<PaymentMethod, Long>()
        stored.split(',').forEach { part ->
            val name = part.substringBefore(':').trim()
            // Without a colon the default "" makes toLongOrNull return null, so that part is
            // skipped, as are non-numeric amounts.
            val amount = part.substringAfter(':', "").trim().toLongOrNull() ?: return@forEach
            // Names match the enum name exactly, so "card:5" or an unknown name is dropped
            // silently.
            val method = PaymentMethod.entries.firstOrNull { it.name == name } ?: return@forEach
            if (amount > 0) result[method] = amount
        }
        // Re-sorting makes "CASH:5,CARD:3" decode with CARD first, matching encode's order.
        return result.toSortedMap(compareBy { it.ordinal })
    }
}
