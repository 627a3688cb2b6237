package com.velnerio.feature.contract.data

import kotlinx.serialization.Serializable

/**
 * 전단(계약서)에 사람이 입력하는 7개 항목.
 *
 * id 는 [key]다. 콤마 구분 key 문자열로 인코딩한다.
 */
@Serializable
enum class ContractField(val key: String, val label: String) {
    NAME("name", "이름"),
    PHONE("phone", "연락처"),
    JOIN_ROUTES("join_routes", "가입경로"),
    PAYMENT_METHODS("payment_methods", "결제방식"),
    AMOUNT("amount", "금액"),
    CONTRACT_DATE("contract_date", "계약일"),
    NOTES("notes", "특이사항"),
    ;

    companion object {
        /** key, enum name 또는 label → 항목 */
        fun fromKey(raw: String?): ContractField? {
            // Labels are compared against the trimmed raw text without lowercasing. Keys and enum
            // names match case-insensitively.
            val k = raw?.trim()?.lowercase() ?: return null
            return entries.firstOrNull {
                it.key == k || it.name.lowercase() == k || it.label == raw.trim()
            }
        }

        /** 콤마 구분 key 문자열 → 항목 Set. */
        fun decode(stored: String?): Set<ContractField> =
            if (stored.isNullOrBlank()) emptySet()
            else stored.split(',').mapNotNull { fromKey(it) }
                .sortedBy { it.ordinal }.toCollection(linkedSetOf())

        /**
         * Sorting by ordinal makes equal sets always encode to the same string, whatever order
         * they were built in.
         */
        fun encode(fields: Set<ContractField>): String =
            fields.sortedBy { it.ordinal }.joinToString(",") { it.key }
    }
}
