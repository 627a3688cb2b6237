/*
 * Compile-time string constants, inlined at each place that references them.
 */
package com.velnerio.feature.chat

/** Room status values. */
public object RoomStatus {
    public const val ACTIVE: String = "active"

    public const val CLOSED: String = "closed"
}
