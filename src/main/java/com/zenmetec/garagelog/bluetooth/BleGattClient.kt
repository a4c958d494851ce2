/*
 * Finds, connects to and talks with a BLE serial adapter, turning blocking calls into JSON results
 * that always carry "ok" and, on failure, an "error" message. scan and connect block the caller on
 * a CountDownLatch that the Bluetooth callbacks release or that times out. connect discovers
 * services, takes the first KNOWN entry whose service, write and notify characteristics all exist,
 * and turns on notifications, which then reach onData as UTF-8 text. The chosen gatt handle and
 * write characteristic live in fields that write reads, so connect must succeed before write;
 * disconnect and close clear them.
 */
package com.zenmetec.garagelog.bluetooth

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
import android.content.Context
import android.os.Build

import java.util.Collections
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONArray
import org.json.JSONObject

import unnamed.DataListener
import unnamed.DisconnectListener
import unnamed.MacAddressPattern

/**
 * A client for a BLE-to-serial adapter speaking one of several serial-emulating
 * services (see KNOWN). Outgoing commands are sent as UTF-8 bytes, incoming
 * notifications are passed on as text.
 */
class BleGattClient(
    context: Context,
    private val onData: DataListener,
    private val onError: DataListener,
    private val onDisconnected: DisconnectListener
) {
    /**
     * Used for the system service lookup and for connectGatt.
     */
    private val appContext = context.applicationContext

    /**
     * Result of pickUart; writeWithoutResponse decides the write type used for every later chunk.
     */
    data class UartChoice(
        val write: BluetoothGattCharacteristic,
        val notify: BluetoothGattCharacteristic,
        val writeWithoutResponse: Boolean
    )

    /**
     * gatt and writeChar are set by connect and its callback and cleared by closeQuietly;
     * writeChar being non-null is what marks a finished setup.
     */
    private var gatt: BluetoothGatt? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    private var writeWithoutResponse = false

    private fun adapter(): BluetoothAdapter? {
        val manager = appContext.getSystemService(BluetoothManager::class.java) ?: return null
        val a = manager.adapter ?: return null
        return if (a.isEnabled) a else null            // null when Bluetooth is off
    }

    private fun failure(message: String): JSONObject =
        JSONObject().put("ok", false).put("error", message)

    /**
     * Compares a UUID against a KNOWN entry by reducing both to a common form: a 128-bit value
     * built on the Bluetooth Base UUID shrinks to its four 16-bit hex digits, so
     * "0000fff0-0000-1000-8000-00805f9b34fb" becomes "fff0" and matches "fff0"; any other string
     * is compared as lowercase hex without dashes.
     */
    private fun sameUuid(uuid: UUID, wanted: String): Boolean {
        fun short(s: String): String {
            val hex = s.lowercase().replace("-", "")
            return if (hex.length == 32 && hex.startsWith("0000") &&
                hex.endsWith("00001000800000805f9b34fb")
            ) hex.substring(4, 8) else hex
        }
        return short(uuid.toString()) == short(wanted)
    }

    /**
     * KNOWN is tried in order and the first service having both its write and notify
     * characteristic wins, so list order sets priority when a device offers several.
     */
    private fun pickUart(g: BluetoothGatt): UartChoice? {
        for (spec in KNOWN) {
            val svc = g.services.firstOrNull { sameUuid(it.uuid, spec.service) } ?: continue
            val write = svc.characteristics.firstOrNull { sameUuid(it.uuid, spec.write) } ?: continue
            val notify = svc.characteristics.firstOrNull { sameUuid(it.uuid, spec.notify) } ?: continue
            // True when the write characteristic advertises PROPERTY_WRITE_NO_RESPONSE.
            val withoutResponse = write.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
            return UartChoice(write, notify, withoutResponse)
        }
        return null
    }

    /**
     * Blocks for the clamped scan time and returns every device seen, as {ok, devices:[{id,
     * name}]}, or a failure when the scanner reports one.
     */
    fun scan(seconds: Int): JSONObject {
        val a = adapter() ?: return failure("Bluetooth is turned off.")
        val scanner = a.bluetoothLeScanner ?: return failure("Bluetooth scanning is not available.")
        // Keyed by address in first-seen order; repeat results for a device only replace its name.
        val found = Collections.synchronizedMap(LinkedHashMap<String, String>())
        val failed = AtomicReference<Int?>(null)
        val done = CountDownLatch(1)
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device ?: return
                val address = device.address ?: return
                val name = device.name?.takeIf { it.isNotBlank() }
                    ?: result.scanRecord?.deviceName ?: "BLE adapter"
                found[address] = name
            }
            // Only a scan failure releases the latch early; otherwise the wait runs its full time.
            override fun onScanFailed(errorCode: Int) { failed.set(errorCode); done.countDown() }
        }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try {
            scanner.startScan(null, settings, callback)
        } catch (e: SecurityException) {
            return failure("Bluetooth permission was not granted.")
        }
        // The wait is clamped to 2..12 seconds, so 30 waits 12 and 0 waits 2.
        done.await(seconds.coerceIn(2, 12).toLong(), TimeUnit.SECONDS)
        try { scanner.stopScan(callback) } catch (e: SecurityException) { }
        failed.get()?.let { return failure("Bluetooth scanning failed (code $it).") }
        val devices = JSONArray()
        synchronized(found) {
            for ((id, name) in found) {
                devices.put(JSONObject().put("id", id).put("name", name))
            }
        }
        return JSONObject().put("ok", true).put("devices", devices)
    }

    /**
     * Blocks up to 12 seconds until the callback reports success or failure, returning {ok:true}
     * only once a write characteristic has been chosen.
     */
    fun connect(address: String): JSONObject {
        val a = adapter() ?: return failure("Bluetooth is turned off.")
        if (!MAC.pattern.matcher(address).matches()) {
            return failure("That Bluetooth address is not valid.")
        }
        // Drops any earlier link so only one gatt handle is held.
        closeQuietly()
        val device = try {
            a.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            return failure("That Bluetooth address is not valid.")
        }
        val completed = CountDownLatch(1)
        val connectError = AtomicReference<String?>(null)
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                    // Before setup finishes a drop becomes the connect error; after it, the drop
                    // is reported to onDisconnected.
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        if (writeChar == null) {
                            connectError.compareAndSet(null, "The BLE adapter disconnected.")
                        }
                        completed.countDown()
                        if (writeChar != null) onDisconnected.notifyDisconnected()
                    }
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    connectError.set("The BLE adapter did not list its services.")
                    completed.countDown()
                    return
                }
                val uart = pickUart(g)
                if (uart == null) {
                    connectError.set("That Bluetooth device has no serial-style OBD service.")
                    completed.countDown()
                    return
                }
                // writeChar is set before the latch is released, so the check after await sees it.
                writeChar = uart.write
                writeWithoutResponse = uart.writeWithoutResponse
                g.setCharacteristicNotification(uart.notify, true)
                // When the notify characteristic has no CCCD, only the local notification flag is
                // set and the latch is released at once; otherwise onDescriptorWrite releases it.
                val cccd = uart.notify.getDescriptor(CCCD)
                if (cccd != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    } else {
                        @Suppress("DEPRECATION")
                        g.writeDescriptor(cccd.apply { value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE })
                    }
                } else {
                    completed.countDown()
                }
            }

            // The stack rejects a write while the descriptor write is pending, so connect returns
            // only once it completes.
            override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                completed.countDown()
            }

            override fun onCharacteristicChanged(
                g: BluetoothGatt, characteristic: BluetoothGattCharacteristic,
                value: ByteArray
            ) {
                if (value.isEmpty()) return
                onData.accept(String(value, Charsets.UTF_8))
            }

            // Older callback form; it forwards the characteristic's current value to the form
            // above and ignores a null value.
            @Suppress("DEPRECATION")
            override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                onCharacteristicChanged(g, characteristic, characteristic.value ?: return)
            }
        }
        gatt = device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE)
        // A timeout or any failure path leaves writeChar null, so both count as a failed connect.
        val ok = completed.await(12, TimeUnit.SECONDS) && writeChar != null
        if (!ok) {
            val message = connectError.get() ?: "The BLE adapter did not connect."
            closeQuietly()
            return failure(message)
        }
        return JSONObject().put("ok", true)
    }

    /**
     * Sends the command as UTF-8 in 20-byte chunks; a 45-byte command goes as 20, 20 and 5 bytes
     * with two 40 ms pauses, and stops at the first chunk that is not accepted.
     */
    fun write(command: String): JSONObject {
        val g = gatt ?: return failure("The BLE adapter is disconnected.")
        val characteristic = writeChar ?: return failure("The BLE adapter is disconnected.")
        if (command.isEmpty()) return failure("There was no command to send.")
        val bytes = command.toByteArray(Charsets.UTF_8)
        try {
            var offset = 0
            while (offset < bytes.size) {          // BLE packets are small — chunk at 20
                val end = minOf(offset + 20, bytes.size)
                val chunk = bytes.copyOfRange(offset, end)
                // From API 33 the write call returns a status code; earlier versions use the
                // characteristic's writeType and value and a boolean result.
                val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val type = if (writeWithoutResponse) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    g.writeCharacteristic(characteristic, chunk, type) == BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        characteristic.writeType = if (writeWithoutResponse) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        characteristic.value = chunk
                        g.writeCharacteristic(characteristic)
                    }
                }
                if (!ok) return failure("The command could not be sent.")
                // The pause comes only between chunks, never after the last one.
                if (end < bytes.size) Thread.sleep(40)
                offset = end
            }
            return JSONObject().put("ok", true)
        } catch (e: SecurityException) {
            return failure("Bluetooth permission was not granted.")
        }
    }

    /**
     * closeQuietly clears writeChar first, so the callback's disconnect branch will not call
     * onDisconnected; it is called here instead.
     */
    fun disconnect() {
        closeQuietly()
        onDisconnected.notifyDisconnected()
    }

    /**
     * Fields are cleared before the handle is released, so write fails with "disconnected" from
     * then on.
     */
    private fun closeQuietly() {
        val g = gatt
        gatt = null
        writeChar = null
        try {
            g?.disconnect()
            g?.close()
        } catch (e: SecurityException) {
        }
    }

    fun close() = closeQuietly()

    companion object {
        // The Client Characteristic Configuration descriptor shared by all
        // serial-emulating services.
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        // connect checks addresses against its pattern before asking the adapter for the device.
        private val MAC = MacAddressPattern()

        // Service, write and notify UUIDs of the supported serial-emulating services.
        private val KNOWN = listOf(
            KnownUart("fff0", "fff2", "fff1"),
            KnownUart("fff0", "fff1", "fff1"),
            KnownUart("ffe0", "ffe1", "ffe1"),
            KnownUart("ffe0", "ffe2", "ffe1"),
            KnownUart("18f0", "2af1", "2af0"),
            KnownUart(
                "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                "6e400003-b5a3-f393-e0a9-e50e24dcca9e"
            ),
            KnownUart(
                "49535343-fe7d-4ae5-8fa9-9fafd205e455",
                "49535343-8841-43f4-a8d4-ecbe34729bb3",
                "49535343-1e4d-4bd9-ba61-23c647249616"
            ),
            KnownUart(
                "e7810a71-73ae-499d-8c15-faa9aef0c3f2",
                "bef8d6c9-9c21-4c9e-b632-bd58c1009f9f",
                "bef8d6c9-9c21-4c9e-b632-bd58c1009f9f"
            )
        )

        // Each UUID is either a 4-digit short form or a full 128-bit string, both handled by
        // sameUuid.
        data class KnownUart(
            val service: String,
            val write: String,
            val notify: String
        )
    }
}
