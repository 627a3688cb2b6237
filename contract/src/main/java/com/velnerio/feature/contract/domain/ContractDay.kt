package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractRecord
import java.time.LocalDate

/** 한 날짜의 계약 묶음. 계약이 없으면 빈 리스트를 갖는다. */
data class ContractDay(
  val date: LocalDate,
  val contracts: List<ContractRecord>,
) {
  /**
   * The count includes records whose amount is null, so it can be larger than the number of
   * records counted in the total.
   */
  val count: Int get() = contracts.size

  /** 금액 합계. null인 건은 합계에서 빠질 뿐, 개수에서는 빠지지 않는다. */
  val amount: Long get() = contracts.sumOf { it.amount ?: 0L }
}
