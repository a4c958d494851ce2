/*
 * Tests the plug-in's calls under Robolectric, each starting from a loaded plug-in with both
 * permissions granted and Bluetooth on. Calls are made by name through call, which fails the test
 * when a method never resolves. Events land in a shared queue as "name value" strings that tests
 * poll. BLE tests use offer to make the remote device present a chosen service on connect, and use
 * characteristic and descriptor subclasses that record the chunks written or hold back the
 * descriptor confirmation.
 */
package com.zenmetec.garagelog.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class GarageBluetoothPluginTest {
    /**
     * Uppercase and well formed, so getRemoteDevice accepts it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private Application app;
    private BluetoothAdapter adapter;
    private GarageBluetoothPlugin plugin;
    /**
     * Filled by the listeners from setUp. The receive checks take the first queued event, so no
     * other event may come before the data event.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before load; the permission test revokes one later to reach
        // the denied branch.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        plugin = new GarageBluetoothPlugin();
        plugin.setContext(app);
        for (String name : new String[] {"data", "failure", "disconnected"}) {
            plugin.addListener(name, value -> events.add(name + " " + value));
        }
        plugin.load();
    }

    private JSObject call(String method, JSObject data) throws Exception {
        BlockingQueue<JSObject> result = new LinkedBlockingQueue<>();
        GarageBluetoothPlugin.class.getMethod(method, PluginCall.class).invoke(plugin, new PluginCall(data, result::add));
        JSObject value = result.poll(60, TimeUnit.SECONDS);
        // Fails with the method's name rather than returning null, so a hang reads as which call
        // never resolved.
        if (value == null) throw new AssertionError(method + " never resolved");
        return value;
    }

    /**
     * Uses the put(String, Object) overload, so obj("seconds", 0) stores an Integer that
     * PluginCall.getInt can read.
     */
    private static JSObject obj(String key, Object value) {
        return new JSObject().put(key, value);
    }

    @Test
    public void requestPermissionsReportsGrantedAndDenied() throws Exception {
        assertTrue(call("requestPermissions", new JSObject()).getBoolean("granted"));
        // After BLUETOOTH_CONNECT is revoked, the same call must resolve with granted false and an
        // error key.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        JSObject denied = call("requestPermissions", new JSObject());
        assertFalse(denied.getBoolean("granted"));
        assertTrue(denied.has("error"));
    }

    @Test
    public void listPairedNamesBondedDevicesAndFailsWhenBluetoothIsOff() throws Exception {
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDRESS)));
        org.json.JSONObject device = call("listPaired", new JSObject()).getJSONArray("devices").getJSONObject(0);
        assertEquals(ADDRESS, device.getString("address"));
        // With the adapter off, listPaired must resolve with this exact error text instead of a
        // device list.
        shadowOf(adapter).setEnabled(false);
        assertEquals("Bluetooth is turned off.", call("listPaired", new JSObject()).getString("error"));
    }

    @Test
    public void scanBleResolvesAfterAtLeastTwoSeconds() throws Exception {
        long start = System.nanoTime();
        // Asks for zero seconds, yet the call must take at least two seconds. No scan results were
        // added, so the device list is empty.
        JSObject result = call("scanBle", obj("seconds", 0));
        assertTrue(System.nanoTime() - start >= TimeUnit.SECONDS.toNanos(2));
        assertEquals(0, result.getJSONArray("devices").length());
    }

    @Test
    public void classicConnectWriteReceiveAndDisconnect() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // Made before connect with the SPP UUID; the asserts below show the plug-in's connection
        // uses this socket's feeder and sink.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(ClassicSppClient.Companion.getSPP_UUID());
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();

        JSObject connected = call("connect", obj("address", ADDRESS));
        assertTrue(connected.getBoolean("ok"));
        // insecure is false when the secure connection succeeded.
        assertFalse(connected.getBoolean("insecure"));

        assertTrue(call("write", obj("data", "ATZ\r")).getBoolean("ok"));
        byte[] sent = new byte[4];
        // "ATZ\r" is four UTF-8 bytes, so one read of the sink returns exactly 4.
        assertEquals(4, shadowOf(socket).getOutputStreamSink().read(sent));
        assertEquals("ATZ\r", new String(sent, StandardCharsets.UTF_8));

        feeder.write("ELM327\r>".getBytes(StandardCharsets.UTF_8));
        feeder.flush();
        String data = events.poll(10, TimeUnit.SECONDS);
        assertTrue(data, data.startsWith("data") && data.contains("ELM327"));

        assertTrue(call("disconnect", new JSObject()).getBoolean("ok"));
        // A second disconnect with nothing connected still resolves ok.
        assertTrue(call("disconnect", new JSObject()).getBoolean("ok"));
    }

    @Test
    public void rejectsBadAddressEmptyTextAndWriteBeforeConnect() throws Exception {
        // Five pairs instead of six is refused with this exact message. "zz" with the BLE
        // transport is refused too, empty data is refused with its own message, and a write with
        // no connection fails.
        JSObject bad = call("connect", obj("address", "00:11:22:33:44"));
        assertFalse(bad.getBoolean("ok"));
        assertEquals("That Bluetooth address is not valid.", bad.getString("error"));
        assertFalse(call("connect", new JSObject().put("address", "zz").put("transport", "ble")).getBoolean("ok"));
        assertEquals("There was no command to send.", call("write", obj("data", "")).getString("error"));
        assertFalse(call("write", obj("data", "ATZ\r")).getBoolean("ok"));
    }

    @Test
    public void openSettingsStartsBluetoothSettings() throws Exception {
        call("openSettings", new JSObject());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started.getAction());
    }

    private static UUID uuid(String shortForm) {
        return UUID.fromString("0000" + shortForm + "-0000-1000-8000-00805f9b34fb");
    }

    /** The remote BLE adapter: offers the given service when the plug-in connects. */
    private List<BluetoothGatt> offer(BluetoothGattService service) {
        // Synchronized because the interceptor adds to it during connect while the waiter thread
        // in the BLE test polls isEmpty.
        List<BluetoothGatt> gatts = Collections.synchronizedList(new ArrayList<>());
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setGattConnectionInterceptor(gatt -> {
            gatts.add(gatt);
            ShadowBluetoothGatt remote = shadowOf(gatt);
            remote.addDiscoverableService(service);
            remote.notifyConnection(ADDRESS);
        });
        return gatts;
    }

    private static final class Recorded extends BluetoothGattCharacteristic {
        final List<Integer> chunks = new ArrayList<>();

        Recorded(String shortForm) {
            super(uuid(shortForm), PROPERTY_WRITE, PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] value) {
            // Records only the length of each value, so the test can check how the plug-in splits
            // a write.
            chunks.add(value.length);
            return super.setValue(value);
        }
    }

    /** A notification descriptor the remote confirms later: the shadow answers at once only when it can place one. */
    private static final class Deferred extends BluetoothGattDescriptor {
        Deferred() {
            super(uuid("2902"), PERMISSION_WRITE);
        }

        @Override
        public BluetoothGattCharacteristic getCharacteristic() {
            // With no owning characteristic, the shadow cannot confirm the write itself, so
            // onDescriptorWrite comes only from the test's thread.
            return null;
        }
    }

    @Test
    public void bleConnectWritesInTwentyByteChunksAndReceivesNotifications() throws Exception {
        BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        Recorded write = new Recorded("fff2");
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("fff1"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        Deferred cccd = new Deferred();
        notify.addDescriptor(cccd);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        List<BluetoothGatt> gatts = offer(service);
        AtomicBoolean confirmed = new AtomicBoolean();
        // Waits until connect has produced a GATT, then 300 ms more, then sets confirmed and
        // reports the descriptor write as successful.
        new Thread(() -> {
            try {
                while (gatts.isEmpty()) Thread.sleep(10);
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            // Set before the callback, so a connect that returns only after the callback always
            // sees it true.
            confirmed.set(true);
            shadowOf(gatts.get(0)).getGattCallback().onDescriptorWrite(gatts.get(0), cccd, BluetoothGatt.GATT_SUCCESS);
        }).start();

        assertTrue(call("connect", new JSObject().put("address", ADDRESS).put("transport", "ble")).getBoolean("ok"));
        // Proves connect blocked until the descriptor write was confirmed.
        assertTrue("connect returned before notifications were on", confirmed.get());
        assertTrue(call("write", obj("data", "0123456789012345678901234567890123456789ABCDE")).getBoolean("ok"));
        // 45 characters split into chunks of at most 20 bytes: 20 + 20 + 5.
        assertEquals(List.of(20, 20, 5), write.chunks);

        BluetoothGatt gatt = gatts.get(0);
        // A notification on the notify characteristic must come out as a data event with its text.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, "41 00\r>".getBytes(StandardCharsets.UTF_8));
        String data = events.poll(10, TimeUnit.SECONDS);
        assertTrue(data, data.startsWith("data") && data.contains("41 00"));

        plugin.handleOnDestroy();
        // Destroying the plug-in must close the open GATT.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void bleConnectFailsWithoutUartService() throws Exception {
        // The remote offers only a service with short form 180f, so connect must fail with the
        // exact message below.
        offer(new BluetoothGattService(uuid("180f"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        JSObject result = call("connect", new JSObject().put("address", ADDRESS).put("transport", "ble"));
        assertEquals("That Bluetooth device has no serial-style OBD service.", result.getString("error"));
    }
}
