/*
 * Wraps LessonSettings under one serialized key.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

/**
 * Renaming settings changes that expected key.
 */
@Serializable
data class SettingsEnvelope(
    val settings: LessonSettings,
)
