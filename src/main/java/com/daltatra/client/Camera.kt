/*
 * Immutable camera record; data-class equality and copy cover all five string fields.
 */
package com.daltatra.client

data class Camera(
    val id: String,
    val siteId: String,
    val name: String,
    val zone: String,
    val status: String,
)
