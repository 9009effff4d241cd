package app.solrilin.ir

/**
 * Tracks whether we should serve from the offline cache: an "enabled" opt-in
 * plus network availability and server-down state.
 *
 * Rules:
 *   - HARD_FAILS_TO_DOWN consecutive hard-fail probes → serverDown = true
 *   - HARD_FAILS_TO_DOWN consecutive soft-fail probes → serverDown = true
 *   - OK probe → serverDown = false
 *
 * State-changing methods return true when effectiveOffline() flipped.
 */
class OfflineState {

    private companion object {
        const val HARD_FAILS_TO_DOWN = 2
    }

    enum class Probe { OK, SOFT_FAIL, HARD_FAIL }

    /** User opt-in. */
    @Volatile var enabled: Boolean = false

    @Volatile private var networkAvailableFlag: Boolean = true
    val networkAvailable: Boolean get() = networkAvailableFlag

    /**
     * Not volatile: these counters are only touched inside mutate's synchronized block.
     */
    private var softFailures = 0
    private var hardFailures = 0
    @Volatile var serverDown = false
        private set

    /** Serve from cache only when enabled and offline. */
    fun useCache() = enabled && (!networkAvailable || serverDown)

    /** Offline from the user's perspective: actual network lost OR server down. */
    fun effectiveOffline() = !networkAvailable || serverDown

    /**
     * Returns false when the offline view doesn't flip, e.g. losing network while serverDown is
     * already true.
     */
    fun setNetworkAvailable(value: Boolean): Boolean =
        mutate {
            networkAvailableFlag = value
        }

    fun onProbe(result: Probe): Boolean = mutate {
        when (result) {
            Probe.OK -> {
                softFailures = 0
                hardFailures = 0
                serverDown = false
            }
            // Each failure kind resets the other, so HARD, SOFT, HARD never reaches the threshold.
            Probe.HARD_FAIL -> {
                softFailures = 0
                hardFailures++
                if (hardFailures >= HARD_FAILS_TO_DOWN) serverDown = true
            }
            Probe.SOFT_FAIL -> {
                hardFailures = 0
                softFailures++
                if (softFailures >= HARD_FAILS_TO_DOWN) serverDown = true
            }
        }
    }

    fun confirmDown() = mutate {
        // Pinning the counter at the threshold means a later HARD_FAIL keeps serverDown true. Only
        // an OK probe clears it.
        hardFailures = HARD_FAILS_TO_DOWN
        serverDown = true
    }

    private fun mutate(block: () -> Unit): Boolean {
        // Only effectiveOffline is compared, so a change to enabled never counts as a flip.
        synchronized(this) {
            val wasOffline = effectiveOffline()
            block()
            return wasOffline != effectiveOffline()
        }
    }
}
