package com.velnerio.core.server

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.future.await
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** The Json both ends use. Unknown keys are ignored; missing keys take the class defaults. */
val serverClientJson: Json = Json { ignoreUnknownKeys = true }

/**
 * Throws when the body does not match T. Inside a request transform, that becomes a BAD_RESPONSE
 * failure.
 */
inline fun <reified T> decodeServerBody(body: String): T = serverClientJson.decodeFromString(body)

/** Failures the client tells apart: no answer, the server's error answer by status, or an answer it could not read. */
enum class ServerErrorCode { NETWORK, BAD_REQUEST, UNAUTHORIZED, FORBIDDEN, NOT_FOUND, CONFLICT, SERVER, BAD_RESPONSE }

/** A failed call. [reason] is the server's machine word (`slot_taken`), [message] its copy for the user. */
data class ServerError(
    val code: ServerErrorCode,
    val message: String,
    val reason: String? = null,
    val details: JsonObject? = null,
)

/**
 * Failure is a ServerResult<Nothing>, so with out variance one failure value fits any expected
 * result type.
 */
sealed interface ServerResult<out T> {
    data class Success<T>(val value: T) : ServerResult<T>
    data class Failure(val error: ServerError) : ServerResult<Nothing>

    /**
     * A failure passes through untouched, and transform runs only on a success. An exception from
     * transform is not caught here.
     */
    fun <R> map(transform: (T) -> R): ServerResult<R> = when (this) {
        is Success -> Success(transform(value))
        is Failure -> this
    }
}

/** The error answer's JSON shape. */
@Serializable
private class ErrorBody(val reason: String? = null, val message: String = "", val details: JsonObject? = null)

/**
 * HTTP client for the backend at [baseUrl]. With a [token] every call carries
 * `Authorization: Bearer <token>`, which is how the backend knows the caller.
 */
class ServerClient(
    private val baseUrl: String,
    private val token: String? = null,
    private val http: HttpClient = HttpClient.newHttpClient(),
) {
    /**
     * Sends one call. Query entries whose value is null are left out; [body] goes as JSON.
     * A 2xx answer goes through [transform]; an error answer becomes the server's [ServerError].
     */
    suspend fun <T> request(
        method: String,
        path: String,
        query: Map<String, String?> = emptyMap(),
        body: String? = null,
        transform: (String) -> T,
    ): ServerResult<T> {
        // The !! holds because nulls were filtered just before. Keys and values are form-encoded
        // as UTF-8, so a space becomes "+".
        val queryText = query.filterValues { it != null }.entries.joinToString("&") { (k, v) -> "${encode(k)}=${encode(v!!)}" }
        // Trailing slashes on baseUrl are dropped, and path is appended as given with no slash
        // added between them.
        val uri = URI.create(baseUrl.trimEnd('/') + path + if (queryText.isEmpty()) "" else "?$queryText")
        val request = HttpRequest.newBuilder(uri)
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Accept", "application/json")
            .apply { if (body != null) header("Content-Type", "application/json") }
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        // Only IOException becomes a NETWORK failure. Its message is used, or a fixed text when it
        // has none.
        val response = try {
            http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        } catch (e: IOException) {
            return ServerResult.Failure(ServerError(ServerErrorCode.NETWORK, e.message ?: "서버에 연결하지 못했어요."))
        }
        // Any status outside 200..299 takes the error path below.
        if (response.statusCode() in 200..299) {
            return runCatching { ServerResult.Success(transform(response.body())) }
                .getOrElse { ServerResult.Failure(ServerError(ServerErrorCode.BAD_RESPONSE, it.message.orEmpty())) }
        }
        // An error body that is not readable JSON still yields a failure. It keeps the status's
        // code but has an empty message and no reason.
        val error = runCatching { serverClientJson.decodeFromString<ErrorBody>(response.body()) }.getOrNull()
        return ServerResult.Failure(ServerError(codeOf(response.statusCode()), error?.message.orEmpty(), error?.reason, error?.details))
    }

    private fun encode(text: String) = URLEncoder.encode(text, Charsets.UTF_8)

    /**
     * Statuses not listed here, such as 422 or 500, all become SERVER.
     */
    private fun codeOf(status: Int) = when (status) {
        400 -> ServerErrorCode.BAD_REQUEST
        401 -> ServerErrorCode.UNAUTHORIZED
        403 -> ServerErrorCode.FORBIDDEN
        404 -> ServerErrorCode.NOT_FOUND
        409 -> ServerErrorCode.CONFLICT
        else -> ServerErrorCode.SERVER
    }
}

/**
 * The response body is ignored on success.
 */
suspend fun ServerClient.delete(path: String): ServerResult<Unit> = request("DELETE", path) { }
