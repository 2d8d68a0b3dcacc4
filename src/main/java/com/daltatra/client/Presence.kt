/*
 * Immutable record of one person's presence time, status and issues.
 */
package com.daltatra.client

/**
 * Equality, hashCode and copy cover all six constructor properties.
 */
data class Presence(
    val personId: String,
    val name: String,
    val department: String,
    val presenceMinutes: Int,
    val status: String,
    val issues: List<String>
)
