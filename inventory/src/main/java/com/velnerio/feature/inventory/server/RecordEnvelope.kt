package com.velnerio.feature.inventory.server

import kotlinx.serialization.Serializable

/** Wire envelope `{ record }` around a [WireRecord]. */
@Serializable
data class RecordEnvelope(val record: WireRecord)
