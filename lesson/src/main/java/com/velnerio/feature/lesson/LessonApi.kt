/*
 * Wraps the lesson, booking, pro and member endpoints behind suspend calls on one shared
 * ServerClient, its only state. Each method builds a query map or serializes a request body, calls
 * the client with a verb and path, and passes a lambda that turns the response text into a domain
 * object. Most responses arrive in an envelope, and the lambda takes out just the settings, items
 * or booking field. Optional free-text values such as reasons and notes are trimmed, and blank
 * ones become null before sending.
 */
package com.velnerio.feature.lesson

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.decodeServerBody
import com.velnerio.core.server.delete
import com.velnerio.core.server.serverClientJson

/** HTTP client for the lessons/booking REST API (GET/PUT/POST/DELETE). */
class LessonApi(private val server: ServerClient) {

    /**
     * The query map holds proId even when it is null. The lambda unwraps the envelope so callers
     * get the settings alone.
     */
    suspend fun settings(proId: String? = null): ServerResult<LessonSettings> =
        server.request("GET", "/lessons/settings",
            mapOf("proId" to proId)) { decodeServerBody<SettingsEnvelope>(it).settings }

    /**
     * Copies every field of the given settings into SettingsBody, so a field left out there is
     * never saved. It returns the settings the server sends back, not the ones passed in.
     */
    suspend fun saveSettings(
        settings: LessonSettings,
        proId: String? = null,
    ): ServerResult<LessonSettings> {
        // version carries the version the caller last read, so the server can reject the
        // save if the settings changed since; callers should pass settings as loaded, not rebuilt
        // with a default version.
        val body = SettingsBody(
            version = settings.version,
            lessonMinutes = settings.lessonMinutes,
            cancelCutoffHours = settings.cancelCutoffHours,
            minLeadMinutes = settings.minLeadMinutes,
            windowDays = settings.windowDays,
            accepting = settings.accepting,
            hours = settings.hours,
        )
        // Unlike the other methods, the response is decoded with serverClientJson.decodeFromString
        // directly instead of decodeServerBody.
        return server.request("PUT", "/lessons/settings",
            query = mapOf("proId" to proId),
            body = serverClientJson.encodeToString(SettingsBody.serializer(), body),
        ) { serverClientJson.decodeFromString(SettingsEnvelope.serializer(), it).settings }
    }

    /**
     * The epoch-style Long bounds become query strings through templates, so from = 90 is sent as
     * "90".
     */
    suspend fun blocks(proId: String?, from: Long, to: Long): ServerResult<List<LessonBlock>> =
        server.request("GET", "/lessons/blocks",
            mapOf("proId" to proId, "from" to "$from", "to" to "$to"),
        ) { decodeServerBody<BlocksEnvelope>(it).items }

    /**
     * The caller supplies the block id. The reason goes through trim and then ifEmpty, so " rain "
     * is sent as "rain" and "   " as null.
     */
    suspend fun createBlock(id: String, startAt: Long, endAt: Long, reason: String?): ServerResult<BlockCreated> =
        server.request("POST", "/lessons/blocks",
            body = serverClientJson.encodeToString(
                BlockBody.serializer(),
                BlockBody(id, startAt, endAt, reason?.trim()?.ifEmpty { null }),
            ),
        ) { decodeServerBody<BlockCreated>(it) }

    /**
     * The id is put straight into the path. The result carries Unit, so nothing from the response
     * is handed back.
     */
    suspend fun deleteBlock(id: String): ServerResult<Unit> = server.delete("/lessons/blocks/$id")

    /** The member's main pro, if any. */
    suspend fun myMainPro(): ServerResult<MyMainPro> =
        server.request("GET", "/me/member", emptyMap()) { decodeServerBody<MyMainPro>(it) }

    /**
     * Unlike blocks and bookings, the range bounds here are Strings and are passed through
     * unchanged.
     */
    suspend fun slots(from: String, to: String, proId: String? = null): ServerResult<Slots> =
        server.request("GET", "/lessons/slots",
            mapOf("from" to from, "to" to to, "proId" to proId),
        ) { decodeServerBody<Slots>(it) }

    /**
     * role is always sent. proId and status go into the map even when null, next to the
     * stringified range bounds.
     */
    suspend fun bookings(
        role: String,
        from: Long,
        to: Long,
        proId: String? = null,
        status: String? = null,
    ): ServerResult<List<Booking>> =
        server.request("GET", "/lessons/bookings",
            mapOf("role" to role, "proId" to proId, "from" to "$from", "to" to "$to",
                "status" to status),
        ) { decodeServerBody<BookingsEnvelope>(it).items }

    /**
     * The note is trimmed the same way as block reasons, so a blank note is sent as null. The
     * caller supplies the booking id.
     */
    suspend fun book(id: String, startAt: Long, note: String?): ServerResult<Booking> =
        server.request("POST", "/lessons/bookings",
            body = serverClientJson.encodeToString(
                BookBody.serializer(), BookBody(id, startAt, note?.trim()?.ifEmpty { null })),
        ) { decodeServerBody<BookingEnvelope>(it).booking }

    /** Books a lesson on behalf of the given member. */
    suspend fun bookForMember(id: String, startAt: Long, memberId: String): ServerResult<Booking> =
        server.request("POST", "/lessons/bookings",
            body = serverClientJson.encodeToString(
                ProBookBody.serializer(), ProBookBody(id, startAt, memberId)),
        ) { decodeServerBody<BookingEnvelope>(it).booking }

    /**
     * version is the booking version the caller holds. accept, decline, cancel and complete all
     * POST to the booking's path plus an action name and unwrap the booking from the envelope.
     */
    suspend fun accept(id: String, version: Long): ServerResult<Booking> =
        server.request("POST", "/lessons/bookings/$id/accept",
            body = serverClientJson.encodeToString(VersionBody.serializer(), VersionBody(version)),
        ) { decodeServerBody<BookingEnvelope>(it).booking }

    /**
     * Sends the same ReasonBody shape as cancel, with a blank reason turned into null.
     */
    suspend fun decline(id: String, version: Long, reason: String?): ServerResult<Booking> =
        server.request("POST", "/lessons/bookings/$id/decline",
            body = serverClientJson.encodeToString(
                ReasonBody.serializer(), ReasonBody(version, reason?.trim()?.ifEmpty { null })),
        ) { decodeServerBody<BookingEnvelope>(it).booking }

    /**
     * Cancel differs from decline only in the action segment of the path.
     */
    suspend fun cancel(id: String, version: Long, reason: String?): ServerResult<Booking> =
        server.request("POST", "/lessons/bookings/$id/cancel",
            body = serverClientJson.encodeToString(
                ReasonBody.serializer(), ReasonBody(version, reason?.trim()?.ifEmpty { null })),
        ) { decodeServerBody<BookingEnvelope>(it).booking }

    /**
     * result is required and sent as given, with no trimming, unlike the optional reasons.
     */
    suspend fun complete(id: String, version: Long, result: String): ServerResult<Booking> =
        server.request("POST", "/lessons/bookings/$id/complete",
            body = serverClientJson.encodeToString(
                CompleteBody.serializer(), CompleteBody(version, result)),
        ) { decodeServerBody<BookingEnvelope>(it).booking }

    /** Lists the pros. */
    suspend fun pros(): ServerResult<List<ProInfo>> =
        server.request("GET", "/pros", emptyMap()) { decodeServerBody<ProsEnvelope>(it).items }

    /** Searches members; at most 50 results. */
    suspend fun members(query: String?): ServerResult<List<MemberOption>> =
        server.request("GET", "/members",
            mapOf("q" to query?.trim()?.ifEmpty { null }, "limit" to "50"),
        ) { decodeServerBody<MembersEnvelope>(it).items }

    /** Pro home summary (GET /home/pro). */
    suspend fun proHome(): ServerResult<ProHome> =
        server.request("GET", "/home/pro", emptyMap()) { decodeServerBody<ProHome>(it) }
}
