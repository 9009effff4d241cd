/*
 * Exposes a Capacitor plugin that finds Bluetooth printers by classic discovery or BLE scanning,
 * bonds classic devices, checks whether a BLE printer can be reached, and sends print data over
 * GATT. Scans and pairing listen through broadcast receivers or a scan callback, and each has a
 * timeout posted on the main looper; an AtomicBoolean guard makes sure each call settles once. The
 * shared scanning flag allows one scan of either kind at a time. print and check hand their
 * blocking work to a single executor thread. There, connectBle waits on LinkState latches that the
 * GATT callbacks count down, and writeChunk then sends the payload in pieces sized to the MTU. CAT
 * links convert the ESC/POS input first and, after the call resolves, wait for a ready
 * notification before the link is closed.
 */
package app.solrilin.ir

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64

import androidx.core.content.ContextCompat

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * جستجوی چاپگرهای بلوتوث (کلاسیک و BLE)، جفت‌سازی کلاسیک و ارسال داده‌ی چاپ روی BLE (GATT).
 *
 * چاپگرهای CAT (سرویس‌های 0xAE30/0xAF30، TX=0xAE01، RX=0xAE02) داده را پس از تبدیل با
 * CatPrinterProtocol دریافت می‌کنند؛ بقیه‌ی چاپگرها بایت‌های خام ESC/POS را.
 * پیام‌های خطا برای UI فارسی‌اند.
 *
 * Callbacks from scan, bond and GATT arrive on other threads than the single executor thread that
 * does blocking BLE work. Every scan and pair path must clear `scanning` or settle its call
 * exactly once.
 */
@CapacitorPlugin(
    name = "BlePrinter",
    permissions = [
        Permission(alias = "bluetoothConnect", strings = [Manifest.permission.BLUETOOTH_CONNECT]),
        Permission(alias = "bluetoothScan", strings = [Manifest.permission.BLUETOOTH_SCAN]),
        Permission(alias = "location", strings = [Manifest.permission.ACCESS_FINE_LOCATION]),
    ],
)
/**
 * requestScanPermission asks for the permission aliases declared above: bluetoothConnect and
 * bluetoothScan on Android 12 and later, and location below it.
 */
class BlePrinterPlugin : Plugin() {

    companion object {
        // سقف حجم داده‌ی چاپ
        const val MAX_PAYLOAD_BYTES = 6_291_456
        // محدوده‌ی زمان جستجو
        const val MIN_SCAN_MS = 3_000
        /**
         * scanDuration clamps the requested time into this range, so 1000 becomes 3000 and 30000
         * becomes 20000.
         */
        const val MAX_SCAN_MS = 20_000
        const val DEFAULT_SCAN_MS = 10_000
        /**
         * With ATT_OVERHEAD of 3, a granted MTU of 247 leaves at most 244 data bytes per write,
         * which caps chunkSize below its own limit of 512.
         */
        const val REQUESTED_MTU = 247
        /**
         * The MTU stays at this value when no MTU change succeeds, and 23 - 3 = 20 matches
         * MIN_CHUNK.
         */
        const val DEFAULT_ATT_MTU = 23
        const val ATT_OVERHEAD = 3
        // حداقل فاصله‌ی بین chunkها برای چاپگرهای CAT
        const val CAT_MIN_DELAY_MS = 20L
        /**
         * After the last chunk, print waits up to this long for the CAT ready notification and
         * then closes the link whether or not it arrived.
         */
        const val CAT_READY_TIMEOUT_S = 30L
        /**
         * Sleep before a CAT link closes, and the base term of the non-CAT grace sleep.
         */
        const val CLOSE_GRACE_MS = 800L
        const val DEFAULT_CHUNK = 180
        const val MIN_CHUNK = 20
        const val DEFAULT_DELAY_MS = 15L
        // مهلت پایان چاپ برای چاپگرهای غیر CAT، متناسب با حجم داده
        const val GRACE_BYTES_PER_MS = 20
        const val GRACE_MAX_MS = 4_000L
        /**
         * Pause between the MTU exchange and service discovery.
         */
        const val SERVICES_SETTLE_MS = 300L
        /**
         * A pair call that gets no bonded or failed broadcast within this time rejects with
         * BT_PAIR_TIMEOUT.
         */
        const val PAIR_TIMEOUT_MS = 60_000L
        /**
         * Latch waits in connectBle and writeChunk use these second-based limits. Running out of
         * time is an error for connect, services and response writes, but not for the MTU or
         * descriptor waits.
         */
        const val CONNECT_TIMEOUT_S = 12L
        const val MTU_TIMEOUT_S = 3L
        const val SERVICES_TIMEOUT_S = 10L
        const val DESCRIPTOR_TIMEOUT_S = 3L
        const val WRITE_TIMEOUT_S = 4L
        /**
         * If writeCharacteristic keeps returning false, writeChunk retries up to 60 times, 20 ms
         * apart, which is about 1.2 s, before it fails.
         */
        const val WRITE_QUEUE_RETRIES = 60
        const val WRITE_QUEUE_RETRY_MS = 20L

        // مشخصه‌های نوشتنی که در انتخاب کانال چاپ اولویت دارند.
        val PREFERRED_WRITE_UUIDS = listOf(
            "49535343-8841-43f4-a8d4-ecbe34729bb3",
            "0000ffe1-0000-1000-8000-00805f9b34fb",
            "0000ff02-0000-1000-8000-00805f9b34fb",
            "00002af1-0000-1000-8000-00805f9b34fb",
            "bef8d6c9-9c21-4c9e-b632-bd58c1009f9f",
        ).map { UUID.fromString(it) }

        // سرویس‌های چاپگرهای CAT
        val CAT_SERVICE_UUIDS = listOf(
            "0000ae30-0000-1000-8000-00805f9b34fb",
            "0000af30-0000-1000-8000-00805f9b34fb",
        ).map { UUID.fromString(it) }.toSet()
        val CAT_TX_UUID = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb")
        val CAT_RX_UUID = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb")
        val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // سرویس‌هایی که دستگاه بی‌نام را در جستجوی BLE به‌عنوان چاپگر نشان می‌دهند.
        val PRINTER_SERVICE_UUIDS = CAT_SERVICE_UUIDS + listOf(
            "49535343-fe7d-4ae5-8fa9-9fafd205e455",
            "0000ffe0-0000-1000-8000-00805f9b34fb",
            "0000ff00-0000-1000-8000-00805f9b34fb",
            "000018f0-0000-1000-8000-00805f9b34fb",
            "e7810a71-73ae-499d-8c15-faa9aef0c3f2",
        ).map { UUID.fromString(it) }
        /**
         * Only findWritableCharacteristic skips these services; the CAT TX search does not use
         * this set.
         */
        val IGNORED_SERVICES = listOf(
            "00001800-0000-1000-8000-00805f9b34fb", // Generic Access
            "00001801-0000-1000-8000-00805f9b34fb", // Generic Attribute
            "0000180a-0000-1000-8000-00805f9b34fb", // Device Information
        ).map { UUID.fromString(it) }.toSet()
    }

    /**
     * A single thread runs print and check one after another, so later calls queue behind a
     * running connection. handleOnDestroy interrupts it with shutdownNow.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Holds the scan and pair timeouts, which handleOnDestroy removes together.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * scanClassic and scanBle share this flag. scanPreconditions sets it, and every finish or
     * start-failure path clears it. pair neither reads nor sets it.
     */
    private val scanning = AtomicBoolean(false)
    /** Ends the running scan (one at a time, see [scanning]); a finished scan ignores it. */
    @Volatile private var stopScan: (() -> Unit)? = null

    /**
     * Null when the system has no BluetoothManager or the manager has no adapter.
     */
    private fun adapter(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private fun granted(permission: String): Boolean = ContextCompat.checkSelfPermission(context, permission) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * Android 12 and later needs both runtime Bluetooth permissions, because the scan also reads
     * device names and bond state. Older versions gate scanning on fine location.
     */
    private fun hasScanPermission(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        granted(Manifest.permission.BLUETOOTH_SCAN) && granted(Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        granted(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Below Android 12 there is no runtime connect permission, so this is true there.
     */
    private fun hasConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || granted(Manifest.permission.BLUETOOTH_CONNECT)

    // ─── دسترسی ───────────────────────────────────────────────────────────────

    @PluginMethod
    fun requestScanPermission(call: PluginCall) {
        // If the permission is already granted, the call resolves at once without prompting.
        if (hasScanPermission()) {
            call.resolve(JSObject().put("granted", true))
            return
        }
        val aliases = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf("bluetoothConnect", "bluetoothScan")
        } else {
            arrayOf("location")
        }
        // Capacitor calls scanPermissionCallback with the same call once the user answers.
        requestPermissionForAliases(aliases, call, "scanPermissionCallback")
    }

    @PermissionCallback
    fun scanPermissionCallback(call: PluginCall) {
        // A denial still resolves, with granted false; this method never rejects.
        call.resolve(JSObject().put("granted", hasScanPermission()))
    }

    // ─── پیش‌شرط‌های مشترک جستجو ──────────────────────────────────────────────

    /** دسترسی + بلوتوث روشن + عدم تداخل جستجوی موازی؛ در صورت تخلف reject و null برمی‌گرداند. */
    private fun scanPreconditions(call: PluginCall): BluetoothAdapter? {
        // The busy check comes last, so none of the earlier rejections leaves the flag set. Once
        // this returns an adapter, the caller must clear scanning on every path.
        if (!hasScanPermission()) {
            call.reject("برای جستجوی چاپگر، دسترسی بلوتوث لازم است.", "BT_NO_PERMISSION")
            return null
        }
        val adapter = adapter()
        if (adapter == null) {
            call.reject("این دستگاه بلوتوث ندارد.", "BT_UNSUPPORTED")
            return null
        }
        if (!adapter.isEnabled) {
            call.reject("بلوتوث خاموش است. آن را روشن کنید.", "BT_DISABLED")
            return null
        }
        if (!scanning.compareAndSet(false, true)) {
            call.reject("جستجوی دیگری در حال انجام است.", "BT_SCAN_BUSY")
            return null
        }
        return adapter
    }

    /**
     * A missing durationMs uses 10000. A value of 500 becomes 3000, and 25000 becomes 20000.
     */
    private fun scanDuration(call: PluginCall): Long = (call.getInt("durationMs") ?: DEFAULT_SCAN_MS)
        .coerceIn(MIN_SCAN_MS, MAX_SCAN_MS).toLong()

    // ─── کشف دستگاه‌های کلاسیک ────────────────────────────────────────────────

    @PluginMethod
    fun scanClassic(call: PluginCall) {
        val adapter = scanPreconditions(call) ?: return
        // Insertion order is kept. A repeated ACTION_FOUND for the same address replaces the entry
        // in its first-seen position.
        val found = LinkedHashMap<String, JSObject>() // key = address (جلوگیری از دوبار)
        // The timeout, the discovery-finished broadcast and stopScan may all call finish; only the
        // first one runs it.
        val finished = AtomicBoolean(false)
        var receiver: BroadcastReceiver? = null
        // The finish of a discovery cancelled below can arrive after this one starts; it is ignored.
        var discoveryStarted = false

        // finish cancels discovery, unregisters the receiver, clears scanning and resolves with
        // the devices collected so far. The exceptions are swallowed so a missing permission or an
        // already removed receiver cannot stop the call from resolving.
        val finish = {
            if (finished.compareAndSet(false, true)) {
                try {
                    adapter.cancelDiscovery()
                } catch (_: SecurityException) {}
                receiver?.let {
                    try {
                        context.unregisterReceiver(it)
                    } catch (_: IllegalArgumentException) {}
                }
                scanning.set(false)
                val arr = JSArray()
                found.values.forEach { arr.put(it) }
                call.resolve(JSObject().put("devices", arr))
            }
        }

        receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        // Broadcasts without a device extra are ignored.
                        val device = bluetoothDeviceExtra(intent) ?: return
                        val name = try {
                            // The name in the broadcast comes first. device.name can throw
                            // SecurityException without the connect permission, and that counts as
                            // no name.
                            intent.getStringExtra(BluetoothDevice.EXTRA_NAME) ?: device.name
                        } catch (_: SecurityException) {
                            null
                        }
                        // Classic devices with no name are not listed.
                        if (!name.isNullOrBlank()) {
                            found[device.address] = JSObject()
                                .put("id", device.address)
                                .put("name", name)
                                .put("bonded", device.bondState == BluetoothDevice.BOND_BONDED)
                        }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_STARTED -> discoveryStarted = true
                    // When discovery ends on its own before the timeout, the scan resolves early.
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> if (discoveryStarted) finish()
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        // The receiver is exported so that the system's Bluetooth broadcasts are delivered to it.
        receiver?.let { ContextCompat.registerReceiver(context, it, filter, ContextCompat.RECEIVER_EXPORTED) }

        // cancelDiscovery stops any discovery already running before a new one is started. A
        // SecurityException counts as not started.
        val started = try {
            adapter.cancelDiscovery()
            adapter.startDiscovery()
        } catch (_: SecurityException) {
            false
        }
        // This failure path mirrors finish but rejects. Setting finished first makes any later
        // receiver callback or stopScan a no-op.
        if (!started) {
            finished.set(true)
            try {
                context.unregisterReceiver(receiver)
            } catch (_: IllegalArgumentException) {}
            scanning.set(false)
            call.reject("شروع جستجوی بلوتوث ممکن نشد. دوباره تلاش کنید.", "BT_SCAN_FAILED")
            return
        }
        // stopScan stays set after the scan ends; calling it again does nothing because finish is
        // guarded.
        stopScan = { finish() }
        // If discovery never reports finishing, the scan still ends after the clamped duration.
        mainHandler.postDelayed({ finish() }, scanDuration(call))
    }

    /** extra دستگاه از broadcast بلوتوث (API 33+ امضای جدید، زیر آن قدیمی). */
    private fun bluetoothDeviceExtra(intent: Intent): BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
    } else {
        @Suppress("DEPRECATION")
        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
    }

    // ─── جفت‌سازی (bonding) با چاپگر کلاسیک ────────────────────────────────────

    @PluginMethod
    fun pair(call: PluginCall) {
        // A missing id becomes an empty string, which fails the address check below.
        val address = call.getString("id") ?: ""
        // Pairing uses the same permission check as scanning.
        if (!hasScanPermission()) {
            call.reject("برای جفت‌کردن چاپگر، دسترسی بلوتوث لازم است.", "BT_NO_PERMISSION")
            return
        }
        val adapter = adapter()
        if (adapter == null || !adapter.isEnabled) {
            call.reject("بلوتوث خاموش است. آن را روشن کنید.", "BT_DISABLED")
            return
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address, so the address
        // is validated first.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            call.reject("آدرس چاپگر نامعتبر است.", "INVALID_DEVICE")
            return
        }
        val device = adapter.getRemoteDevice(address)
        // An existing bond resolves at once, and no receiver or timeout is set up.
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            call.resolve(JSObject().put("bonded", true))
            return
        }
        // The bonded broadcast, the failed broadcast, the start failure and the timeout all call
        // settle; only the first one takes effect.
        val done = AtomicBoolean(false)
        var receiver: BroadcastReceiver? = null
        // A null result resolves bonded true. A pair result is used as message and error code for
        // reject. The receiver is unregistered in both cases.
        val settle = { result: Pair<String, String>? ->
            if (done.compareAndSet(false, true)) {
                receiver?.let {
                    try {
                        context.unregisterReceiver(it)
                    } catch (_: IllegalArgumentException) {}
                }
                if (result == null) call.resolve(JSObject().put("bonded", true))
                else call.reject(result.first, result.second)
            }
        }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val dev = bluetoothDeviceExtra(intent) ?: return
                // Bond changes for other devices are ignored.
                if (dev.address != address) return
                val prev = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)
                val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
                // BOND_BONDING is an intermediate state and is ignored. A BOND_NONE that did not
                // come from BOND_BONDING does not settle the call either.
                when (state) {
                    BluetoothDevice.BOND_BONDED -> settle(null)
                    BluetoothDevice.BOND_NONE -> {
                        // BOND_BONDING → BOND_NONE = جفت‌سازی شکست خورده (PIN غلط/لغو).
                        if (prev == BluetoothDevice.BOND_BONDING) {
                            settle(
                                "جفت‌شدن با چاپگر انجام نشد. PIN را (معمولاً 0000 یا 1234) درست وارد کنید و دوباره تلاش کنید." to "BT_PAIR_FAILED",
                            )
                        }
                    }
                }
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        receiver?.let { ContextCompat.registerReceiver(context, it, filter, ContextCompat.RECEIVER_EXPORTED) }
        // Discovery is cancelled before bonding starts. A SecurityException counts as a failed
        // start.
        val started = try {
            adapter.cancelDiscovery()
            device.createBond()
        } catch (_: SecurityException) {
            false
        }
        // settle unregisters the receiver, so nothing else can settle the call afterwards. Because
        // of the return, no timeout is posted.
        if (!started) {
            settle("شروع جفت‌شدن با چاپگر ممکن نشد." to "BT_PAIR_FAILED")
            return
        }
        // اگر جفت‌سازی در مهلت تمام نشود، با خطای زمان پایان می‌یابد.
        mainHandler.postDelayed({ settle("زمان جفت‌شدن با چاپگر تمام شد. دوباره تلاش کنید." to "BT_PAIR_TIMEOUT") }, PAIR_TIMEOUT_MS)
    }

    // ─── کشف دستگاه‌های BLE ───────────────────────────────────────────────────

    @PluginMethod
    fun scanBle(call: PluginCall) {
        val adapter = scanPreconditions(call) ?: return
        // The LE scanner can be null even though the adapter is present and enabled.
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            // scanPreconditions has already set scanning, so this path has to clear it.
            scanning.set(false)
            call.reject("این دستگاه از BLE پشتیبانی نمی‌کند.", "BLE_UNSUPPORTED")
            return
        }
        val found = LinkedHashMap<String, JSObject>() // key = address (جلوگیری از دوبار)
        val finished = AtomicBoolean(false)
        // cb is declared before finish so that finish can stop this exact callback. It is assigned
        // just below.
        var cb: ScanCallback? = null

        // A non-null message rejects with BLE_SCAN_FAILED; null resolves with the devices found.
        val finish = { errorMessage: String? ->
            if (finished.compareAndSet(false, true)) {
                try {
                    scanner.stopScan(cb)
                } catch (_: Exception) {}
                scanning.set(false)
                if (errorMessage != null) {
                    call.reject(errorMessage, "BLE_SCAN_FAILED")
                } else {
                    // مرتب: RSSI قوی‌تر (نزدیک‌تر) جلوتر
                    val arr = JSArray()
                    // Entries are sorted by signal strength, with -127 as the fallback. For
                    // example, -50 comes before -80.
                    found.values.sortedByDescending { it.optInt("rssi", -127) }.forEach { arr.put(it) }
                    call.resolve(JSObject().put("devices", arr))
                }
            }
        }

        cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val scanRecord = result.scanRecord
                // The advertised name in the scan record comes first, then the device name. A
                // SecurityException counts as no name.
                var name = try {
                    scanRecord?.deviceName ?: result.device.name
                } catch (_: SecurityException) {
                    null
                }
                if (name.isNullOrBlank()) {
                    // دستگاه بی‌نام فقط وقتی نشان داده می‌شود که سرویس چاپگر تبلیغ کند.
                    val serviceUuids = scanRecord?.serviceUuids.orEmpty().map { it.uuid }
                    if (serviceUuids.any { it in PRINTER_SERVICE_UUIDS }) {
                        // For example, address AA:BB:CC:DD:EE:FF is shown with the suffix EE:FF.
                        name = "چاپگر BLE (" + result.device.address.takeLast(5) + ")"
                    } else {
                        return
                    }
                }
                // A later result for the same address replaces the entry and refreshes its RSSI.
                // The order is settled by the sort in finish.
                found[result.device.address] = JSObject()
                    .put("id", result.device.address)
                    .put("name", name)
                    .put("rssi", result.rssi)
            }
            // When the scan fails to start, the call rejects and scanning is cleared through
            // finish.
            override fun onScanFailed(errorCode: Int) {
                finish("شروع جستجوی BLE ممکن نشد (کد " + errorCode + ").")
            }
        }

        try {
            // بدون فیلتر سرویس؛ نتایج در onScanResult فیلتر می‌شوند.
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            // Passing null filters means every advertisement reaches onScanResult.
            scanner.startScan(null, settings, cb)
        } catch (_: Exception) {
            // No timeout or stopScan is set up, because finish has already rejected and cleared
            // scanning.
            finish("شروع جستجوی BLE ممکن نشد.")
            return
        }
        stopScan = { finish(null) }
        // The scan stops after the clamped duration unless onScanFailed or stopScan ended it
        // first.
        mainHandler.postDelayed({ finish(null) }, scanDuration(call))
    }

    // ─── لایهٔ انتقال BLE ─────────────────────────────────────────────────────

    private class LinkState {
        /**
         * Set on connect and cleared on disconnect. writeChunk retries only while this is true.
         */
        @Volatile var connected = false
        /**
         * Replaced before each descriptor write so onDescriptorWrite counts down the latch for
         * that write.
         */
        @Volatile var descriptorLatch: CountDownLatch? = null
        /**
         * Set from the discovery status; it is only read after servicesLatch opens.
         */
        @Volatile var servicesOk = false
        /**
         * A fresh latch is set before each attempt to write with a response. Disconnect also
         * counts it down.
         */
        @Volatile var writeLatch: CountDownLatch? = null
        /**
         * Changes only when an MTU change succeeds; otherwise it stays at the default.
         */
        @Volatile var mtu = DEFAULT_ATT_MTU
        /**
         * Result of the last write callback. A disconnect forces it to false, so a write waiting
         * for a response fails.
         */
        @Volatile var writeOk = true
        /**
         * Counted down on both connect and disconnect, so the waiter always wakes; connectBle then
         * checks connected.
         */
        val connectLatch = CountDownLatch(1)
        val servicesLatch = CountDownLatch(1)
        @Volatile var mtuLatch = CountDownLatch(1)
        // با نوتیفای آمادگی چاپگر CAT باز می‌شود.
        val readyLatch = CountDownLatch(1)
    }

    /**
     * mtu is copied from LinkState once discovery is done. cat selects the CAT conversion and the
     * ready wait in print.
     */
    private class BleLink(
        val gatt: BluetoothGatt,
        val characteristic: BluetoothGattCharacteristic,
        val mtu: Int,
        val state: LinkState,
        val cat: Boolean = false,
    )

    /**
     * The message and code are passed unchanged to call.reject by print and check.
     */
    private class PrintFailure(message: String, val code: String) : Exception(message)

    /**
     * True if the characteristic supports either write type.
     */
    private fun isWritable(c: BluetoothGattCharacteristic): Boolean =
        c.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0

    /** مشخصهٔ TX چاپگر CAT (0xAE01)؛ ترجیح با سرویس‌های CAT، وگرنه سرویسی که TX و RX را دارد. */
    private fun findCatTxCharacteristic(gatt: BluetoothGatt): BluetoothGattCharacteristic? {
        // A CAT service that has TX wins. Otherwise the first service that has both TX and RX is
        // used. A TX without write support gives null, which sends the link down the generic path.
        val cat = gatt.services.firstOrNull {
            it.uuid in CAT_SERVICE_UUIDS && it.getCharacteristic(CAT_TX_UUID) != null
        } ?: gatt.services.firstOrNull {
            it.getCharacteristic(CAT_TX_UUID) != null && it.getCharacteristic(CAT_RX_UUID) != null
        }
        return cat?.getCharacteristic(CAT_TX_UUID)?.takeIf { isWritable(it) }
    }

    /** فعال‌کردن نوتیفای مشخصهٔ RX چاپگر CAT؛ خطاها نادیده گرفته می‌شوند. */
    private fun enableCatNotifications(gatt: BluetoothGatt, state: LinkState) {
        try {
            // RX is looked up across all services, not only the one that holds TX.
            val rx = gatt.services.flatMap { it.characteristics }.firstOrNull { it.uuid == CAT_RX_UUID } ?: return
            // Returns early without writing the descriptor if local notification cannot be
            // enabled.
            if (!gatt.setCharacteristicNotification(rx, true)) return
            val cc = rx.getDescriptor(CCCD_UUID) ?: return
            // Indication is chosen only when RX has indicate and no notify; every other case
            // writes the notification value.
            cc.value = if (rx.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0 &&
                rx.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
            ) {
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            } else {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            }
            // The latch is set before the write so onDescriptorWrite can count it down.
            state.descriptorLatch = CountDownLatch(1)
            // The wait happens only if the write was queued. A timeout is not an error here.
            if (gatt.writeDescriptor(cc)) {
                state.descriptorLatch?.await(DESCRIPTOR_TIMEOUT_S, TimeUnit.SECONDS)
            }
        } catch (_: Exception) {}
    }

    private fun findWritableCharacteristic(gatt: BluetoothGatt): BluetoothGattCharacteristic? {
        // For example, with a preferred UUID present it wins; otherwise the first no-response
        // characteristic wins over any write-with-response one.
        val candidates = gatt.services
            .filter { it.uuid !in IGNORED_SERVICES }
            .flatMap { it.characteristics }
            .filter { isWritable(it) }
        // ترجیح با PREFERRED_WRITE_UUIDS؛ در غیر این صورت WRITE_NO_RESPONSE، بعد هر Write.
        return candidates.firstOrNull { it.uuid in PREFERRED_WRITE_UUIDS }
            ?: candidates.firstOrNull { it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0 }
            ?: candidates.firstOrNull()
    }

    /**
     * Disconnects, then closes. Both steps swallow exceptions so cleanup in finally blocks cannot
     * throw.
     */
    private fun closeGatt(gatt: BluetoothGatt) {
        try {
            gatt.disconnect()
        } catch (_: Exception) {}
        try {
            gatt.close()
        } catch (_: Exception) {}
    }

    /** اتصال BLE، درخواست MTU، کشف سرویس‌ها و انتخاب مشخصهٔ نوشتن. مسدودکننده است؛ روی executor اجرا می‌شود. */
    private fun connectBle(address: String): BleLink {
        // These checks throw PrintFailure, which print and check turn into a reject with the same
        // code.
        if (!hasConnectPermission()) throw PrintFailure("دسترسی بلوتوث داده نشده است.", "BT_NO_PERMISSION")
        val adapter = adapter() ?: throw PrintFailure("این دستگاه بلوتوث ندارد.", "BT_UNSUPPORTED")
        if (!adapter.isEnabled) throw PrintFailure("بلوتوث خاموش است. آن را روشن کنید.", "BT_DISABLED")
        if (!BluetoothAdapter.checkBluetoothAddress(address)) throw PrintFailure("آدرس چاپگر نامعتبر است.", "INVALID_DEVICE")

        // Each connection gets fresh latches, so no state from an earlier print or check carries
        // over.
        val state = LinkState()
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> state.connected = true
                    // A disconnect opens every latch, so the executor thread stops waiting before
                    // its timeout, and it marks a pending write as failed.
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        state.connected = false
                        state.connectLatch.countDown()
                        state.servicesLatch.countDown()
                        state.mtuLatch.countDown()
                        state.writeOk = false
                        state.writeLatch?.countDown()
                    }
                }
                if (state.connected) state.connectLatch.countDown()
            }
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                // A failed MTU change keeps the current MTU, but the waiter is still released.
                if (status == BluetoothGatt.GATT_SUCCESS) state.mtu = mtu
                state.mtuLatch.countDown()
            }
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                state.servicesOk = status == BluetoothGatt.GATT_SUCCESS
                state.servicesLatch.countDown()
            }
            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                state.writeOk = status == BluetoothGatt.GATT_SUCCESS
                state.writeLatch?.countDown()
            }
            override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                state.descriptorLatch?.countDown()
            }
            // The RX value is compared with the ready notification; every other value is ignored.
            override fun onCharacteristicChanged(gatt: BluetoothGatt, c: BluetoothGattCharacteristic) {
                // نوتیفای آمادگی چاپگر CAT
                c.value?.let { if (it.contentEquals(CatPrinterProtocol.READY_NOTIFICATION)) state.readyLatch.countDown() }
            }
        }
        val device = adapter.getRemoteDevice(address)
        // connectGatt is called with autoConnect false and the LE transport. A null gatt is
        // treated as a connect failure.
        val gatt = device.connectGatt(context, /* autoConnect = */ false, callback, BluetoothDevice.TRANSPORT_LE)
            ?: throw PrintFailure("اتصال به چاپگر BLE برقرار نشد.", "BLE_CONNECT_FAILED")
        try {
            // await also returns true after a disconnect, so connected decides whether the
            // connection succeeded.
            val connected = state.connectLatch.await(CONNECT_TIMEOUT_S, TimeUnit.SECONDS) && state.connected
            if (!connected) throw PrintFailure("اتصال به چاپگر BLE برقرار نشد. چاپگر را روشن و نزدیک نگه دارید و مطمئن شوید به دستگاه دیگری وصل نیست.", "BLE_CONNECT_FAILED")
            // If the MTU request is not accepted, the code skips the wait. If the wait runs out of
            // time, the code continues with the current MTU.
            if (gatt.requestMtu(REQUESTED_MTU)) state.mtuLatch.await(MTU_TIMEOUT_S, TimeUnit.SECONDS)
            Thread.sleep(SERVICES_SETTLE_MS)
            val servicesStarted = gatt.discoverServices()
            // Discovery fails if it cannot start, if it gets no callback within 10 s, or if it
            // reports a non-success status.
            if (!servicesStarted || !state.servicesLatch.await(SERVICES_TIMEOUT_S, TimeUnit.SECONDS) || !state.servicesOk) {
                throw PrintFailure("خواندن سرویس‌های چاپگر BLE ممکن نشد. دوباره تلاش کنید.", "BLE_NO_SERVICE")
            }
            // CAT detection comes first, so a device with both a CAT TX and other writable
            // characteristics is treated as CAT.
            val catChar = findCatTxCharacteristic(gatt)
            if (catChar != null) {
                // Notifications are best effort; the link is returned even if enabling them fails.
                enableCatNotifications(gatt, state)
            } else {
                val char = findWritableCharacteristic(gatt)
                    ?: throw PrintFailure("این دستگاه مشخصهٔ ارسال چاپ ندارد؛ احتمالاً چاپگر ESC/POS نیست.", "BLE_NO_WRITE_CHAR")
                return BleLink(gatt, char, state.mtu, state)
            }
            return BleLink(gatt, catChar, state.mtu, state, cat = true)
        } catch (e: Throwable) {
            closeGatt(gatt)
            throw e
        }
    }

    /** ارسال یک chunk: بدون پاسخ اگر مشخصه پشتیبانی کند، وگرنه با پاسخ؛ اگر صف پر باشد دوباره تلاش می‌شود. */
    private fun writeChunk(link: BleLink, bytes: ByteArray) {
        val c = link.characteristic
        val noResponse = c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
        // No-response is used whenever the characteristic supports it, even if it also supports
        // writes with a response.
        c.writeType = if (noResponse) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        // The value is set once and reused on every retry.
        c.value = bytes

        var attempt = 0
        var queued = false
        // The loop ends when the write is queued, when the retries are used up, or when the link
        // disconnects.
        while (attempt < WRITE_QUEUE_RETRIES && link.state.connected) {
            // A new latch is set before each attempt so the callback of the queued write counts
            // down the latch that is awaited below.
            if (!noResponse) link.state.writeLatch = CountDownLatch(1)
            if (link.gatt.writeCharacteristic(c)) {
                queued = true
                break
            }
            Thread.sleep(WRITE_QUEUE_RETRY_MS)
            attempt++
        }
        // A write that was never queued after about 1.2 s, or that was stopped by a disconnect,
        // fails the print.
        if (!queued) throw PrintFailure("ارسال به چاپگر BLE قطع شد.", "BLE_WRITE_FAILED")
        if (!noResponse) {
            // Only writes with a response wait for their callback; writes without a response are
            // paced only by chunkDelayMs in print.
            val ok = link.state.writeLatch?.await(WRITE_TIMEOUT_S, TimeUnit.SECONDS) == true && link.state.writeOk
            if (!ok) throw PrintFailure("ارسال به چاپگر BLE قطع شد.", "BLE_WRITE_FAILED")
        }
    }

    // ─── چاپ روی BLE ──────────────────────────────────────────────────────────

    @PluginMethod
    fun print(call: PluginCall) {
        val address = call.getString("id") ?: ""
        val dataBase64 = call.getString("dataBase64") ?: ""
        // chunkSize is clamped to 20..512, so 5 becomes 20 and 1000 becomes 512; the MTU can lower
        // it further in print.
        val chunkSize = (call.getInt("chunkSize") ?: DEFAULT_CHUNK).coerceIn(MIN_CHUNK, 512)
        // The delay is clamped to 0..200 ms. 0 turns off pacing for non-CAT links.
        var chunkDelayMs = (call.getInt("chunkDelayMs") ?: DEFAULT_DELAY_MS.toInt()).coerceIn(0, 200).toLong()

        if (address.isEmpty()) {
            call.reject("چاپگر انتخاب نشده است.", "INVALID_DEVICE")
            return
        }
        val data = try {
            // Base64.decode throws IllegalArgumentException on bad input.
            Base64.decode(dataBase64, Base64.DEFAULT)
        } catch (_: IllegalArgumentException) {
            // call.reject returns Unit, so the return value fits the lambda's type.
            return call.reject("قالب داده چاپ نامعتبر است.", "INVALID_BASE64")
        }
        if (data.isEmpty()) {
            return call.reject("داده چاپ خالی است.", "INVALID_DATA")
        }
        // The input size is checked here, before any connection is queued; the converted CAT
        // payload is not checked against this limit.
        if (data.size > MAX_PAYLOAD_BYTES) {
            return call.reject("حجم داده چاپ بیش از حد مجاز است.", "PAYLOAD_TOO_LARGE")
        }

        // Runs after any print or check already queued on the single thread.
        executor.execute {
            var link: BleLink? = null
            // Once the call has resolved, failures during the grace wait are not reported; the
            // finally block still closes the link.
            var responded = false
            try {
                val conn = connectBle(address)
                link = conn

                // For CAT links the payload is the converted job; otherwise the decoded bytes are
                // sent unchanged.
                val payload = if (conn.cat) {
                    // چاپگر CAT: تصویر از داده‌ی ESC/POS استخراج و به کار CAT تبدیل می‌شود.
                    val rows = CatPrinterProtocol.rowsFromEscPos(data)
                        ?: throw PrintFailure("تصویر فیش برای این چاپگر ساخته نشد.", "CAT_NO_RASTER")
                    CatPrinterProtocol.buildJob(rows)
                } else {
                    data
                }
                // For example, chunk 180 with MTU 247 gives min(180, 244) = 180. Chunk 512 with
                // MTU 247 gives 244. MTU 23 gives max(20, 20) = 20.
                val effChunk = minOf(chunkSize, (conn.mtu - ATT_OVERHEAD).coerceAtLeast(MIN_CHUNK))
                // CAT links get at least 20 ms between chunks, even when 0 was requested.
                if (conn.cat) chunkDelayMs = maxOf(chunkDelayMs, CAT_MIN_DELAY_MS)
                var offset = 0
                while (offset < payload.size) {
                    // The last piece may be shorter: a 450-byte payload in 180-byte chunks goes
                    // out as 180, 180 and 90.
                    val len = minOf(effChunk, payload.size - offset)
                    writeChunk(conn, payload.copyOfRange(offset, offset + len))
                    if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs)
                    offset += len
                }

                // Set before resolve so that no catch block calls reject after the resolve.
                responded = true
                call.resolve(JSObject().put("success", true).put("bytesWritten", payload.size))

                // پیش از قطع اتصال، به چاپگر فرصت تمام‌کردن چاپ داده می‌شود.
                if (conn.cat) {
                    // The await result is ignored. After 30 s without a ready notification, the
                    // link closes anyway.
                    link.state.readyLatch.await(CAT_READY_TIMEOUT_S, TimeUnit.SECONDS)
                    Thread.sleep(CLOSE_GRACE_MS)
                } else {
                    // The grace is computed from the decoded input size, not the payload size.
                    Thread.sleep((data.size / GRACE_BYTES_PER_MS + CLOSE_GRACE_MS).coerceAtMost(GRACE_MAX_MS))
                }
            } catch (e: PrintFailure) {
                // After a successful resolve, failures are dropped here.
                if (!responded) call.reject(e.message, e.code)
            } catch (_: SecurityException) {
                if (!responded) call.reject("دسترسی بلوتوث داده نشده است.", "BT_NO_PERMISSION")
            } catch (e: InterruptedException) {
                // The interrupt flag is restored after InterruptedException, for example when
                // shutdownNow interrupts a sleep or latch wait.
                Thread.currentThread().interrupt()
                if (!responded) call.reject("ارسال چاپ قطع شد.", "PRINT_CANCELLED")
            } catch (e: Exception) {
                if (!responded) call.reject(e.message ?: "خطای ناشناخته چاپ", "PRINT_ERROR")
            } finally {
                // The link is closed on every path. link is still null if connectBle failed, and
                // connectBle has already closed that gatt.
                link?.let { closeGatt(it.gatt) }
            }
        }
    }

    // ─── بررسی در دسترس بودن چاپگر BLE ────────────────────────────────────────

    @PluginMethod
    fun check(call: PluginCall) {
        val address = call.getString("id") ?: ""
        if (address.isEmpty()) {
            call.reject("چاپگر انتخاب نشده است.", "INVALID_DEVICE")
            return
        }
        executor.execute {
            // The latency covers connecting, the MTU exchange, the settle pause, discovery and CAT
            // notification setup.
            val started = System.currentTimeMillis()
            var link: BleLink? = null
            try {
                val conn = connectBle(address)
                link = conn
                val latency = System.currentTimeMillis() - started
                // protocol reports whether connectBle found a CAT TX characteristic.
                call.resolve(JSObject().put("reachable", true).put("latencyMs", latency).put("protocol", if (conn.cat) "cat" else "escpos"))
            } catch (e: PrintFailure) {
                call.reject(e.message, e.code)
            } catch (_: SecurityException) {
                call.reject("دسترسی بلوتوث داده نشده است.", "BT_NO_PERMISSION")
            } catch (e: Exception) {
                call.reject(e.message ?: "خطای ناشناخته اتصال", "PRINT_ERROR")
            } finally {
                // check only proves a connection can be made and a write channel exists; the link
                // is closed right away.
                link?.let { closeGatt(it.gatt) }
            }
        }
    }

    override fun handleOnDestroy() {
        // Interrupts any running print or check, ends a running scan and drops pending timeouts.
        executor.shutdownNow()
        // A running scan resolves with the devices collected so far before its timeout is removed
        // below.
        stopScan?.invoke()
        // Removes every pending scan and pair timeout posted on mainHandler.
        mainHandler.removeCallbacksAndMessages(null)
        super.handleOnDestroy()
    }
}
