package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

/**
 * Member list wrapper: { items:[MemberOption], next }.
 */
@Serializable
data class MembersEnvelope(val items: List<MemberOption> = emptyList(), val next: String? = null)
