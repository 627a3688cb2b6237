package com.velnerio.feature.inventory.model

/** 기록 전송 상태와 그 표시 문구. */
enum class RecordSyncState(val label: String) {
    /**
     * The label is the text shown to the user for each state.
     */
    SENDING("보내는 중"),
    FAILED("보내지 못했어요"),
}
