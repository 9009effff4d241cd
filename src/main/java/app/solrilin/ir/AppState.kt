package app.solrilin.ir

// Whether the app's UI is currently in the foreground.
object AppState {
    /**
     * Volatile so a write on one thread is seen by readers on any other thread.
     */
    @Volatile
    var inForeground: Boolean = false
}
