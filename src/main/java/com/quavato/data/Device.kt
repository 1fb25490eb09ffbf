/*
 * Holds one device's state as an immutable value: identity, online and power flags, capability
 * strings, and optional sensor, warranty and last-action fields that default to null.
 */
package com.quavato.data

/**
 * As a data class, equality compares every field, so two snapshots differing only in a timestamp
 * string are unequal; use copy() to change single fields.
 */
data class Device(
    val id: Int,
    val uid: String,
    val name: String,
    val type: String,
    val online: Boolean,
    val power: Boolean,
    val capabilities: List<String>,
    val waterLevel: Double? = null,
    val tankSensorStatus: String? = null,
    val sourceSensorStatus: String? = null,
    val autoMode: Boolean = false,
    val powerStartedAt: String? = null,
    val warrantyStart: String? = null,
    val warrantyEnd: String? = null,
    val lastActionType: String? = null,
    val lastActionData: String? = null,
    val lastActionAt: String? = null,
)
