/*
 * Drives ChatApi end to end against a seeded StubBackend over real HTTP, where each caller is told
 * apart only by the bearer token its ServerClient sends. JUnit creates a new instance for each
 * test method by default, so every test starts its own seeded stub in the field initializers and
 * stops it in stop(). Sends, deletions and read markers therefore never carry over between tests.
 * The ok() and error() helpers cast to the expected variant, so an unexpected Success or Failure
 * fails with a ClassCastException.
 */
package com.velnerio.feature.chat

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ChatJobsTest {
    private val stub = StubBackend.seeded().start()
    /**
     * A null token sends no Authorization header, which the last test relies on to get
     * UNAUTHORIZED.
     */
    private fun api(token: String?) = ChatApi(ServerClient("http://127.0.0.1:${stub.port}", token))
    private val member = api("m1-token")
    private val pro = api("pro1-token")

    @AfterEach
    fun stop() = stub.stop()

    private fun <T> ServerResult<T>.ok(): T = (this as ServerResult.Success).value
    private fun ServerResult<*>.error(): ServerError = (this as ServerResult.Failure).error

    @Test
    fun `C1 my rooms`() = runBlocking {
        val rooms = member.rooms().ok()
        assertEquals(listOf("r1", "r3"), rooms.map { it.id })
        assertEquals(Room("r1", RoomStatus.ACTIVE, Person("pro1", "정민호"), Person("m1", "김철수")), rooms[0])
        assertEquals(listOf("r1", "r2"), pro.rooms().ok().map { it.id })
    }

    @Test
    fun `C2 messages page by page with deleted ids and the room header`() = runBlocking {
        (1..5).forEach { member.send("r1", "a$it", MessageKind.TEXT, "안녕 $it", null).ok() }
        // The pro did not send a4, so this delete is refused and the message stays until its
        // sender removes it.
        pro.deleteMessage("a4").error()
        member.deleteMessage("a4").ok()
        val newest = pro.messages("r1", limit = 2).ok()
        // With seq 4 deleted, the two newest surviving messages are 3 and 5, listed ascending, and
        // the deleted id comes back separately so a client can drop it.
        assertEquals(listOf(3L, 5L), newest.items.map { it.seq })
        assertEquals(listOf("a4"), newest.deleted)
        assertEquals("r1", newest.room?.id)
        // Paging before seq 3 with limit 2 gives the next older page, 1 and 2.
        assertEquals(listOf(1L, 2L), pro.messages("r1", before = newest.items.first().seq, limit = 2).ok().items.map { it.seq })
        val after = member.messages("r1", after = 2).ok().items
        // mine is worked out for each caller: the member sent both, so both are true here.
        assertEquals(listOf("a3" to true, "a5" to true), after.map { it.id to it.mine })
        assertEquals("not_in_room", api("m2-token").messages("r1").error().reason)
    }

    @Test
    fun `C3 send under a client id - retries, empty body, refusals`() = runBlocking {
        val first = member.send("r1", "x1", MessageKind.TEXT, "레슨 시간 바꿀 수 있을까요?", null).ok()
        assertEquals(Triple(1L, "m1", true), Triple(first.seq, first.senderId, first.mine))
        // Resending under the same client id returns the stored message, and the next send getting
        // seq 2 shows the retry used no sequence number.
        assertEquals(first, member.send("r1", "x1", MessageKind.TEXT, "레슨 시간 바꿀 수 있을까요?", null).ok())
        val photo = member.send("r1", "x2", MessageKind.IMAGE, "", "media-7").ok()
        assertEquals(MessageMedia("media-7", MessageKind.IMAGE), photo.media)
        assertEquals(2L, photo.seq)
        // Only a text with no body is refused; the image above passed with an empty body because
        // it carries a media id.
        assertEquals("empty_body", member.send("r1", "x3", MessageKind.TEXT, "", null).error().reason)
        val closed = member.send("r3", "x4", MessageKind.TEXT, "안녕하세요", null).error()
        assertEquals(ServerError(ServerErrorCode.CONFLICT, "닫힌 대화방이라 보낼 수 없어요.", "room_closed"), closed)
    }

    @Test
    fun `C4 read marker moves forward only, up to the last message`() = runBlocking {
        (1..3).forEach { pro.send("r1", "p$it", MessageKind.TEXT, "공지 $it", null).ok() }
        // The marker only moves forward: 1 after 2 keeps 2, and 99 is clamped to the last seq, 3.
        assertEquals(2L, member.read("r1", 2).ok().readSeq)
        assertEquals(2L, member.read("r1", 1).ok().readSeq)
        assertEquals(3L, member.read("r1", 99).ok().readSeq)
        // Each participant has their own marker, so the member's reads leave the pro's at 0.
        assertEquals(0L, pro.rooms().ok().first { it.id == "r1" }.readSeq)
    }

    @Test
    fun `C5 delete a message - sender only`() = runBlocking {
        pro.send("r1", "d1", MessageKind.TEXT, "지울 글", null).ok()
        assertEquals(ServerErrorCode.FORBIDDEN, member.deleteMessage("d1").error().code)
        assertEquals(Unit, pro.deleteMessage("d1").ok())
        assertEquals(ServerErrorCode.NOT_FOUND, pro.deleteMessage("nope").error().code)
        assertTrue(member.messages("r1").ok().items.isEmpty())
    }

    @Test
    fun `C6 admin room listing narrowed by pro or member, null query values left out`() = runBlocking {
        val admin = api("admin-token")
        assertEquals(listOf("r1", "r2", "r3"), admin.adminRooms().ok().map { it.id })
        // The unused filter is passed as null, and ServerClient leaves it out of the query.
        assertEquals(listOf("r1", "r2"), admin.adminRooms(proId = "pro1").ok().map { it.id })
        assertEquals(listOf("r1", "r3"), admin.adminRooms(memberId = "m1").ok().map { it.id })
        assertEquals("forbidden", member.adminRooms().error().reason)
    }

    @Test
    fun `server client - unknown caller, and no server at all`() = runBlocking {
        assertEquals(ServerErrorCode.UNAUTHORIZED, api(null).rooms().error().code)
        // With the stub stopped the connection throws an IOException, which ServerClient turns
        // into NETWORK.
        stub.stop()
        assertEquals(ServerErrorCode.NETWORK, member.rooms().error().code)
    }
}
