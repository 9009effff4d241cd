/*
 * Fetches a URL with an optional cookie and user agent; the result is nullable.
 */
package app.solrilin.ir

interface ShellFetcher { fun get(url: String, cookie: String?, userAgent: String?): ShellFetchResult? }
