/*
 * Immutable event record; occurredAt and reviewStatus are held as plain strings.
 */
package com.daltatra.client

data class Event(
    val id: String,
    val title: String,
    val occurredAt: String,
    val reviewStatus: String,
)
