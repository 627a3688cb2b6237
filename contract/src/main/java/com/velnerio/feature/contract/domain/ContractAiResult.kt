package com.velnerio.feature.contract.domain

import com.velnerio.core.common.NormRect
import com.velnerio.feature.contract.data.ContractField

/**
 * 본문 파서(AI) 1회 추출 결과: 슬롯 채움이 된 draft, 어디를 직접 확인해야 하나,
 * 슬롯별 **근거 힌트**.
 */
data class ContractAiResult(
    val draft: ContractDraft,
    /** 사용자가 본문에서 직접 확인/수정해야 하는(추측·누락) 슬롯. */
    val needsCheck: Set<ContractField>,
    /** 슬롯별 근거 문장. */
    val hints: Map<ContractField, String>,
    /** 본문이 계약서로 보이는지. */
    val looksLikeContract: Boolean,
    /**
     * 슬롯 → **근거가 놓인 본문 줄 id**. 줄 매칭이 없으면 빈 맵.
     */
    val lineIds: Map<ContractField, List<String>> = emptyMap(),
    /** 슬롯 → **모델이 가리킨 본문 영역(정규화 좌표)**. 없으면 빈 맵. */
    val regions: Map<ContractField, NormRect> = emptyMap(),
)
