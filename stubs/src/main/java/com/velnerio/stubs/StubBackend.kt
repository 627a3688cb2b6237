/*
 * Stand-in for the shop backend, which can't be had here: a small in-memory HTTP server on
 * 127.0.0.1 that answers the calls ChatApi and LessonApi make. State lives in memory, seeded from
 * seed.json; every answer is computed from that state and the request.
 */
package com.velnerio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

@Serializable data class User(val id: String, val token: String, val role: String, val name: String)
@Serializable data class Pro(val id: String, val name: String)
@Serializable data class Member(val id: String, val name: String, val phone: String = "", val level: String? = null, val mainProId: String? = null)
@Serializable data class Room(val id: String, val proId: String, val memberId: String, val status: String = "active")
@Serializable data class Hour(val weekday: Int, val startMin: Int, val endMin: Int)
@Serializable data class Settings(
    val proId: String,
    val lessonMinutes: Int = 30,
    val cancelCutoffHours: Int = 24,
    val minLeadMinutes: Int = 60,
    val windowDays: Int = 28,
    val accepting: Boolean = true,
    val hours: List<Hour> = emptyList(),
    val version: Long = 1,
)
@Serializable data class Seed(
    val users: List<User>,
    val pros: List<Pro>,
    val members: List<Member>,
    val rooms: List<Room>,
    val settings: List<Settings> = emptyList(),
)

class Message(val id: String, val roomId: String, val seq: Long, val senderId: String, val kind: String, val body: String?, val mediaId: String?, val createdAt: Long) {
    var deleted = false
}

/** A refused call: the HTTP status and the error body `{reason, message, details}`. */
class Refusal(val status: Int, val reason: String, message: String, val details: JsonObject? = null) : Exception(message)

/** One request as the routes see it. */
class Call(val method: String, val path: String, val query: Map<String, String>, val body: JsonObject, val caller: User) {
    fun text(key: String): String? = (body[key] as? JsonPrimitive)?.contentOrNull
    fun long(key: String): Long = text(key)?.toLongOrNull() ?: throw Refusal(400, "bad_request", "$key 값이 필요해요.")

    /** The path's `*` parts when [method] and [pattern] fit this call, else null. */
    fun match(method: String, pattern: String): List<String>? {
        val want = pattern.split('/')
        val got = path.split('/')
        if (method != this.method || want.size != got.size) return null
        if (want.indices.any { want[it] != "*" && want[it] != got[it] }) return null
        return want.indices.filter { want[it] == "*" }.map { got[it] }
    }
}

val stubJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

class StubBackend(seed: Seed, port: Int = 0, val clock: () -> Long = System::currentTimeMillis) {
    val users = seed.users.associateBy { it.id }
    val pros = seed.pros.associateBy { it.id }
    val members = seed.members.associateBy { it.id }
    val rooms = seed.rooms.associateBy { it.id }.toMutableMap()
    val settings = seed.settings.associateBy { it.proId }.toMutableMap()
    val messages = mutableListOf<Message>()
    val readSeqs = mutableMapOf<Pair<String, String>, Long>()
    val blocks = mutableListOf<Block>()
    val bookings = mutableListOf<Booking>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        .apply { createContext("/") { handle(it) } }

    val port: Int get() = server.address.port

    fun start(): StubBackend = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            synchronized(this) { 200 to route(callOf(exchange)) }
        } catch (r: Refusal) {
            r.status to buildJsonObject {
                put("reason", r.reason)
                put("message", r.message)
                r.details?.let { put("details", it) }
            }
        } catch (e: RuntimeException) {
            400 to buildJsonObject { put("reason", "bad_request"); put("message", e.message.orEmpty()) }
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun callOf(exchange: HttpExchange): Call {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val caller = users.values.firstOrNull { it.token == token } ?: throw Refusal(401, "unauthorized", "로그인이 필요해요.")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
        val text = exchange.requestBody.use { String(it.readAllBytes()) }
        val body = if (text.isBlank()) JsonObject(emptyMap()) else stubJson.parseToJsonElement(text).jsonObject
        return Call(exchange.requestMethod, exchange.requestURI.path, query, body, caller)
    }

    private fun route(call: Call): JsonElement {
        call.match("GET", "/chat/rooms")?.let {
            return items(rooms.values.filter { call.caller.id == it.proId || call.caller.id == it.memberId }.map { roomJson(it, call.caller) })
        }
        call.match("GET", "/admin/chat/rooms")?.let {
            if (call.caller.role != "admin") throw Refusal(403, "forbidden", "관리자만 볼 수 있어요.")
            val picked = rooms.values.filter { room ->
                call.query["proId"].let { it == null || it == room.proId } && call.query["memberId"].let { it == null || it == room.memberId }
            }
            return items(picked.map { roomJson(it, call.caller) })
        }
        call.match("GET", "/chat/rooms/*/messages")?.let { (id) -> return messagePage(roomOf(id, call.caller), call) }
        call.match("POST", "/chat/rooms/*/messages")?.let { (id) -> return send(roomOf(id, call.caller), call) }
        call.match("POST", "/chat/rooms/*/read")?.let { (id) ->
            val room = roomOf(id, call.caller)
            val last = messages.filter { it.roomId == room.id }.maxOfOrNull { it.seq } ?: 0L
            val key = room.id to call.caller.id
            readSeqs[key] = maxOf(readSeqs[key] ?: 0L, minOf(call.long("seq"), last))
            return buildJsonObject { put("room", roomJson(room, call.caller)) }
        }
        call.match("DELETE", "/chat/messages/*")?.let { (id) ->
            val message = messages.firstOrNull { it.id == id } ?: throw Refusal(404, "not_found", "메시지를 찾지 못했어요.")
            if (message.senderId != call.caller.id) throw Refusal(403, "not_sender", "내가 보낸 메시지만 지울 수 있어요.")
            message.deleted = true
            return JsonObject(emptyMap())
        }
        return lessonRoute(call) ?: throw Refusal(404, "not_found", "없는 주소예요: ${call.method} ${call.path}")
    }

    private fun roomOf(id: String, caller: User): Room {
        val room = rooms[id] ?: throw Refusal(404, "not_found", "대화방을 찾지 못했어요.")
        if (caller.id != room.proId && caller.id != room.memberId) throw Refusal(403, "not_in_room", "이 대화방의 사람이 아니에요.")
        return room
    }

    private fun messagePage(room: Room, call: Call): JsonObject {
        val inRoom = messages.filter { it.roomId == room.id }.sortedBy { it.seq }
        val after = call.query["after"]?.toLong()
        val before = call.query["before"]?.toLong()
        val limit = call.query["limit"]?.toInt() ?: 50
        val live = inRoom.filter { !it.deleted && (after == null || it.seq > after) && (before == null || it.seq < before) }
        val page = if (after != null) live.take(limit) else live.takeLast(limit)
        return buildJsonObject {
            putJsonArray("items") { page.forEach { add(messageJson(it, call.caller)) } }
            putJsonArray("deleted") { inRoom.filter { it.deleted }.forEach { add(JsonPrimitive(it.id)) } }
            put("room", roomJson(room, call.caller))
        }
    }

    private fun send(room: Room, call: Call): JsonObject {
        val id = call.text("id") ?: throw Refusal(400, "bad_request", "id 값이 필요해요.")
        val message = messages.firstOrNull { it.id == id && it.roomId == room.id } ?: run {
            if (room.status != "active") throw Refusal(409, "room_closed", "닫힌 대화방이라 보낼 수 없어요.")
            val kind = call.text("kind") ?: "text"
            val body = call.text("body")
            if (kind == "text" && body.isNullOrBlank()) throw Refusal(400, "empty_body", "보낼 내용을 입력해 주세요.")
            val seq = (messages.filter { it.roomId == room.id }.maxOfOrNull { it.seq } ?: 0L) + 1
            Message(id, room.id, seq, call.caller.id, kind, body, call.text("mediaId"), clock()).also { messages += it }
        }
        return buildJsonObject { put("message", messageJson(message, call.caller)) }
    }

    fun items(list: List<JsonElement>) = buildJsonObject { putJsonArray("items") { list.forEach { add(it) } } }

    private fun roomJson(room: Room, caller: User) = buildJsonObject {
        put("id", room.id)
        put("status", room.status)
        putJsonObject("pro") { put("id", room.proId); put("name", pros[room.proId]?.name.orEmpty()); put("linked", room.proId in users) }
        putJsonObject("member") { put("id", room.memberId); put("name", members[room.memberId]?.name.orEmpty()); put("linked", room.memberId in users) }
        put("readSeq", readSeqs[room.id to caller.id] ?: 0L)
    }

    private fun messageJson(m: Message, caller: User) = buildJsonObject {
        put("id", m.id)
        put("roomId", m.roomId)
        put("seq", m.seq)
        put("senderId", m.senderId)
        put("mine", m.senderId == caller.id)
        put("kind", m.kind)
        put("body", m.body.orEmpty())
        m.mediaId?.let { media -> putJsonObject("media") { put("id", media); put("kind", m.kind) } }
        put("createdAt", m.createdAt)
        put("deleted", m.deleted)
    }

    companion object {
        fun seeded(file: File? = null, port: Int = 0): StubBackend {
            val text = file?.readText() ?: StubBackend::class.java.getResource("/seed.json")!!.readText()
            return StubBackend(stubJson.decodeFromString(text), port)
        }
    }
}

/** `main [port] [seed.json]`: serves on 127.0.0.1 until stopped. */
fun main(args: Array<String>) {
    val backend = StubBackend.seeded(args.getOrNull(1)?.let(::File), args.getOrNull(0)?.toInt() ?: 8080).start()
    println("stub backend on http://127.0.0.1:${backend.port}")
}
