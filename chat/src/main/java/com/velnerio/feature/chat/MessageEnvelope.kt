package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

/**
 * {"message":...} 형태로 Message 하나를 감싸는 envelope.
 */
@Serializable
data class MessageEnvelope(val message: Message)
