/*
 * Stand-in for the shop backend's lesson endpoints (see StubBackend).
 */
package com.velnerio.stubs

import kotlinx.serialization.json.JsonElement

fun StubBackend.lessonRoute(call: Call): JsonElement? = null
