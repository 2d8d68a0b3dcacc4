/*
 * Holds the bootstrap data parsed from the server, including camera, event, presence and traffic
 * data.
 */
package com.daltatra.client

data class Bootstrap(
    val notice: String,
    val date: String,
    val timezone: String,
    val cameras: List<Camera>,
    val events: List<Event>,
    val presence: List<Presence>,
    val presenceNotice: String,
    val peopleCount: Int,
    val vehicleCount: Int,
)
