package com.velnerio.feature.contract.data

/**
 * 계약 한 건의 전송 상태 — 목록에 뱃지로 붙는다.
 */
enum class ContractSyncState(val label: String) {
    /** 보내는 중. */
    SENDING("보내는 중"),

    /** 보내지 못했다. */
    FAILED("보내지 못했어요")
}
