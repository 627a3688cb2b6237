package com.velnerio.feature.lesson

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** details 里的 nearest 数组解析成 List<Long>，非数字项跳过。 */
fun nearestOf(details: JsonObject?): List<Long> =
    (details?.get("nearest") as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }
        ?: emptyList()
