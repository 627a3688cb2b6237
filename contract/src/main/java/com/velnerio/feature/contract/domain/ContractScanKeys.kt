package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.PaymentMethod

/** 계약서 스캔 결과에서 쓰는 키 상수. */
object ContractScanKeys {
    /**
     * Keys under which scan results are stored; the strings must match whatever reads or writes
     * those results.
     */
    const val PAYMENT_OTHER = "payment_other"
    const val PAYMENT_AMOUNTS = "payment_amounts"
    const val LINE_IDS = "line_ids"

    /** 결제금액 key("card" 등) → 앱 [PaymentMethod]. */
    val paymentAmountKeys: Map<String, PaymentMethod> = linkedMapOf(
        "card" to PaymentMethod.CARD,
        "cash" to PaymentMethod.CASH,
        "transfer" to PaymentMethod.TRANSFER,
        "other" to PaymentMethod.OTHER,
    )
}
