package com.velnerio.feature.inventory.server

import com.velnerio.core.common.NormRect
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryRegions
import com.velnerio.feature.inventory.model.StockText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Mappings between the on-device inventory types and the server wire shapes.
 */
object InventoryWireMapping {

    /**
     * Region wire shape: `{ "date": [x,y,w,h], "amount": [..], "items": [..] }`, every key
     * optional — only the regions that are set are written. Returns null when no region is set.
     */
    fun regionsToWire(regions: InventoryRegions): JsonObject? {
        val entries = listOf(
            "date" to regions.date,
            "amount" to regions.amount,
            "items" to regions.items,
        ).filter { it.second != null }
        if (entries.isEmpty()) return null
        return buildJsonObject {
            entries.forEach { (key, rect) ->
                putJsonArray(key) {
                    // Entries were filtered to non-null rects above, so this never throws.
                    val r = rect!!
                    // The order left, top, width, height must match what regionsFromWire reads
                    // back.
                    add(JsonPrimitive(r.left))
                    add(JsonPrimitive(r.top))
                    add(JsonPrimitive(r.width))
                    add(JsonPrimitive(r.height))
                }
            }
        }
    }

    /**
     * Parse the server `[x, y, w, h]` shape back into a [NormRect] (right/bottom from left+top +
     * width/height). A missing key or a malformed array yields a null box for that region only.
     */
    fun regionsFromWire(json: JsonObject?): InventoryRegions {
        if (json == null) return InventoryRegions()
        fun rect(key: String): NormRect? {
            val arr = json[key] as? JsonArray ?: return null
            // Non-numeric elements are dropped before the size check, so it is the count of
            // numeric entries that must be four.
            val v = arr.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull?.toFloat() }
            if (v.size != 4) return null
            val left = v[0]
            val top = v[1]
            // Width and height become edges: [0.1, 0.2, 0.3, 0.4] gives right 0.4 and bottom 0.6.
            return NormRect(left = left, top = top, right = left + v[2], bottom = top + v[3])
        }
        return InventoryRegions(date = rect("date"), amount = rect("amount"), items = rect("items"))
    }

    /** Lines parsed from [itemsText] via [StockText], each stamped with a fresh lineId. */
    fun linesOf(category: InventoryCategory, itemsText: String?, newLineId: () -> String): List<WireLine> =
        StockText.lines(category, itemsText).map { line ->
            WireLine(lineId = newLineId(), name = line.name, qty = line.quantity, unit = line.unit)
        }

    /** The PATCH body for a record. */
    fun patchBody(
        version: Long,
        date: String?,
        category: String,
        totalAmount: Long?,
        memo: String,
        itemsText: String?,
        lines: List<WireLine>,
        edited: Boolean,
    ): JsonObject = buildJsonObject {
        put("version", version)
        // A null date is written as an explicit JSON null, so the key is always present rather
        // than omitted; totalAmount and itemsText follow the same rule.
        put("date", date?.let { JsonPrimitive(it) } ?: JsonNull)
        put("category", category)
        put("totalAmount", totalAmount?.let { JsonPrimitive(it) } ?: JsonNull)
        put("memo", memo)
        put("itemsText", itemsText?.let { JsonPrimitive(it) } ?: JsonNull)
        putJsonArray("lines") {
            lines.forEach { line ->
                add(buildJsonObject {
                    put("lineId", line.lineId)
                    put("name", line.name)
                    put("qty", line.qty)
                    put("unit", line.unit)
                })
            }
        }
        put("edited", edited)
        // needsReview is always sent as an empty list.
        put("needsReview", JsonArray(emptyList()))
    }

    internal fun JsonElement?.stringOrNull(): String? {
        val p = this as? JsonPrimitive ?: return null
        // JsonNull is itself a JsonPrimitive whose content is the text "null", so without this
        // check a JSON null would come back as that string.
        if (p is JsonNull) return null
        return p.content
    }
}
