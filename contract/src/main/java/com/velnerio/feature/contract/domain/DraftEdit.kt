/*
 * Defines a sealed set of edit values for a contract draft. Each one carries new content for a
 * single ContractField and reports that field through field, so a when over DraftEdit can match
 * every subtype exhaustively.
 */
package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.data.PaymentMethod
import java.time.LocalDate

/**
 * 로컬 계약서 초안 1건에 대한 필드 편집.
 * 각 편집은 자신이 바꾸는 [ContractField]를 [field]로 알려준다.
 */
sealed interface DraftEdit {
    val field: ContractField

    data class Name(val value: String) : DraftEdit {
        override val field = ContractField.NAME
    }

    data class Phone(val value: String) : DraftEdit {
        override val field = ContractField.PHONE
    }

    data class JoinRoutes(val routes: Set<JoinRoute>, val other: String) : DraftEdit {
        override val field = ContractField.JOIN_ROUTES
    }

    /**
     * amounts defaults to an empty map, so a Payments edit can carry only the chosen methods;
     * nothing here requires its keys to appear in methods.
     */
    data class Payments(val methods: Set<PaymentMethod>, val amounts: Map<PaymentMethod, Long> = emptyMap()) : DraftEdit {
        override val field = ContractField.PAYMENT_METHODS
    }

    data class Amount(val value: String) : DraftEdit {
        override val field = ContractField.AMOUNT
    }

    /**
     * date is nullable, so this edit can also carry no contract date at all.
     */
    data class ContractDate(val date: LocalDate?) : DraftEdit {
        override val field = ContractField.CONTRACT_DATE
    }

    data class Notes(val value: String) : DraftEdit {
        override val field = ContractField.NOTES
    }
}
