package app.solrilin.ir

/** Minimal HTTP POST seam. */
interface SyncHttp {
    /** POST [body] to [path]. */
    fun post(path: String, body: String): HttpResult
}
