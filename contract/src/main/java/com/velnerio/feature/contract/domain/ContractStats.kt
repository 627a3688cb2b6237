package com.velnerio.feature.contract.domain

import com.velnerio.core.common.KoreanFormat
import com.velnerio.feature.contract.data.ContractRecord
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/** 대시보드 통계 — 순수 함수. */
object ContractStats {

    data class Snapshot(
        val memberCount: Int,
        /** 총 계약 수. */
        val contractCount: Int,
        /** 이번 달 계약 건수 — effectiveDate 기준. */
        val monthContractCount: Int,
        /** 이번 달 매출 = 이번 달 계약 금액 합. */
        val monthAmount: Long,
        /** 총 매출. */
        val totalAmount: Long,
        /** 재등록 회원 = 계약이 2건 이상인 회원. */
        val returningMemberCount: Int = 0,
        /** 마지막 계약의 effectiveDate 가 이번 달인 회원. */
        val newMemberCountThisMonth: Int = 0,
    )

    fun snapshot(
        contracts: List<ContractRecord>,
        members: List<Member> = MemberGrouping.group(contracts),
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Snapshot {
        val thisMonth = YearMonth.from(today)
        /**
         * A contract counts for this month when its effective date, taken in the given zone, falls
         * in today's year and month.
         */
        val inThisMonth = { c: ContractRecord -> YearMonth.from(c.effectiveDate(zone)) == thisMonth }
        val contractsThisMonth = contracts.filter(inThisMonth)
        return Snapshot(
            memberCount = members.size,
            contractCount = contracts.size,
            monthContractCount = contractsThisMonth.size,
            monthAmount = contractsThisMonth.sumOf { it.amount ?: 0L },
            totalAmount = contracts.sumOf { it.amount ?: 0L },
            returningMemberCount = members.count { it.contractCount > 1 },
            newMemberCountThisMonth = members.count { inThisMonth(it.contracts.last()) },
        )
    }

    /** 요약 한 줄: 이번 달 계약 건수와 금액. */
    fun summaryText(
        contracts: List<ContractRecord>,
        today: LocalDate = LocalDate.now(),
    ): String {
        // Empty input returns early, so no snapshot is built for zero contracts.
        if (contracts.isEmpty()) return "아직 등록된 계약서가 없어요"
        // Members are grouped with the default zone, not a caller-chosen one.
        val s = snapshot(contracts, today = today)
        return "이번 달 계약 ${s.monthContractCount}건 · ${KoreanFormat.won(s.monthAmount)}"
    }

    fun memberSummaryText(contracts: List<ContractRecord>): String =
        "회원 ${KoreanFormat.number(MemberGrouping.group(contracts).size)}명"
}
