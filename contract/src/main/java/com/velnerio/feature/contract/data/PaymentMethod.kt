/*
 * Lists payment methods with a display label and aliases, and hands free-text matching and
 * stored-value decoding to the shared matchOption and decodeSet helpers.
 */
package com.velnerio.feature.contract.data

import kotlinx.serialization.Serializable

@Serializable
enum class PaymentMethod(val label: String, private val aliases: List<String>) {
    /**
     * Declaration order sets PaymentAmounts' encode and decode order.
     */
    CARD("카드", listOf("카드", "신용카드", "체크카드", "카드결제", "card")),
    CASH("현금", listOf("현금", "현금결제", "cash")),
    TRANSFER("이체", listOf("이체", "계좌이체", "계좌", "송금", "무통장", "무통장입금", "transfer")),
    OTHER("기타", listOf("기타", "상품권", "etc", "other"));

    companion object {
        fun fromText(raw: String?) = matchOption(raw, entries, { it.name }, { it.label }, { it.aliases })
        /**
         * Only exact enum names match, so a renamed entry no longer matches older stored values.
         */
        fun decode(stored: String?) = decodeSet(stored) { n -> entries.firstOrNull { it.name == n } }
    }
}
