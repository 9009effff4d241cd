package app.solrilin.ir

// Status, body and network flag of a completed HTTP request.
data class HttpResult(val status: Int, val body: String?, val network: Boolean)
