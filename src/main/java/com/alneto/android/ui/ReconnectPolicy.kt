/*
 * Reconnect delay doubles from 1.5 seconds per attempt, capped at 30 seconds.
 */
package com.alneto.android.ui

/**
 * Attempt 4 gives 24000 ms; attempt 5 or more gives 48000, clamped to 30000; negative attempts
 * give 1500.
 */
internal fun reconnectDelayMs(attempt: Int): Long =
    (1_500L shl attempt.coerceIn(0, 5)).coerceAtMost(30_000L)
