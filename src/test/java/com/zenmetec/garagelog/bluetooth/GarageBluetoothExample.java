/*
 * Runs the plug-in end to end inside a Robolectric test, with this class as the host app and
 * Robolectric's Bluetooth shadows as the remote devices, and prints every call, result and event
 * instead of asserting. Every plug-in method goes through call, which blocks until the PluginCall
 * resolves, so the steps run strictly in order. Each step configures the shadows before the call
 * that reads them. An empty system property is kept as an empty string rather than replaced by the
 * default, and some steps treat that as its own case.
 */
package com.zenmetec.garagelog.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: a host that loads the plug-in as a Capacitor app would and runs every job, with
 * Robolectric's Bluetooth shadows as the radio and the remote devices. Input comes from system
 * properties (see prop calls below), e.g. -Dclassic=00:11 -Dwrite= -Dbluetooth=off -Dgrant=false.
 */
@RunWith(RobolectricTestRunner.class)
public class GarageBluetoothExample {
    /**
     * Robolectric's application; its shadow decides which permissions are held and records the
     * activities the plug-in starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The adapter whose shadow the steps below switch on or off and fill with bonded devices, scan
     * results and remote devices.
     */
    private final BluetoothAdapter adapter =
            ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    private final GarageBluetoothPlugin plugin = new GarageBluetoothPlugin();

    /**
     * System.getProperty falls back to the default only when the property is absent, so -Dwrite=
     * yields "" and -Dseconds= sends no seconds key.
     */
    private static String prop(String name, String value) {
        return System.getProperty(name, value);
    }

    /** The device stand-in needs a real address; a malformed input is only for the plug-in to refuse. */
    private static String valid(String address) {
        // checkBluetoothAddress wants six colon-joined pairs with uppercase hex. For example,
        // "00:11" fails, so the device is built at 00:00:00:00:00:00 while the plug-in itself
        // still receives "00:11".
        return BluetoothAdapter.checkBluetoothAddress(address) ? address : "00:00:00:00:00:00";
    }

    /**
     * Expands a four-hex-digit short form into a full UUID on the Bluetooth base UUID, e.g. "fff0"
     * becomes 0000fff0-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String shortForm) {
        return UUID.fromString("0000" + shortForm + "-0000-1000-8000-00805f9b34fb");
    }

    private JSObject call(String method, JSObject data) throws Exception {
        System.out.println("> " + method + " " + data);
        BlockingQueue<JSObject> result = new LinkedBlockingQueue<>();
        // The method is found by name with one PluginCall parameter; the queue receives whatever
        // resolve passes, whether resolve runs on this thread or on another.
        GarageBluetoothPlugin.class.getMethod(method, PluginCall.class).invoke(plugin, new PluginCall(data, result::add));
        // poll gives null if nothing resolves within 60 seconds, and that null is what is printed
        // and returned.
        JSObject value = result.poll(60, TimeUnit.SECONDS);
        System.out.println("< " + value);
        return value;
    }

    @Test
    public void run() throws Exception {
        String classic = prop("classic", "00:11:22:33:44:55");
        String ble = prop("ble", "66:77:88:99:AA:BB");
        String incoming = prop("incoming", "ELM327 v1.5\r>");
        String text = prop("write", "ATZ\r");

        // 1. the host loads the plug-in and listens to its events
        plugin.setContext(app);
        // Listeners go on before load so events raised from load onward are printed too.
        for (String name : new String[] {"data", "failure", "disconnected"}) {
            plugin.addListener(name, value -> System.out.println("event " + name + " " + value));
        }
        plugin.load();
        // Only the exact value "off" disables the adapter; any other value leaves it on.
        shadowOf(adapter).setEnabled(!"off".equals(prop("bluetooth", "on")));

        // 2. permissions
        if (Boolean.parseBoolean(prop("grant", "true"))) {
            // With -Dgrant=false neither permission is held, and the plug-in's permission checks
            // read that state from the context.
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        }
        call("requestPermissions", new JSObject());

        // 3. paired devices
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        // Comma-separated addresses, defaulting to the classic one. Malformed entries all become
        // the zero address and collapse into one entry of the insertion-ordered set.
        for (String address : prop("paired", classic).split(",")) bonded.add(adapter.getRemoteDevice(valid(address)));
        shadowOf(adapter).setBondedDevices(bonded);
        call("listPaired", new JSObject());

        // 4. BLE scan: the device stand-in reports the input's devices
        for (String address : prop("bleDevices", ble).split(",")) {
            // Each reported device carries a signal strength of -60 and no scan record.
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                    new ScanResult(adapter.getRemoteDevice(valid(address)), null, -60, System.nanoTime()));
        }
        String seconds = prop("seconds", "2");
        // The Object cast keeps the value an Integer, which PluginCall.getInt requires; a
        // non-numeric value makes Integer.valueOf throw here.
        call("scanBle", seconds.isEmpty() ? new JSObject() : new JSObject().put("seconds", (Object) Integer.valueOf(seconds)));

        // 5. classic SPP: the device sends incoming text and reads what the plug-in writes
        BluetoothSocket socket = adapter.getRemoteDevice(valid(classic))
                .createRfcommSocketToServiceRecord(ClassicSppClient.Companion.getSPP_UUID());
        // Bytes written to this feeder arrive on the socket's input stream, and the write step
        // below reads the plug-in's output from the same socket's sink.
        OutputStream device = shadowOf(socket).getInputStreamFeeder();
        // Incoming text is fed only after a successful connect; the 500 ms pause gives its data
        // event time to print before the write step.
        if (call("connect", new JSObject().put("address", classic)).optBoolean("ok")) {
            device.write(incoming.getBytes(StandardCharsets.UTF_8));
            device.flush();
            Thread.sleep(500);
        }
        if (call("write", new JSObject().put("data", text)).optBoolean("ok")) {
            InputStream sink = shadowOf(socket).getOutputStreamSink();
            // available() sizes the buffer to the bytes already written, so one read takes them
            // all.
            byte[] received = new byte[sink.available()];
            sink.read(received);
            System.out.println("device received " + new String(received, StandardCharsets.UTF_8).replace("\r", "\\r"));
        }
        // Disconnect runs whether or not the connect succeeded.
        call("disconnect", new JSObject());

        // 6. BLE: a remote adapter offering the first KNOWN UART service
        BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // This anonymous subclass prints each value the plug-in sets on the write characteristic
        // before storing it.
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuid("fff2"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                System.out.println("characteristic received " + new String(value, StandardCharsets.UTF_8).replace("\r", "\\r"));
                return super.setValue(value);
            }
        };
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("fff1"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        // Runs when the plug-in opens GATT to that address. It offers the service and reports the
        // link as connected, then its own thread sends the incoming text as a notification 300 ms
        // later.
        shadowOf(adapter.getRemoteDevice(valid(ble))).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // An interrupted thread ends without sending the notification.
                    return;
                }
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, incoming.getBytes(StandardCharsets.UTF_8));
            }).start();
        });
        // The pause happens only after a successful connect, leaving time for the notification to
        // arrive as a data event.
        if (call("connect", new JSObject().put("address", ble).put("transport", "ble")).optBoolean("ok")) Thread.sleep(500);
        // Write and disconnect run even after a failed connect, so their error results are printed
        // too.
        call("write", new JSObject().put("data", text));
        call("disconnect", new JSObject());

        // 7. settings
        call("openSettings", new JSObject());
        // Null when no activity was started, hence the null check when printing.
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("started " + (started == null ? null : started.getAction()));

        // 8. the host goes away
        plugin.handleOnDestroy();
        System.out.println("destroyed");
    }
}
