package com.velnerio.feature.lesson

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/** One free start. */
@Serializable
@Immutable
data class Slot(val startAt: Long)

/** The free starts of one day; [date] is ISO text such as `2024-05-30`. */
@Serializable
@Immutable
data class SlotDay(val date: String, val slots: List<Slot> = emptyList())
