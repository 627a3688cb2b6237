/*
 * Holds an undo's removed, edited and missing counts.
 */
package com.velnerio.feature.inventory.model

data class UndoOutcome(val removed: Int, val edited: Int, val missing: Int)
