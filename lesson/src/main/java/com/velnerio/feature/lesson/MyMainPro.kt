package com.velnerio.feature.lesson

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/** `{ member }`; member may be missing (null). */
@Serializable
@Immutable
data class MyMainPro(val member: MyMemberRef? = null)
