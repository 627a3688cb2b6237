package com.velnerio.feature.chat

/**
 * 한 번의 페이징 결과.
 *
 * @property items  메시지 목록.
 * @property room   방 헤더 — 없을 수 있음.
 * @property deleted 삭제된 메시지 id.
 */
data class MessagePage(
    val items: List<Message>,
    val room: Room?,
    val deleted: List<String> = emptyList(),
)
