package com.velnerio.feature.chat

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/**
 * 메시지에 첨부된 미디어(이미지/동영상). [kind] 가 없으면 이미지로 본다.
 * [durationMs] 는 길이, [hasThumb] 는 썸네일 유무.
 */
@Serializable
@Immutable
data class MessageMedia(
    val id: String,
    val kind: String = MessageKind.IMAGE,
    val durationMs: Long? = null,
    val hasThumb: Boolean = false,
    val width: Int? = null,
    val height: Int? = null,
)
