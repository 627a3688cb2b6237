/*
 * Stand-in for the shop backend's lesson endpoints (see StubBackend): settings, blocked times,
 * free slots and bookings, all computed from the stored state on Seoul days.
 */
package com.velnerio.stubs

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

@Serializable data class Block(val id: String, val proId: String, val startAt: Long, val endAt: Long, val reason: String? = null)

class Booking(val id: String, val proId: String, val memberId: String, val startAt: Long, val endAt: Long, var status: String) {
    var version = 1L
    var cancelledBy: String? = null
    var cancelReason: String? = null
    var declineReason: String? = null
}

private val SEOUL: ZoneId = ZoneId.of("Asia/Seoul")
private const val MINUTE = 60_000L
private const val LIVE_REQUESTED = "requested"
private const val LIVE_CONFIRMED = "confirmed"

fun StubBackend.lessonRoute(call: Call): JsonElement? {
    call.match("GET", "/lessons/settings")?.let { return settingsAnswer(settingsOf(proOf(call))) }
    call.match("PUT", "/lessons/settings")?.let {
        val proId = proOf(call)
        if (call.caller.id != proId && call.caller.role != "admin") throw Refusal(403, "forbidden", "내 설정만 바꿀 수 있어요.")
        val stored = settingsOf(proId)
        if (call.long("version") != stored.version) throw Refusal(409, "version_conflict", "다른 곳에서 먼저 바뀌었어요. 다시 불러와 주세요.")
        val next = stubJson.decodeFromJsonElement<Settings>(JsonObject(call.body + ("proId" to JsonPrimitive(proId))))
        settings[proId] = next.copy(version = stored.version + 1)
        return settingsAnswer(settings.getValue(proId))
    }
    call.match("GET", "/lessons/blocks")?.let {
        val proId = proOf(call)
        val from = call.query["from"]?.toLong() ?: Long.MIN_VALUE
        val to = call.query["to"]?.toLong() ?: Long.MAX_VALUE
        return items(blocks.filter { it.proId == proId && it.endAt > from && it.startAt < to }.map { stubJson.encodeToJsonElement(it) })
    }
    call.match("POST", "/lessons/blocks")?.let {
        if (call.caller.role != "pro") throw Refusal(403, "forbidden", "프로만 시간을 막을 수 있어요.")
        val id = call.text("id") ?: throw Refusal(400, "bad_request", "id 값이 필요해요.")
        val block = blocks.firstOrNull { it.id == id } ?: Block(id, call.caller.id, call.long("startAt"), call.long("endAt"), call.text("reason")).also {
            if (it.endAt <= it.startAt) throw Refusal(400, "bad_range", "끝나는 시간이 시작보다 빨라요.")
            blocks += it
        }
        return buildJsonObject { put("block", stubJson.encodeToJsonElement(block)) }
    }
    call.match("DELETE", "/lessons/blocks/*")?.let { (id) ->
        val block = blocks.firstOrNull { it.id == id } ?: throw Refusal(404, "not_found", "막은 시간을 찾지 못했어요.")
        if (block.proId != call.caller.id) throw Refusal(403, "forbidden", "내가 막은 시간만 풀 수 있어요.")
        blocks -= block
        return JsonObject(emptyMap())
    }
    call.match("GET", "/me/member")?.let {
        val member = members[call.caller.id]
        return buildJsonObject {
            if (member == null) put("member", JsonNull) else putJsonObject("member") {
                put("id", member.id)
                val pro = member.mainProId?.let(pros::get)
                if (pro == null) put("mainPro", JsonNull) else putJsonObject("mainPro") { put("id", pro.id); put("name", pro.name) }
            }
        }
    }
    call.match("GET", "/lessons/slots")?.let {
        val s = settingsOf(proOf(call))
        val from = LocalDate.parse(call.query["from"] ?: throw Refusal(400, "bad_request", "from 값이 필요해요."))
        val to = LocalDate.parse(call.query["to"] ?: throw Refusal(400, "bad_request", "to 값이 필요해요."))
        return buildJsonObject {
            put("proId", s.proId)
            put("proName", pros[s.proId]?.name.orEmpty())
            put("lessonMinutes", s.lessonMinutes)
            put("accepting", s.accepting)
            putJsonArray("days") {
                from.datesUntil(to.plusDays(1)).forEach { day ->
                    add(buildJsonObject {
                        put("date", day.toString())
                        putJsonArray("slots") { freeStarts(s, day).forEach { add(buildJsonObject { put("startAt", it) }) } }
                    })
                }
            }
        }
    }
    call.match("POST", "/lessons/bookings")?.let { return buildJsonObject { put("booking", bookingJson(book(call))) } }
    call.match("POST", "/lessons/bookings/*/*")?.let { (id, action) -> return buildJsonObject { put("booking", bookingJson(act(call, id, action))) } }
    call.match("GET", "/lessons/bookings")?.let {
        val from = call.query["from"]?.toLong() ?: Long.MIN_VALUE
        val to = call.query["to"]?.toLong() ?: Long.MAX_VALUE
        val mine = when (call.query["role"]) {
            "member" -> bookings.filter { it.memberId == call.caller.id }
            else -> proOf(call).let { proId -> bookings.filter { it.proId == proId } }
        }
        val status = call.query["status"]
        return items(
            mine.filter { it.startAt in from until to && (status == null || statusOf(it) == status) }
                .sortedBy { it.startAt }.map { bookingJson(it) },
        )
    }
    call.match("GET", "/pros")?.let {
        return items(pros.values.map { pro ->
            buildJsonObject {
                put("id", pro.id)
                put("name", pro.name)
                put("memberCount", members.values.count { it.mainProId == pro.id })
                put("accepting", settingsOf(pro.id).accepting)
            }
        })
    }
    call.match("GET", "/members")?.let {
        if (call.caller.role == "member") throw Refusal(403, "forbidden", "프로만 회원을 찾을 수 있어요.")
        val q = call.query["q"].orEmpty()
        val digits = q.filter { it.isDigit() }
        val found = members.values.filter { q.isEmpty() || q in it.name || (digits.isNotEmpty() && digits in it.phone) }
        return items(found.take(call.query["limit"]?.toInt() ?: 50).map { m ->
            buildJsonObject { put("id", m.id); put("name", m.name); put("phone", m.phone); put("level", m.level); put("linked", m.id in users) }
        })
    }
    call.match("GET", "/home/pro")?.let {
        if (call.caller.role != "pro") throw Refusal(403, "forbidden", "프로만 볼 수 있어요.")
        val today = dayOf(clock())
        val own = bookings.filter { it.proId == call.caller.id }.sortedBy { it.startAt }
        val unread = rooms.values.filter { it.proId == call.caller.id }.sumOf { room ->
            val read = readSeqs[room.id to call.caller.id] ?: 0L
            messages.count { it.roomId == room.id && !it.deleted && it.senderId != call.caller.id && it.seq > read }
        }
        return buildJsonObject {
            putJsonArray("today") { own.filter { dayOf(it.startAt) == today }.forEach { add(bookingJson(it)) } }
            putJsonArray("pendingRequests") { own.filter { statusOf(it) == LIVE_REQUESTED }.forEach { add(bookingJson(it)) } }
            put("chatUnread", unread)
            put("memberCount", members.values.count { it.mainProId == call.caller.id })
            put("date", today.toString())
        }
    }
    return null
}

private fun dayOf(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(SEOUL).toLocalDate()

private fun settingsAnswer(s: Settings) = buildJsonObject { put("settings", stubJson.encodeToJsonElement(s)) }

private fun StubBackend.settingsOf(proId: String): Settings = settings[proId] ?: Settings(proId)

/** The pro a call is about: the `proId` asked for, else the caller's own, else a member's main pro. */
private fun StubBackend.proOf(call: Call): String = call.query["proId"]
    ?: call.caller.id.takeIf { call.caller.role == "pro" }
    ?: members[call.caller.id]?.mainProId
    ?: throw Refusal(400, "no_main_pro", "담당 프로님이 정해지지 않았어요.")

/** A requested booking whose start has passed reads as expired. */
private fun StubBackend.statusOf(b: Booking): String =
    if (b.status == LIVE_REQUESTED && b.startAt <= clock()) "expired" else b.status

private fun StubBackend.deadlineOf(b: Booking): Long? =
    settingsOf(b.proId).cancelCutoffHours.takeIf { it > 0 }?.let { b.startAt - it * 60 * MINUTE }

private fun StubBackend.bookingJson(b: Booking) = buildJsonObject {
    val status = statusOf(b)
    val deadline = deadlineOf(b)
    put("id", b.id)
    put("proId", b.proId)
    put("memberId", b.memberId)
    put("status", status)
    put("startAt", b.startAt)
    put("endAt", b.endAt)
    put("version", b.version)
    put("canCancel", status == LIVE_REQUESTED || (status == LIVE_CONFIRMED && (deadline == null || clock() < deadline)))
    put("cancelDeadlineAt", deadline)
    put("cancelledBy", b.cancelledBy)
    put("cancelReason", b.cancelReason)
    put("declineReason", b.declineReason)
}

/** Free starts on [day]: every lessonMinutes from each window's start while the lesson fits. */
private fun StubBackend.freeStarts(s: Settings, day: LocalDate): List<Long> {
    if (!s.accepting) return emptyList()
    val now = clock()
    val length = s.lessonMinutes * MINUTE
    val midnight = day.atStartOfDay(SEOUL).toInstant().toEpochMilli()
    return s.hours.filter { it.weekday == day.dayOfWeek.value }.flatMap { window ->
        (window.startMin..window.endMin - s.lessonMinutes step s.lessonMinutes).map { midnight + it * MINUTE }
    }.filter { start ->
        start >= now + s.minLeadMinutes * MINUTE && start <= now + s.windowDays * 1440 * MINUTE &&
            bookings.none { it.proId == s.proId && statusOf(it) in setOf(LIVE_REQUESTED, LIVE_CONFIRMED) && it.startAt < start + length && start < it.endAt } &&
            blocks.none { it.proId == s.proId && it.startAt < start + length && start < it.endAt }
    }.sorted()
}

/** The free starts closest to [startAt], in time order. */
private fun StubBackend.nearest(s: Settings, startAt: Long): List<Long> {
    val today = dayOf(clock())
    return today.datesUntil(today.plusDays(s.windowDays + 1L)).toList().flatMap { freeStarts(s, it) }
        .sortedBy { abs(it - startAt) }.take(3).sorted()
}

private fun StubBackend.book(call: Call): Booking {
    val id = call.text("id") ?: throw Refusal(400, "bad_request", "id 값이 필요해요.")
    bookings.firstOrNull { it.id == id }?.let { return it }
    val startAt = call.long("startAt")
    val (proId, memberId, status) = when (call.caller.role) {
        "pro" -> {
            val memberId = call.text("memberId")?.takeIf { it in members } ?: throw Refusal(404, "not_found", "회원을 찾지 못했어요.")
            Triple(call.caller.id, memberId, LIVE_CONFIRMED)
        }
        "member" -> {
            val member = members[call.caller.id] ?: throw Refusal(400, "no_member_profile", "아직 회원 기록이 연결되지 않았어요. 가게에 말해 주세요.")
            val proId = member.mainProId ?: throw Refusal(400, "no_main_pro", "담당 프로님이 정해지면 예약할 수 있어요.")
            Triple(proId, member.id, LIVE_REQUESTED)
        }
        else -> throw Refusal(403, "forbidden", "회원이나 프로만 예약할 수 있어요.")
    }
    val s = settingsOf(proId)
    val details = { buildJsonObject { putJsonArray("nearest") { nearest(s, startAt).forEach { add(JsonPrimitive(it)) } } } }
    if (bookings.any { it.proId == proId && it.startAt == startAt && statusOf(it) in setOf(LIVE_REQUESTED, LIVE_CONFIRMED) }) {
        throw Refusal(409, "slot_taken", "방금 다른 예약이 들어왔어요.", details())
    }
    if (startAt !in freeStarts(s, dayOf(startAt))) throw Refusal(409, "slot_closed", "지금은 예약할 수 없는 시간이에요.", details())
    return Booking(id, proId, memberId, startAt, startAt + s.lessonMinutes * MINUTE, status).also { bookings += it }
}

private fun StubBackend.act(call: Call, id: String, action: String): Booking {
    val b = bookings.firstOrNull { it.id == id } ?: throw Refusal(404, "not_found", "예약을 찾지 못했어요.")
    val role = call.caller.role
    val isPro = call.caller.id == b.proId || role == "admin"
    if (!isPro && call.caller.id != b.memberId) throw Refusal(403, "forbidden", "내 예약이 아니에요.")
    if (call.long("version") != b.version) throw Refusal(409, "version_conflict", "예약이 먼저 바뀌었어요. 다시 불러와 주세요.")
    val status = statusOf(b)
    fun need(ok: Boolean) { if (!ok) throw Refusal(409, "bad_status", "이 예약은 지금 그렇게 바꿀 수 없어요.") }
    when (action) {
        "accept" -> { need(isPro && status == LIVE_REQUESTED); b.status = LIVE_CONFIRMED }
        "decline" -> { need(isPro && status == LIVE_REQUESTED); b.status = "declined"; b.declineReason = call.text("reason") }
        "cancel" -> {
            need(status == LIVE_REQUESTED || status == LIVE_CONFIRMED)
            val deadline = deadlineOf(b)
            if (role == "member" && status == LIVE_CONFIRMED && deadline != null && clock() >= deadline) {
                throw Refusal(409, "too_late", "취소할 수 있는 시간이 지났어요. 프로님께 메시지로 말씀해 주세요.")
            }
            b.status = "cancelled"
            b.cancelledBy = role
            b.cancelReason = call.text("reason")
        }
        "complete" -> {
            val result = call.text("result")
            need(isPro && status == LIVE_CONFIRMED && result in setOf("done", "no_show"))
            b.status = result!!
        }
        else -> throw Refusal(404, "not_found", "없는 주소예요: ${call.path}")
    }
    b.version++
    return b
}
