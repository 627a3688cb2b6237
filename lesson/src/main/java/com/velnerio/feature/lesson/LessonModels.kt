package com.velnerio.feature.lesson

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The `nearest` array in [details] as a List<Long>; non-numeric entries are skipped. */
fun nearestOf(details: JsonObject?): List<Long> =
    (details?.get("nearest") as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }
        ?: emptyList()
