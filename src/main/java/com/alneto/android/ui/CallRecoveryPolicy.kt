/*
 * Fixed call-recovery timings: a 30-second signaling grace and at most three ICE restarts.
 */
package com.alneto.android.ui

/** Timings and limits for recovering a call connection. */
internal object CallRecoveryPolicy {
    const val SIGNALING_GRACE_MS = 30_000L
    const val MAX_ICE_RESTARTS = 3

    /**
     * Zero or negative completed restarts wait 1.7 s; one or more wait 5.5 s.
     */
    fun iceDelayMs(completedRestarts: Int): Long =
        if (completedRestarts <= 0) 1_700L else 5_500L
}
