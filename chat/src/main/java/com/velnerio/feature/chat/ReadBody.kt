/*
 * Defines a serializable payload that carries a single Long value, seq.
 */
package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

/**
 * The plugin-generated serializer encodes the value under the property name seq.
 */
@Serializable data class ReadBody(val seq: Long)
