package app.solrilin.ir

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.Properties

/**
 * On-disk cache of the offline application shell. Each entry is a body file plus a metadata
 * sidecar (`<sha1>.b` / `<sha1>.m`); a body without a sidecar is treated as ABSENT, and a
 * sidecar whose recorded size does not match its body is ignored, so a crash between the two
 * writes can leave an orphan but never an entry that reads back wrong.
 *
 * Every entry is stamped with an epoch, and [trim] drops older epochs first.
 */
class OfflineShellCache(
    private val dir: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    data class Entry(
        val key: String,
        val mime: String,
        val encoding: String?,
        val status: Int,
        val savedAt: Long,
        val size: Long,
        val epoch: Long,
    )

    class Served(val entry: Entry, val stream: InputStream)

    private val lock = Any()

    init {
        dir.mkdirs()
        cleanTemp()
    }

    // The SHA-1 hex digest gives a fixed 40-character file name (20 bytes) whatever characters the
    // key holds.
    private fun name(key: String): String {
        val hex = MessageDigest.getInstance("SHA-1")
            .digest(key.toByteArray(Charsets.UTF_8))
        return hex.joinToString("") { "%02x".format(it) }
    }

    private fun body(key: String) = File(dir, name(key) + ".b")
    private fun meta(key: String) = File(dir, name(key) + ".m")

    /**
     * Atomic replacement: body and sidecar are each written to a temp file, synced, and only
     * then renamed into place — the sidecar LAST, so a valid sidecar always implies its body.
     */
    fun put(key: String, mime: String, encoding: String?, bytes: ByteArray, epoch: Long): Boolean {
        // Empty bodies are rejected, so a stored size is never zero. A refused put leaves any
        // existing entry for the key untouched.
        if (bytes.isEmpty() || bytes.size > MAX_ENTRY_BYTES) return false
        synchronized(lock) {
            val b = body(key)
            val m = meta(key)
            // The nanoTime suffix keeps temp names distinct across calls, and the ".tmp" marker
            // lets cleanTemp sweep leftovers at startup.
            val bTmp = File(dir, b.name + ".tmp" + System.nanoTime())
            val mTmp = File(dir, m.name + ".tmp" + System.nanoTime())
            try {
                FileOutputStream(bTmp).use { out ->
                    out.write(bytes)
                    out.fd.sync()
                }
                val props = Properties()
                props.setProperty("key", key)
                props.setProperty("mime", mime)
                props.setProperty("encoding", encoding ?: "")
                // Every entry written here records status 200.
                props.setProperty("status", "200")
                props.setProperty("savedAt", clock().toString())
                props.setProperty("size", bytes.size.toString())
                props.setProperty("epoch", epoch.toString())
                FileOutputStream(mTmp).use { out ->
                    props.store(out, null)
                    out.fd.sync()
                }
                // If the rename fails while the target exists, the target is deleted and the
                // rename tried once more.
                if (!bTmp.renameTo(b)) {
                    b.delete()
                    if (!bTmp.renameTo(b)) return false
                }
                if (!mTmp.renameTo(m)) {
                    m.delete()
                    if (!mTmp.renameTo(m)) {
                        // If the sidecar can't be placed, dropping the new body stops any sidecar
                        // still on disk from pairing with it.
                        b.delete()
                        return false
                    }
                }
                return true
            } catch (e: Exception) {
                return false
            } finally {
                // After a successful rename the temp files are gone, so these deletes only clean
                // up after a failure.
                bTmp.delete()
                mTmp.delete()
            }
        }
    }

    fun entry(key: String): Entry? = synchronized(lock) { readEntry(meta(key), body(key)) }

    fun has(key: String): Boolean = entry(key) != null

    fun open(key: String): Served? = synchronized(lock) {
        val e = readEntry(meta(key), body(key)) ?: return null
        val bytes = try {
            body(key).readBytes()
        } catch (_: Exception) {
            return null
        }
        // The length read is checked again against the recorded size, so a body that changed after
        // readEntry is not served.
        if (bytes.size.toLong() != e.size) return null
        Served(e, ByteArrayInputStream(bytes))
    }

    /** Restamp an entry's epoch without rewriting its bytes. */
    fun touch(key: String, epoch: Long): Unit = synchronized(lock) {
        val m = meta(key)
        val e = readEntry(m, body(key)) ?: return
        if (e.epoch == epoch) return
        val props = Properties()
        props.setProperty("key", e.key)
        props.setProperty("mime", e.mime)
        props.setProperty("encoding", e.encoding ?: "")
        props.setProperty("status", e.status.toString())
        props.setProperty("savedAt", e.savedAt.toString())
        props.setProperty("size", e.size.toString())
        props.setProperty("epoch", epoch.toString())
        val tmp = File(dir, m.name + ".tmp" + System.nanoTime())
        try {
            FileOutputStream(tmp).use { out ->
                props.store(out, null)
                out.fd.sync()
            }
            // Any failure leaves the old sidecar and its old epoch in place, with no error
            // reported.
            if (!tmp.renameTo(m)) {
                m.delete()
                tmp.renameTo(m)
            }
        } catch (_: Exception) {
        } finally {
            tmp.delete()
        }
    }

    /** Complete, verified entries only — orphans and size-drifted bodies are invisible. */
    fun entries(): List<Entry> = synchronized(lock) {
        (dir.listFiles { f -> f.name.endsWith(".m") } ?: emptyArray()).mapNotNull { m ->
            readEntry(m, File(dir, m.name.removeSuffix(".m") + ".b"))
        }
    }

    fun totalBytes(): Long = entries().sumOf { it.size }

    fun clear(): Unit = synchronized(lock) {
        // This deletes every file in the directory, including orphans and temp files.
        dir.listFiles()?.forEach { it.delete() }
    }

    /** Drop every entry whose epoch precedes [keepFromEpoch], then oldest-first until ≤ [maxBytes]. */
    fun trim(keepFromEpoch: Long, maxBytes: Long): Int = synchronized(lock) {
        var removed = 0
        val all = entries()
        // Entries from older epochs go whatever the byte budget. The rest are evicted by savedAt,
        // oldest first. For example, with maxBytes 10 and three 4-byte current entries, only the
        // oldest is dropped, leaving 8.
        for (e in all.filter { it.epoch < keepFromEpoch }) if (remove(e.key)) removed++
        var total = all.filter { it.epoch >= keepFromEpoch }.sortedBy { it.savedAt }.sumOf { it.size }
        for (e in all.filter { it.epoch >= keepFromEpoch }.sortedBy { it.savedAt }) {
            if (total <= maxBytes) break
            // The running total shrinks only when a file was actually deleted.
            if (remove(e.key)) {
                removed++
                total -= e.size
            }
        }
        removed
    }

    // This counts as removed if either file was deleted, even if the other remains.
    private fun remove(key: String): Boolean {
        val b = body(key).delete()
        val m = meta(key).delete()
        return b || m
    }

    private fun readEntry(m: File, b: File): Entry? {
        if (!m.isFile || !b.isFile) return null
        val props = Properties()
        try {
            FileInputStream(m).use { props.load(it) }
        } catch (_: Exception) {
            return null
        }
        val size = props.getProperty("size")?.toLongOrNull() ?: return null
        if (b.length() != size) return null // torn or tampered body
        return Entry(
            key = props.getProperty("key") ?: return null,
            mime = props.getProperty("mime") ?: return null,
            encoding = props.getProperty("encoding")?.takeIf { it.isNotEmpty() },
            status = props.getProperty("status")?.toIntOrNull() ?: 200,
            savedAt = props.getProperty("savedAt")?.toLongOrNull() ?: 0L,
            size = size,
            epoch = props.getProperty("epoch")?.toLongOrNull() ?: 0L,
        )
    }

    private fun cleanTemp() {
        dir.listFiles { f -> f.name.contains(".tmp") }?.forEach { it.delete() }
    }

    companion object {
        /** Upper bound on the size of a single cached body. */
        const val MAX_ENTRY_BYTES = 6 * 1024 * 1024
    }
}
