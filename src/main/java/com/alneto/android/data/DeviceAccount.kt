package com.alneto.android.data

/**
 * One account stored on this device.
 */
data class DeviceAccount(
    val slot: String,
    val nickname: String,
    val email: String,
    val active: Boolean,
)
