/*
 * Drives the DevicePrinter and BlePrinter plugins through the page bridge against Robolectric's
 * USB, classic Bluetooth and GATT shadows, extended here to record what reaches the printer.
 * UsbPort and SppSocket attach a Drain to the connection's output when it is claimed or connected;
 * Gatt keeps every written characteristic value; the length of each USB or GATT write also goes
 * into the shared `sizes`. Both lists live in the companion, so they outlive each shadow instance
 * and are cleared before every test. A test first builds its devices, then either calls a method
 * and awaits its answer, or starts it, plays the system's part (broadcast, permission result,
 * clock advance) and only then reads the answer by callback id.
 */
package app.solrilin.ir

import android.Manifest.permission.*
import android.app.*
import android.bluetooth.*
import android.bluetooth.BluetoothDevice.*
import android.bluetooth.BluetoothGattCharacteristic.*
import android.bluetooth.le.*
import android.content.Intent
import android.content.pm.PackageManager.*
import android.hardware.usb.*
import android.os.*
import android.util.Base64
import org.json.*
import org.junit.Assert.*
import org.junit.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import java.io.*
import java.time.Duration
import java.util.UUID
import java.util.concurrent.*
import kotlin.concurrent.thread
import kotlin.random.Random

/** DevicePrinter and BlePrinter called from the page; the printers are Robolectric's USB and Bluetooth shadows. */
@Config(shadows = [DevicePrintingTest.UsbPort::class, DevicePrintingTest.SppSocket::class, DevicePrintingTest.Gatt::class])
class DevicePrintingTest : AppTest() {
    @Implements(UsbDeviceConnection::class)
    class UsbPort : ShadowUsbDeviceConnection() {
        /**
         * Each claim starts its own Drain, so a print that claims once leaves exactly one entry in
         * `drains`.
         */
        @Implementation override fun claimInterface(intf: UsbInterface, force: Boolean) =
            super.claimInterface(intf, force).also { drains.add(Drain(outgoingDataStream)) }
        @Implementation override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int) =
            super.bulkTransfer(endpoint, buffer, offset, length, timeout).also { sizes.add(length) }
        /** A pipe's reader wakes once a second for a part-filled buffer: close only once it is read. */
        @Implementation override fun releaseInterface(intf: UsbInterface): Boolean {
            // At most 300 waits of 5 ms, so releasing is held back by no more than 1.5 s while
            // unread bytes remain.
            repeat(300) { if (outgoingDataStream.available() > 0) Thread.sleep(5) }
            return super.releaseInterface(intf)
        }
    }

    @Implements(BluetoothSocket::class)
    class SppSocket : ShadowBluetoothSocket() {
        @Implementation override fun connect() { super.connect(); drains.add(Drain(outputStreamSink)) }
        /**
         * Closing the output first lets the Drain's copy on the sink reach end of stream, so
         * `bytes()` need not wait out its 5 s join.
         */
        @Implementation override fun close() { outputStream.close(); super.close() }
    }

    @Implements(BluetoothGatt::class)
    class Gatt : ShadowBluetoothGatt() {
        val received = ByteArrayOutputStream()
        /**
         * Only writes the base shadow accepts are recorded, and `c.value` is the chunk the app set
         * just before writing.
         */
        @Implementation override fun writeCharacteristic(c: BluetoothGattCharacteristic) =
            super.writeCharacteristic(c).also { if (it) { received.write(c.value); sizes.add(c.value.size) } }
    }

    /**
     * Copies its stream on a daemon thread until end of stream, ignoring read errors; `bytes()`
     * waits at most 5 s, then returns whatever has arrived.
     */
    class Drain(input: InputStream) {
        private val out = ByteArrayOutputStream()
        private val reader = thread(isDaemon = true) { runCatching { input.copyTo(out) } }
        fun bytes(): ByteArray { reader.join(5_000); return out.toByteArray() }
    }

    companion object {
        /**
         * Static because Robolectric creates the shadow instances itself, so the test cannot hand
         * them its own lists.
         */
        val drains = CopyOnWriteArrayList<Drain>()
        val sizes = CopyOnWriteArrayList<Int>()
    }

    @Before
    fun clearPorts() { drains.clear(); sizes.clear() }

    private val activity by lazy { launch().get() }
    private val usb get() = app.getSystemService(UsbManager::class.java)
    private val bt: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * The last octet is two hex digits, e.g. addr(12) is "00:11:22:33:44:0C".
     */
    private fun addr(n: Int) = "00:11:22:33:44:%02X".format(n)
    private fun opts(vararg kv: Pair<String, Any>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }
    private fun data(answer: JSONObject) = answer.getJSONObject("data")
    private fun code(answer: JSONObject) = answer.optJSONObject("error")?.optString("code")
    private fun JSONArray.map(f: (JSONObject) -> String) = (0 until length()).map { f(getJSONObject(it)) }
    private fun idleFor(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)
    private fun broadcast(intent: Intent) { app.sendBroadcast(intent); idleMain() }

    /**
     * Sends without awaiting, for methods that only answer after a system event the test then
     * plays; `dev` awaits the answer instead.
     */
    private fun start(plugin: String, method: String, vararg kv: Pair<String, Any>) = send(activity, plugin, method, opts(*kv))

    private fun dev(method: String, vararg kv: Pair<String, Any>) = call(activity, "DevicePrinter", method, opts(*kv))
    private fun answer(id: String) = awaitMessage { it.optString("callbackId") == id } ?: throw AssertionError("no answer")

    /** The user allows what the system's permission dialog asks. */
    private fun allowRequested() {
        // Takes the permission request the plugin started and grants every name it asked for.
        // `IntArray(names.size)` is all zeros, which is PERMISSION_GRANTED for each name.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        shadowOf(app).grantPermissions(*names)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
            Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size)))
    }

    /**
     * The id the plugin reports is "vendor:product", here "$vendor:2", since the product id is
     * fixed at 2. `granted` decides whether the app already holds permission for the device.
     */
    private fun usbPrinter(vendor: Int, granted: Boolean, cls: Int = 7, vararg endpoints: UsbEndpoint = arrayOf(bulkIn, bulkOut)): UsbDevice {
        val intf = UsbInterface(0, 0, "if", cls, 1, 2).apply { setEndpoints(arrayOf<Parcelable>(*endpoints)) }
        val config = UsbConfiguration(1, "c", 0x80, 50).apply { setInterfaces(arrayOf<Parcelable>(intf)) }
        return UsbDevice.Builder("/dev/bus/usb/001/$vendor", vendor, 2, 0, 0, 0, "Maker", "Printer $vendor", "1.0", arrayOf(config), "s",
            false, false, false, false, false).build(IUsbSerialReader.Default()).also { shadowOf(usb).addOrUpdateUsbDevice(it, granted) }
    }

    /**
     * Bit 0x80 of the endpoint address marks IN; attribute 2 is bulk, with a 512-byte max packet.
     */
    private val bulkOut = UsbEndpoint(0x01, 2, 512, 0)
    private val bulkIn = UsbEndpoint(0x81, 2, 512, 0)

    private fun bluetoothOn(vararg permissions: String) { shadowOf(app).grantPermissions(*permissions); shadowOf(bt).setEnabled(true) }

    /**
     * Each pair is (address number, Bluetooth class); the device is named "BT n" and given the
     * requested type.
     */
    private fun bonded(vararg devices: Pair<Int, Int>, type: Int = DEVICE_TYPE_CLASSIC) = shadowOf(bt).setBondedDevices(devices.map { (n, cls) ->
        bt.getRemoteDevice(addr(n)).also { shadowOf(it).setBluetoothClass(BluetoothClass(cls)); shadowOf(it).setName("BT $n"); shadowOf(it).setType(type) }
    }.toSet())

    @Test
    fun listDevicesGivesUsbPrintersAndPairedPrintersFirst() {
        // Device 12 has only a bulk IN endpoint and must be missing from the list. Device 11 lacks
        // permission and has class 0xFF, so it is listed with isPrinter false.
        usbPrinter(10, true); usbPrinter(11, false, 0xFF, bulkOut); usbPrinter(12, true, 7, bulkIn)
        bluetoothOn(); bonded(1 to 0x020C, 2 to 0x0680)
        var list = data(dev("listDevices"))
        // Until BLUETOOTH_CONNECT is granted, the result is "prompt" with an empty bluetooth list,
        // even though two devices are bonded.
        assertEquals("prompt []", "${list["bluetoothPermission"]} ${list["bluetooth"]}")
        assertEquals(listOf("10:2 Printer 10 true true", "11:2 Printer 11 false false"),
            list.getJSONArray("usb").map { "${it["id"]} ${it["name"]} ${it["isPrinter"]} ${it["hasPermission"]}" }.sorted())
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        list = data(dev("listDevices"))
        // The class 0x0680 device is reported as a printer and comes before the 0x020C one,
        // although it was bonded second.
        assertEquals(listOf("${addr(2)} BT 2 true", "${addr(1)} BT 1 false"), list.getJSONArray("bluetooth").map { "${it["id"]} ${it["name"]} ${it["isPrinter"]}" })
        assertEquals(true, list.getBoolean("bluetoothEnabled"))
    }

    @Test
    fun usbPermissionIsAnsweredByItsBroadcast() {
        val device = usbPrinter(10, false)
        val id = start("DevicePrinter", "requestUsbPermission", "id" to "10:2")
        // Android grants the device the user allowed and fires the app's PendingIntent.
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        // FLAG_NO_CREATE only finds the PendingIntent the plugin itself created. If the plugin had
        // not created it, getBroadcast returns null and `send` fails.
        PendingIntent.getBroadcast(app, 0, Intent("app.solrilin.ir.USB_PRINTER_PERMISSION").setPackage(app.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        assertEquals(true, data(answer(id)).getBoolean("granted"))
    }

    @Test
    fun bluetoothAndScanPermissionsAskTheUser() {
        var id = start("DevicePrinter", "requestBluetoothPermission")
        allowRequested()
        assertEquals("granted", data(answer(id)).getString("permission"))
        id = start("BlePrinter", "requestScanPermission")
        allowRequested()
        assertEquals(true, data(answer(id)).getBoolean("granted"))
    }

    private fun printed(plugin: String, payload: ByteArray, vararg kv: Pair<String, Any>) =
        data(call(activity, plugin, "print", opts("dataBase64" to Base64.encodeToString(payload, 0), *kv))).getInt("bytesWritten")

    private fun reachable(type: String, id: String) = data(dev("check", "type" to type, "id" to id)).getBoolean("reachable")

    @Test
    fun usbPrintSendsWholePacketsAndCheckClaims() {
        usbPrinter(10, true)
        // 40_000 bytes leave in 16_384-byte bulk transfers: 16_384 + 16_384 + 7_232.
        val payload = Random(7).nextBytes(40_000)
        assertEquals(40_000, printed("DevicePrinter", payload, "type" to "usb", "id" to "10:2"))
        assertArrayEquals(payload, drains.single().bytes())
        assertEquals(listOf(16_384, 16_384, 7_232), sizes)
        // The check runs after the drain was asserted, so its own claim does not affect that
        // count.
        assertTrue(reachable("usb", "10:2"))
    }

    @Test
    fun bluetoothPrintArrivesWholeAndCheckConnects() {
        bluetoothOn(BLUETOOTH_CONNECT); bonded(2 to 0x0680)
        val payload = Random(3).nextBytes(3_000)
        assertEquals(3_000, printed("DevicePrinter", payload, "type" to "bluetooth", "id" to addr(2)))
        assertArrayEquals(payload, drains.single().bytes())
        assertTrue(reachable("bluetooth", addr(2)))
    }

    @Test
    fun printAndCheckErrorCodes() {
        // Device 11 exists without permission; device 3 is bonded as LE-only with class 0.
        usbPrinter(11, false); bluetoothOn(BLUETOOTH_CONNECT); bonded(3 to 0, type = DEVICE_TYPE_LE)
        fun run(method: String, type: String, id: String) =
            code(dev(method, "type" to type, "id" to id, "dataBase64" to "G0A="))
        // Each failure comes from a different branch: unknown type, unknown USB id, missing USB
        // permission, unbonded address, and a bonded device with no classic transport.
        assertEquals(listOf("INVALID_TYPE", "USB_NOT_FOUND", "USB_NO_PERMISSION", "BT_NOT_PAIRED", "BT_BLE_ONLY"),
            listOf(run("check", "wifi", "x"), run("print", "usb", "99:2"), run("print", "usb", "11:2"),
                run("print", "bluetooth", addr(9)), run("check", "bluetooth", addr(3))))
        // With the adapter off, even a bonded address fails with BT_DISABLED. Since no socket was
        // ever connected, no drain exists.
        shadowOf(bt).setEnabled(false)
        assertEquals("BT_DISABLED", run("print", "bluetooth", addr(3)))
        assertEquals(0, drains.size)
    }

    private fun devices(answer: JSONObject) = data(answer).getJSONArray("devices").map { "${it["id"]} ${it["name"]}" }

    @Test
    fun scanClassicListsNamedDevicesUntilDiscoveryEndsOrTimesOut() {
        bluetoothOn(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        fun found(n: Int, name: String?) =
            broadcast(Intent(ACTION_FOUND).putExtra(EXTRA_DEVICE, bt.getRemoteDevice(addr(n))).putExtra(EXTRA_NAME, name))
        var id = start("BlePrinter", "scanClassic")
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        // The unnamed device 2 is dropped. Device 1 is seen twice, and its later name replaces the
        // first while it keeps its first-seen place.
        found(1, "PT-210"); found(2, null); found(3, "MTP-II"); found(1, "PT-210 B")
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        assertEquals(listOf("${addr(1)} PT-210 B", "${addr(3)} MTP-II"), devices(answer(id)))
        // No DISCOVERY_FINISHED is sent this time, so the answer can only come from the 1000 ms
        // limit once the clock is advanced 3000 ms. Discovery must also have been cancelled by
        // then.
        id = start("BlePrinter", "scanClassic", "durationMs" to 1000)
        found(4, "RPP02")
        idleFor(Duration.ofMillis(3000))
        assertEquals(listOf("${addr(4)} RPP02"), devices(answer(id)))
        assertFalse(bt.isDiscovering)
    }

    @Test
    fun pairFollowsBondBroadcastsFailureAndTimeout() {
        bluetoothOn(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        fun bond(n: Int, previous: Int, state: Int) = broadcast(Intent(ACTION_BOND_STATE_CHANGED).putExtra(EXTRA_DEVICE, bt.getRemoteDevice(addr(n)))
            .putExtra(EXTRA_PREVIOUS_BOND_STATE, previous).putExtra(EXTRA_BOND_STATE, state))
        fun pair(n: Int): String {
            shadowOf(bt.getRemoteDevice(addr(n))).setCreatedBond(true)
            return start("BlePrinter", "pair", "id" to addr(n))
        }
        var id = pair(5)
        // The bond broadcast for device 6 is ignored while device 5 is pairing; only device 5
        // reaching BOND_BONDED answers.
        bond(5, BOND_NONE, BOND_BONDING); bond(6, BOND_BONDING, BOND_BONDED); bond(5, BOND_BONDING, BOND_BONDED)
        assertEquals(true, data(answer(id)).getBoolean("bonded"))
        id = pair(6)
        // Falling from BOND_BONDING back to BOND_NONE is a failure, not a timeout.
        bond(6, BOND_BONDING, BOND_NONE)
        assertEquals("BT_PAIR_FAILED", code(answer(id)))
        id = pair(7)
        // No bond broadcast arrives at all, so advancing the clock 60 s must end the call with a
        // timeout.
        idleFor(Duration.ofSeconds(60))
        assertEquals("BT_PAIR_TIMEOUT", code(answer(id)))
    }

    @Test
    fun scanBleListsNamedAndPrinterServiceDevicesStrongestFirst() {
        bluetoothOn(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        // The bytes are raw advertising structures of length, type and data. Type 0x09 carries a
        // local name ("P58"); type 0x03 lists a 16-bit service UUID, low byte first.
        fun seen(n: Int, rssi: Int, vararg ad: Int) = shadowOf(bt.bluetoothLeScanner).addScanResult(
            ScanResult(bt.getRemoteDevice(addr(n)), ScanRecord.parseFromBytes(ByteArray(ad.size) { ad[it].toByte() }), rssi, 0))
        seen(8, -80, 4, 0x09, 'P'.code, '5'.code, '8'.code); seen(9, -50, 3, 0x03, 0x30, 0xAE); seen(10, -40, 3, 0x03, 0x0F, 0x18)
        val id = start("BlePrinter", "scanBle", "durationMs" to 3000)
        idleFor(Duration.ofSeconds(3))
        // Device 9 has no name but advertises 0xAE30, the service the cat-printer test offers, so
        // it is listed under a generated label ending in its last two address octets. Device 10
        // has neither a name nor a matching service and is dropped. Order is by RSSI, -50 before
        // -80.
        assertEquals(listOf("${addr(9)} چاپگر BLE (44:09)", "${addr(8)} P58"), devices(answer(id)))
    }

    /**
     * Places a 16-bit id in the Bluetooth base UUID, e.g. 0xFFE9 gives
     * 0000ffe9-0000-1000-8000-00805f9b34fb.
     */
    private fun uuid(id: Int) = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(id))
    private fun char(id: Int, properties: Int) = BluetoothGattCharacteristic(uuid(id), properties, 0)

    /** A BLE printer taking the app's connection and offering [services]. */
    private fun blePrinter(n: Int, vararg services: Pair<Int, List<BluetoothGattCharacteristic>>): String {
        bluetoothOn(BLUETOOTH_CONNECT)
        // When the app connects, the interceptor adds the services with every characteristic
        // allowed to notify, then reports the connection.
        shadowOf(bt.getRemoteDevice(addr(n))).setGattConnectionInterceptor { gatt ->
            for ((id, chars) in services) shadowOf(gatt).addDiscoverableService(BluetoothGattService(uuid(id), 0)
                .apply { chars.forEach { addCharacteristic(it); shadowOf(gatt).allowCharacteristicNotification(it) } })
            shadowOf(gatt).notifyConnection(addr(n))
        }
        return addr(n)
    }

    /**
     * Assumes the app opened exactly one GATT client to the device.
     */
    private fun gatt(address: String) = shadowOf(bt.getRemoteDevice(address)).bluetoothGatts.single()
    private fun protocol(id: String) = data(answer(start("BlePrinter", "check", "id" to id))).getString("protocol")

    @Test
    fun blePrintWritesThePreferredCharacteristicInMtuChunks() {
        val id = blePrinter(11, 0x1800 to listOf(char(0x2A00, PROPERTY_WRITE_NO_RESPONSE)),
            0xFFE5 to listOf(char(0xFFE9, PROPERTY_WRITE_NO_RESPONSE)), 0xFF00 to listOf(char(0xFF02, PROPERTY_WRITE)))
        val payload = Random(5).nextBytes(1_000)
        assertEquals(1_000, printed("BlePrinter", payload, "id" to id, "chunkSize" to 512))
        assertArrayEquals(payload, Shadow.extract<Gatt>(gatt(id)).received.toByteArray())
        // Although 512 was asked as chunk size, writes are capped at 244 bytes: 4 × 244 + 24 =
        // 1000.
        assertEquals(listOf(244, 244, 244, 244, 24), sizes)
        assertEquals("escpos", protocol(id))
    }

    @Test
    fun blePrintToCatPrinterWritesTheRastersJobUntilReady() {
        val rx = char(0xAE02, PROPERTY_NOTIFY).apply { addDescriptor(BluetoothGattDescriptor(uuid(0x2902), 0)) }
        val id = blePrinter(12, 0xAE30 to listOf(char(0xAE01, PROPERTY_WRITE_NO_RESPONSE), rx))
        // One raster block, 32 bytes wide and 3 rows high, so 96 data bytes, followed by a cut
        // command.
        val escPos = byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 32, 0, 3, 0) + Random(9).nextBytes(96) + byteArrayOf(0x1D, 0x56, 0)
        val job = CatPrinterProtocol.buildJob(CatPrinterProtocol.rowsFromEscPos(escPos)!!)
        // bytesWritten counts the converted job, not the ESC/POS input.
        assertEquals(job.size, printed("BlePrinter", escPos, "id" to id))
        assertArrayEquals(job, Shadow.extract<Gatt>(gatt(id)).received.toByteArray())
        // Shows the app wrote the enable value to the 0x2902 descriptor before printing.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, rx.getDescriptor(uuid(0x2902)).value)
        // The printer notifies it is ready, as Android delivers it: the app lets go and takes the next call.
        rx.value = CatPrinterProtocol.READY_NOTIFICATION
        shadowOf(gatt(id)).gattCallback.onCharacteristicChanged(gatt(id), rx, CatPrinterProtocol.READY_NOTIFICATION)
        assertEquals("cat", protocol(id))
    }

    @Test
    fun catJobFramesCrcRowsAndFitting() {
        // Bitwise CRC-8 over the payload: polynomial 0x07, initial value 0, high bit first.
        fun crc(p: List<Int>) = p.fold(0) { c, b -> (0 until 8).fold(c xor b) { x, _ -> (if (x and 0x80 != 0) x shl 1 xor 7 else x shl 1) and 0xFF } }
        // Splits a job into frames of 0x51 0x78, command, 0, a little-endian payload length, the
        // payload, its CRC and 0xFF. A frame is 8 + n bytes, e.g. 56 for a 48-byte row.
        fun frames(job: ByteArray): List<Pair<Int, List<Int>>> {
            val u = job.map { it.toInt() and 0xFF }
            var i = 0
            return generateSequence { if (i >= u.size) null else {
                val n = u[i + 4] or (u[i + 5] shl 8); val p = u.subList(i + 6, i + 6 + n)
                assertEquals(listOf(0x51, 0x78, 0, crc(p), 0xFF), listOf(u[i], u[i + 1], u[i + 3], u[i + 6 + n], u[i + 7 + n]))
                (u[i + 2] to p).also { i += 8 + n }
            } }.toList()
        }
        // Builds a raster block `width` bytes wide, with one row per fill value, each row filled
        // with that byte.
        fun raster(width: Int, vararg fills: Int) = byteArrayOf(0x1D, 0x76, 0x30, 0, width.toByte(), 0, fills.size.toByte(), 0) +
            ByteArray(width * fills.size) { fills[it / width].toByte() }
        fun job(vararg escPos: ByteArray) = frames(CatPrinterProtocol.buildJob(CatPrinterProtocol.rowsFromEscPos(escPos.reduce(ByteArray::plus))!!))
        // 256 px centred on the 384 px head; a row whose run-length form passes 48 bytes goes raw, pixel 0 in bit 0.
        val narrow = job(raster(32, 0x80, 0x00, 0xFF))
        assertEquals(listOf(0xA3, 0xA4, 0xAF, 0xBE, 0xA6, 0xA2, 0xBF, 0xBF, 0xBD, 0xA1, 0xA1, 0xA1, 0xA6, 0xA3), narrow.map { it.first })
        // Frames 5–7 are the three rows; raw rows use command 0xA2 and run-length rows 0xBF. Row
        // 0x80 becomes 8 margin bytes, then 32 bytes of 0x01, then 8 margin bytes, 48 in all. Row
        // 0x00 is 384 white pixels: 127+127+127+3. Row 0xFF is 64 white, 256 black (flag 128 plus
        // 127, 127, 2), then 64 white.
        assertEquals(listOf(List(8) { 0 } + List(32) { 1 } + List(8) { 0 }, listOf(127, 127, 127, 3), listOf(64, 255, 255, 130, 64)),
            narrow.subList(5, 8).map { it.second })
        // 768 px halved both ways, half-black cells print black; a later block of another width is left out.
        val wide = job(raster(96, 0xF0, 0xF0, 0xAA, 0xAA), raster(16, 0xFF))
        // Two 0xF0 rows halve to pixels 1100 per byte, and two such bytes pack into 0x33 across
        // all 48 bytes. Each 0xAA cell is half black, so the row is 384 black pixels: 255, 255,
        // 255 and 131.
        assertEquals(listOf(0xA2 to List(48) { 0x33 }, 0xBF to listOf(255, 255, 255, 131), 0xBD to listOf(0x19)), wide.subList(5, 8))
        // Input with no raster block gives no rows.
        assertNull(CatPrinterProtocol.rowsFromEscPos(byteArrayOf(0x1B, 0x40)))
    }
}
