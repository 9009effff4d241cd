/*
 * Holds the final URL, status, MIME type, optional encoding and raw body of one fetch.
 */
package app.solrilin.ir

data class ShellFetchResult(
    val finalUrl: String,
    val status: Int,
    val mime: String,
    val encoding: String?,
    val body: ByteArray,
)
