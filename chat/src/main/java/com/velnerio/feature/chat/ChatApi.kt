package com.velnerio.feature.chat

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.delete
import com.velnerio.core.server.serverClientJson

/**
 * REST calls for the chat backend.
 */
class ChatApi(private val server: ServerClient) {

    /** The member's chat rooms. */
    suspend fun rooms(): ServerResult<List<Room>> =
        server.request("GET", "/chat/rooms", emptyMap(), transform = { serverClientJson.decodeFromString(RoomsEnvelope.serializer(), it) }).map { it.items }

    /**
     * One page of a room's messages, narrowed by [after] / [before], at most [limit] per page.
     */
    suspend fun messages(roomId: String, after: Long? = null, before: Long? = null, limit: Int = PAGE): ServerResult<MessagePage> =
        server.request(
            "GET", "/chat/rooms/$roomId/messages",
            mapOf("after" to after?.toString(), "before" to before?.toString(), "limit" to limit.toString()),
            transform = { serverClientJson.decodeFromString(MessagesEnvelope.serializer(), it) },
        ).map { MessagePage(it.items, it.room, it.deleted) }

    /**
     * Send a message with the client-chosen [id]; an empty [body] is sent as null.
     */
    suspend fun send(roomId: String, id: String, kind: String, body: String?, mediaId: String?): ServerResult<Message> =
        server.request(
            "POST", "/chat/rooms/$roomId/messages",
            body = serverClientJson.encodeToString(SendBody.serializer(), SendBody(id, kind, body?.ifEmpty { null }, mediaId)),
            transform = { serverClientJson.decodeFromString(MessageEnvelope.serializer(), it) },
        ).map { it.message }

    /** Advance the read marker to [seq]. */
    suspend fun read(roomId: String, seq: Long): ServerResult<Room> =
        server.request(
            "POST", "/chat/rooms/$roomId/read",
            body = serverClientJson.encodeToString(ReadBody.serializer(), ReadBody(seq)),
            transform = { serverClientJson.decodeFromString(RoomEnvelope.serializer(), it) },
        ).map { it.room }

    /** Delete one message. */
    suspend fun deleteMessage(messageId: String): ServerResult<Unit> = server.delete("/chat/messages/$messageId")

    /** The admin room listing, optionally narrowed by [proId] / [memberId]. */
    suspend fun adminRooms(proId: String? = null, memberId: String? = null): ServerResult<List<Room>> =
        server.request(
            "GET", "/admin/chat/rooms",
            mapOf("proId" to proId, "memberId" to memberId),
            transform = { serverClientJson.decodeFromString(RoomsEnvelope.serializer(), it) },
        ).map { it.items }

    /**
     * PAGE is the default limit for messages, sent as the query string "50". messages passes limit
     * through unchanged and never compares it with MAX_PAGE, so a caller must keep limit within
     * MAX_PAGE itself.
     */
    companion object {
        /** Default page size for [messages]. */
        const val PAGE = 50

        /** Largest page size. */
        const val MAX_PAGE = 100
    }
}
