package app.solrilin.ir

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Base64
import androidx.core.content.ContextCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

// Native printer transports: USB via the Android USB Host API, and classic
// Bluetooth RFCOMM (SPP) — both stream the caller's raw bytes to the printer.
@CapacitorPlugin(
    name = "DevicePrinter",
    permissions = [
        Permission(alias = "bluetooth", strings = [Manifest.permission.BLUETOOTH_CONNECT]),
    ],
)
class DevicePrinterPlugin : Plugin() {

    /**
     * A single thread runs prints and checks one after another. That keeps one transport open at a
     * time and makes lastBtCloseAt's cooldown apply between consecutive jobs.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Kept apart from the executor so a watchdog can fire while the executor thread is blocked in
     * connect().
     */
    private val watchdogs: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    @PluginMethod
    fun listDevices(call: PluginCall) {
        val result = JSObject()
        result.put("usb", usbDevices())
        result.put("bluetoothPermission", bluetoothPermission())
        val adapter = bluetoothAdapter()
        result.put("bluetoothEnabled", adapter != null && adapter.isEnabled)
        result.put(
            "bluetooth",
            if (bluetoothPermission() == "granted") bluetoothDevices() else JSArray(),
        )
        call.resolve(result)
    }

    // ── USB ──────────────────────────────────────────────────────────────────────

    private fun usbManager(): UsbManager? =
        context.getSystemService(Context.USB_SERVICE) as? UsbManager

    private fun printerInterface(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        var fallback: Pair<UsbInterface, UsbEndpoint>? = null
        for (index in 0 until device.interfaceCount) {
            val intf = device.getInterface(index)
            val isPrinterClass = intf.interfaceClass == UsbConstants.USB_CLASS_PRINTER
            if (!isPrinterClass && intf.interfaceClass != UsbConstants.USB_CLASS_VENDOR_SPEC) continue
            for (epIndex in 0 until intf.endpointCount) {
                val ep = intf.getEndpoint(epIndex)
                if (ep.type != UsbConstants.USB_ENDPOINT_XFER_BULK ||
                    ep.direction != UsbConstants.USB_DIR_OUT
                ) continue
                // A printer-class interface wins at once. Otherwise the first vendor-specific bulk
                // OUT endpoint found is kept as the fallback.
                if (isPrinterClass) return Pair(intf, ep)
                if (fallback == null) fallback = Pair(intf, ep)
            }
        }
        return fallback
    }

    /**
     * Two identical printers share this id; lookups then pick whichever one the device list yields
     * first.
     */
    private fun usbId(device: UsbDevice): String = "${device.vendorId}:${device.productId}"

    private fun usbDevices(): JSArray {
        val array = JSArray()
        val manager = usbManager() ?: return array
        manager.deviceList.values.forEach { device ->
            val endpointPair = printerInterface(device) ?: return@forEach
            val entry = JSObject()
            entry.put("id", usbId(device))
            entry.put("name", usbName(device))
            entry.put("vendorId", device.vendorId)
            entry.put("productId", device.productId)
            entry.put("isPrinter", endpointPair.first.interfaceClass == UsbConstants.USB_CLASS_PRINTER)
            entry.put("hasPermission", manager.hasPermission(device))
            array.put(entry)
        }
        return array
    }

    private fun usbName(device: UsbDevice): String {
        val product = try {
            device.productName
        } catch (e: SecurityException) {
            null
        }
        // productName can throw SecurityException before USB permission is granted. Blank or
        // missing names fall back to "USB vendorId:productId".
        return product?.takeIf { it.isNotBlank() } ?: "USB ${usbId(device)}"
    }

    private fun findUsbDevice(id: String): UsbDevice? {
        val manager = usbManager() ?: return null
        // Matching also requires a usable interface, which lets checkUsb and printUsb dereference
        // printerInterface with !!.
        return manager.deviceList.values.firstOrNull { usbId(it) == id && printerInterface(it) != null }
    }

    // Asks Android for permission to use this printer. The dialog's result is
    // delivered asynchronously via the permission PendingIntent, so a
    // BroadcastReceiver resolves the call.
    @PluginMethod
    fun requestUsbPermission(call: PluginCall) {
        val id = call.getString("id").orEmpty()
        val manager = usbManager()
        val device = findUsbDevice(id)
        if (manager == null || device == null) {
            call.reject("چاپگر USB پیدا نشد. کابل OTG را بررسی و دوباره وصل کنید.", "USB_NOT_FOUND")
            return
        }
        if (manager.hasPermission(device)) {
            call.resolve(JSObject().put("granted", true))
            return
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                try {
                    // The receiver is one-shot. It unregisters itself on the first broadcast, and
                    // the catch covers the case where it is already gone.
                    context.unregisterReceiver(this)
                } catch (e: IllegalArgumentException) {
                    // already unregistered
                }
                call.resolve(JSObject().put("granted", intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)))
            }
        }
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        // From Android S on, PendingIntent mutability must be declared. It stays mutable so the
        // system can add EXTRA_PERMISSION_GRANTED to the broadcast.
        val piFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val pi = PendingIntent.getBroadcast(
            context,
            0,
            Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
            piFlags,
        )
        manager.requestPermission(device, pi)
    }

    // ── Bluetooth ────────────────────────────────────────────────────────────────

    private fun bluetoothAdapter(): BluetoothAdapter? {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter
    }

    private fun bluetoothPermission(): String {
        // BLUETOOTH_CONNECT exists only from Android S; on earlier versions it is treated as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return "granted"
        // Checks Capacitor's alias state first, then the OS grant directly.
        if (getPermissionState("bluetooth") == PermissionState.GRANTED) return "granted"
        val nativeGrant = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT,
        )
        if (nativeGrant == PackageManager.PERMISSION_GRANTED) return "granted"
        // Any state other than granted, including a permanent denial, is reported as "prompt".
        return "prompt"
    }

    private fun bluetoothDevices(): JSArray {
        val array = JSArray()
        val adapter = bluetoothAdapter() ?: return array
        try {
            // Printers first, then the rest of the bonded devices.
            val sorted = adapter.bondedDevices.orEmpty()
                .sortedByDescending { it.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.IMAGING }
            sorted.forEach { device ->
                val entry = JSObject()
                entry.put("id", device.address)
                entry.put("name", device.name?.takeIf { it.isNotBlank() } ?: device.address)
                val clazz = device.bluetoothClass
                entry.put("isPrinter", clazz != null && clazz.majorDeviceClass == BluetoothClass.Device.Major.IMAGING)
                // Lets the caller spot devices that resolveBondedDevice would reject with
                // BT_BLE_ONLY.
                entry.put("bleOnly", device.type == BluetoothDevice.DEVICE_TYPE_LE)
                array.put(entry)
            }
        } catch (e: SecurityException) {
            // no Bluetooth permission: return what was collected so far
        }
        return array
    }

    @PluginMethod
    fun requestBluetoothPermission(call: PluginCall) {
        if (bluetoothPermission() == "granted") {
            call.resolve(JSObject().put("permission", "granted"))
            return
        }
        requestPermissionForAlias("bluetooth", call, "bluetoothPermissionCallback")
    }

    @PermissionCallback
    fun bluetoothPermissionCallback(call: PluginCall) {
        call.resolve(JSObject().put("permission", bluetoothPermission()))
    }

    // ── Print ────────────────────────────────────────────────────────────────────

    // Sends the decoded bytes to the selected printer. The actual transport work
    // runs on a background thread so the bridge thread is never blocked.
    @PluginMethod
    fun print(call: PluginCall) {
        val type = call.getString("type").orEmpty()
        val id = call.getString("id").orEmpty()
        val dataBase64 = call.getString("dataBase64").orEmpty()
        // Bluetooth chunking, tunable from the caller; defaults to BT_CHUNK bytes
        // with BT_CHUNK_DELAY_MS between chunks.
        val chunkSize = (call.getInt("chunkSize") ?: BT_CHUNK).coerceIn(64, 8192)
        val chunkDelayMs = (call.getInt("chunkDelayMs") ?: BT_CHUNK_DELAY_MS.toInt()).coerceIn(0, 200).toLong()

        if (type != "usb" && type != "bluetooth") {
            call.reject("نوع اتصال نامعتبر است.", "INVALID_TYPE")
            return
        }
        if (id.isEmpty()) {
            call.reject("چاپگر انتخاب نشده است.", "INVALID_DEVICE")
            return
        }
        val bytes = try {
            // Malformed input, such as bad padding, throws IllegalArgumentException and is
            // rejected as INVALID_BASE64.
            Base64.decode(dataBase64, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            call.reject("قالب داده چاپ نامعتبر است.", "INVALID_BASE64")
            return
        }
        if (bytes.isEmpty()) {
            call.reject("داده چاپ خالی است.", "INVALID_DATA")
            return
        }
        // The limit applies to the decoded bytes, not to the Base64 text.
        if (bytes.size > MAX_PAYLOAD_BYTES) {
            call.reject("حجم داده چاپ بیش از حد مجاز است.", "PAYLOAD_TOO_LARGE")
            return
        }

        executor.execute {
            var settled = false
            // Resolves the caller once, as soon as every byte has been written to the
            // printer. Later steps (post-write wait, close, cooldown) run without the
            // caller waiting, and a failure after that point no longer rejects.
            val resolveSent: () -> Unit = {
                if (!settled) {
                    settled = true
                    call.resolve(JSObject().put("success", true).put("bytesWritten", bytes.size))
                }
            }
            try {
                when (type) {
                    "usb" -> { printUsb(id, bytes); resolveSent() }
                    else -> printBluetooth(id, bytes, chunkSize, chunkDelayMs, resolveSent)
                }
            } catch (failure: PrintFailure) {
                if (!settled) call.reject(failure.message, failure.code)
            } catch (e: SecurityException) {
                if (!settled) call.reject("دسترسی بلوتوث/USB داده نشده است.", "BT_NO_PERMISSION")
            } catch (e: InterruptedException) {
                // Restores the interrupt flag, which handleOnDestroy's shutdownNow sets on a
                // running job.
                Thread.currentThread().interrupt()
                if (!settled) call.reject("ارسال چاپ قطع شد.", "PRINT_CANCELLED")
            } catch (e: Exception) {
                if (!settled) call.reject(e.message ?: "خطای ناشناخته چاپ", "PRINT_ERROR")
            }
        }
    }

    // Verifies the printer is reachable WITHOUT sending any print data: USB confirms
    // the device is plugged in with permission and its interface is claimable;
    // Bluetooth confirms a full RFCOMM connect.
    @PluginMethod
    fun check(call: PluginCall) {
        val type = call.getString("type").orEmpty()
        val id = call.getString("id").orEmpty()
        if (type != "usb" && type != "bluetooth") {
            call.reject("نوع اتصال نامعتبر است.", "INVALID_TYPE")
            return
        }
        if (id.isEmpty()) {
            call.reject("چاپگر انتخاب نشده است.", "INVALID_DEVICE")
            return
        }
        executor.execute {
            // The measured latency includes the reconnect cooldown and any failed attempts and
            // retry pauses.
            val start = System.currentTimeMillis()
            try {
                when (type) {
                    "usb" -> checkUsb(id)
                    else -> checkBluetooth(id)
                }
                call.resolve(
                    JSObject().put("reachable", true).put("latencyMs", System.currentTimeMillis() - start),
                )
            } catch (failure: PrintFailure) {
                call.reject(failure.message, failure.code)
            } catch (e: SecurityException) {
                call.reject("دسترسی بلوتوث/USB داده نشده است.", "BT_NO_PERMISSION")
            } catch (e: Exception) {
                call.reject(e.message ?: "خطای ناشناخته اتصال", "PRINT_ERROR")
            }
        }
    }

    private fun checkUsb(id: String) {
        val manager = usbManager()
            ?: throw PrintFailure("USB در این دستگاه پشتیبانی نمی‌شود.", "USB_UNSUPPORTED")
        val device = findUsbDevice(id)
            ?: throw PrintFailure("چاپگر USB پیدا نشد. کابل OTG را بررسی و دوباره وصل کنید.", "USB_NOT_FOUND")
        if (!manager.hasPermission(device)) {
            throw PrintFailure("دسترسی به چاپگر USB داده نشده است. دوباره انتخاب و مجاز کنید.", "USB_NO_PERMISSION")
        }
        val (intf, _) = printerInterface(device)!!
        val conn = manager.openDevice(device)
            ?: throw PrintFailure("باز کردن چاپگر USB ممکن نشد.", "USB_OPEN_FAILED")
        try {
            // Claiming the interface proves we can talk to the printer, then it is
            // released — a harmless, print-free reachability probe.
            if (!conn.claimInterface(intf, true)) {
                throw PrintFailure("چاپگر USB توسط برنامه دیگری استفاده می‌شود.", "USB_CLAIM_FAILED")
            }
            conn.releaseInterface(intf)
        } finally {
            conn.close()
        }
    }

    private fun checkBluetooth(address: String) {
        val device = resolveBondedDevice(address)
        val socket = connectBluetooth(device)
        try {
            socket.close()
        } catch (closeErr: IOException) {
            // ignore
        }
        // A check also starts the reconnect cooldown, so a print right after it waits up to 1500
        // ms.
        lastBtCloseAt = System.currentTimeMillis()
    }

    private fun printUsb(id: String, bytes: ByteArray) {
        val manager = usbManager()
            ?: throw PrintFailure("USB در این دستگاه پشتیبانی نمی‌شود.", "USB_UNSUPPORTED")
        val device = findUsbDevice(id)
            ?: throw PrintFailure("چاپگر USB پیدا نشد. کابل OTG را بررسی و دوباره وصل کنید.", "USB_NOT_FOUND")
        if (!manager.hasPermission(device)) {
            // We never prompt on the print path — the user must have granted it
            // first via requestUsbPermission().
            throw PrintFailure("دسترسی به چاپگر USB داده نشده است. دوباره انتخاب و مجاز کنید.", "USB_NO_PERMISSION")
        }
        val (intf, endpoint) = printerInterface(device)!!
        val conn = manager.openDevice(device)
            ?: throw PrintFailure("باز کردن چاپگر USB ممکن نشد.", "USB_OPEN_FAILED")
        try {
            if (!conn.claimInterface(intf, true)) {
                throw PrintFailure("چاپگر USB توسط برنامه دیگری استفاده می‌شود.", "USB_CLAIM_FAILED")
            }
            // A reported packet size below 64 is raised to 64 before the chunk size is derived.
            val packet = endpoint.maxPacketSize.coerceAtLeast(64)
            // Rounds the chunk down to a whole number of packets. With 64- or 512-byte packets
            // that gives 16384; with 3000-byte packets, 5 × 3000 = 15000. A packet larger than
            // USB_CHUNK still yields one packet per transfer.
            val chunk = (USB_CHUNK / packet).coerceAtLeast(1) * packet
            var offset = 0
            while (offset < bytes.size) {
                val length = minOf(chunk, bytes.size - offset)
                val sent = conn.bulkTransfer(endpoint, bytes, offset, length, USB_TIMEOUT_MS)
                if (sent < 0) {
                    throw PrintFailure("ارسال به چاپگر USB قطع شد. کابل و چاپگر را بررسی کنید.", "USB_TRANSFER_FAILED")
                }
                // bulkTransfer may accept fewer bytes than asked, so the offset advances by the
                // count actually sent.
                offset += sent
            }
            // Let the printer finish pulling data before the interface is released.
            Thread.sleep(400)
            conn.releaseInterface(intf)
        } finally {
            conn.close()
        }
    }

    // ── Bluetooth RFCOMM ─────────────────────────────────────────────────────────

    // Returns the *bonded* device for this address, throwing a clear error if the
    // adapter is off, permission is missing, or the printer was never paired.
    private fun resolveBondedDevice(address: String): BluetoothDevice {
        if (bluetoothPermission() != "granted") {
            throw PrintFailure("دسترسی بلوتوث داده نشده است.", "BT_NO_PERMISSION")
        }
        val adapter = bluetoothAdapter()
            ?: throw PrintFailure("این دستگاه بلوتوث ندارد.", "BT_UNSUPPORTED")
        if (!adapter.isEnabled) {
            throw PrintFailure("بلوتوث خاموش است. آن را روشن کنید.", "BT_DISABLED")
        }
        // The address must equal the bonded device's address string exactly.
        val device = adapter.bondedDevices.orEmpty().firstOrNull { it.address == address }
            ?: throw PrintFailure(
                "چاپگر بلوتوث جفت‌شده پیدا نشد. ابتدا از تنظیمات بلوتوث گوشی آن را جفت کنید.",
                "BT_NOT_PAIRED",
            )
        if (device.type == BluetoothDevice.DEVICE_TYPE_LE) {
            // BLE-only printers cannot be reached over classic Bluetooth RFCOMM.
            throw PrintFailure(
                "این چاپگر فقط BLE دارد و با بلوتوث کلاسیک وصل نمی‌شود.",
                "BT_BLE_ONLY",
            )
        }
        return device
    }

    // Opens an RFCOMM socket with several strategies and a hard timeout:
    //   1. insecure + well-known SPP UUID
    //   2. secure   + SPP UUID
    //   3. reflection on channel 1
    //   4. reflection on channel 2
    // `createRfcommSocket(channel)` is a hidden API, so steps 3–4 may fail on some
    // devices — such a failure just moves on to the next attempt.
    private fun connectBluetooth(device: BluetoothDevice): BluetoothSocket {
        // Stop any running discovery scan and respect the cooldown since the
        // previous RFCOMM close before connecting again.
        try { bluetoothAdapter()?.cancelDiscovery() } catch (e: SecurityException) { }
        val sinceLast = System.currentTimeMillis() - lastBtCloseAt
        // Waits only for what is left of the cooldown. If the last close was 500 ms ago, it sleeps
        // 1000 ms. A negative gap, from a clock set backwards, skips the wait.
        if (sinceLast in 0L until BT_RECONNECT_COOLDOWN_MS) {
            Thread.sleep(BT_RECONNECT_COOLDOWN_MS - sinceLast)
        }

        val attempts: List<() -> BluetoothSocket> = listOf(
            { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
            { device.createRfcommSocketToServiceRecord(SPP_UUID) },
            { rfcommByChannel(device, 1) },
            { rfcommByChannel(device, 2) },
        )
        attempts.forEachIndexed { index, factory ->
            // Watchdog closes the socket if connect() blocks longer than
            // BT_CONNECT_TIMEOUT_MS. Each attempt uses a fresh socket.
            val cancelled = AtomicBoolean(false)
            var socket: BluetoothSocket? = null
            // Runs on the separate scheduler because the executor thread is blocked inside
            // connect(). Closing the socket from here makes that connect() throw. If the timeout
            // fires while factory() is still running, socket is still null: only the flag is set,
            // and the check after connect() turns the attempt into a timeout.
            val watchdog: ScheduledFuture<*> = watchdogs.schedule({
                cancelled.set(true)
                try { socket?.close() } catch (e: IOException) { }
            }, BT_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            try {
                val candidate = factory()
                socket = candidate
                candidate.connect() // blocking; returns when connected or throws
                watchdog.cancel(false)
                // connect() can return just as the watchdog fires. The socket may already be
                // closed then, so the attempt is treated as failed rather than returned.
                if (cancelled.get()) throw IOException("connect timeout")
                return candidate
            } catch (e: Exception) {
                watchdog.cancel(false)
                try { socket?.close() } catch (closeErr: IOException) { }
                // Every failed attempt records a close. The pre-connect cooldown is checked only
                // once, so between attempts only BT_RETRY_DELAY_MS applies.
                lastBtCloseAt = System.currentTimeMillis()
                // Pause between attempts.
                if (index < attempts.lastIndex) Thread.sleep(BT_RETRY_DELAY_MS)
            }
        }
        throw PrintFailure(
            "اتصال به چاپگر بلوتوث برقرار نشد. چاپگر را روشن و نزدیک نگه دارید، " +
            "مطمئن شوید به دستگاه دیگری وصل نیست و اگر چاپگر جدید است نوع اتصال را روی " +
            "«BLE» امتحان کنید.",
            "BT_CONNECT_FAILED",
        )
    }

    private fun rfcommByChannel(device: BluetoothDevice, channel: Int): BluetoothSocket {
        // If the method is missing or the call fails, the exception reaches the attempt loop's
        // catch and the next strategy is tried.
        val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
        return method.invoke(device, channel) as BluetoothSocket
    }

    private fun printBluetooth(
        address: String,
        bytes: ByteArray,
        chunkSize: Int,
        chunkDelayMs: Long,
        onSent: () -> Unit,
    ) {
        val device = resolveBondedDevice(address)
        val socket = connectBluetooth(device) // connectBluetooth cancels discovery + reconnect cooldown

        try {
            val out = socket.outputStream
            // Write the payload in chunks, flushing each one and pausing
            // chunkDelayMs between them.
            var offset = 0
            while (offset < bytes.size) {
                val length = minOf(chunkSize, bytes.size - offset)
                out.write(bytes, offset, length)
                // Each chunk is flushed before the delay, so pacing applies to bytes actually
                // handed to the socket.
                out.flush()
                offset += length
                if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs)
            }
            // All bytes are written; hand the result back to JS now, before the
            // post-write wait and close.
            onSent()

            // Keep the socket open a while after the last write, proportional to
            // the payload size and capped at BT_GRACE_MAX_MS.
            Thread.sleep((bytes.size / BT_GRACE_BYTES_PER_MS + CLOSE_GRACE_MS).coerceAtMost(BT_GRACE_MAX_MS))
        } catch (e: IOException) {
            throw PrintFailure(
                "ارسال به چاپگر بلوتوث قطع شد: ${e.message ?: "نامشخص"}",
                "BT_IO_ERROR",
            )
        } finally {
            try { socket.close() } catch (e: IOException) { }
            // Runs after both success and failure, so every print starts the cooldown.
            lastBtCloseAt = System.currentTimeMillis() // start the reconnect cooldown
        }
        // Note: onSent() already fired above before the wait, so the caller has
        // long since been resolved and never waits on the grace/close sleeps.
    }

    override fun handleOnDestroy() {
        // shutdownNow interrupts a running job. Its sleeps then throw InterruptedException, which
        // the print path rejects as PRINT_CANCELLED if not yet resolved.
        executor.shutdownNow()
        watchdogs.shutdownNow()
        super.handleOnDestroy()
    }

    private class PrintFailure(message: String, val code: String) : Exception(message)

    /**
     * Volatile so each executor job reads the latest close time written by the job before it.
     */
    @Volatile
    private var lastBtCloseAt: Long = 0L

    private companion object {
        /**
         * The same action string is used for the receiver filter and the PendingIntent, so both
         * must match.
         */
        const val ACTION_USB_PERMISSION = "app.solrilin.ir.USB_PRINTER_PERMISSION"
        // Well-known Serial Port Profile UUID.
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        // USB: per-transfer timeout and chunk size for bulk-out writes.
        const val USB_TIMEOUT_MS = 8000
        const val USB_CHUNK = 16 * 1024
        // Default Bluetooth chunk size and delay, used when a caller does not pass
        // its own `chunkSize` / `chunkDelayMs` to print().
        const val BT_CHUNK = 1024
        const val BT_CHUNK_DELAY_MS = 12L
        // Hard ceiling on a single connect attempt.
        const val BT_CONNECT_TIMEOUT_MS = 7000L
        // Pause between connect attempts.
        const val BT_RETRY_DELAY_MS = 400L
        // Largest accepted print payload (6 MB).
        const val MAX_PAYLOAD_BYTES = 6 * 1024 * 1024
        // Base wait after the last Bluetooth write before the socket closes.
        const val CLOSE_GRACE_MS = 400L
        // Extra post-write wait: one ms per BT_GRACE_BYTES_PER_MS bytes, with the
        // total capped at BT_GRACE_MAX_MS.
        const val BT_GRACE_BYTES_PER_MS = 20
        const val BT_GRACE_MAX_MS = 6000L
        // Cooldown between an RFCOMM close and the next connect.
        const val BT_RECONNECT_COOLDOWN_MS = 1500L
    }
}
