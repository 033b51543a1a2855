package testing;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import sensor.ElmSensor;
import sensor.VehicleProfile;

/**
 * The host's side of the app's insecure RFCOMM dial (BluetoothController.connectToAddress passes
 * secure = false), which Robolectric leaves to the framework: each dial takes the next socket a
 * test queued with answer(); with none queued no sensor is in range and the connect
 * fails, as on a phone. Use with @Config(shadows = SensorSockets.class).
 */
@Implements(BluetoothDevice.class)
public class SensorSockets extends ShadowBluetoothDevice {

    private static final ConcurrentLinkedQueue<BluetoothSocket> queued = new ConcurrentLinkedQueue<>();

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket next = queued.poll();
        return next != null ? next : refusingSocket();
    }

    /**
     * The next dial reaches a sensor stand-in answering for car; returns the sensor's side of the
     * link, whose interrupt() is the sensor losing power (the app's read then fails).
     */
    public static Thread answer(VehicleProfile car) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Thread link = new ElmSensor(car).serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        queued.add(socket);
        return link;
    }

    public static void clear() {
        queued.clear();
    }

    private static BluetoothSocket refusingSocket() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        shadowOf(socket).setConnectException(new IOException("read failed, socket might closed or timeout"));
        try {
            socket.close(); // the shadow refuses connect() on a closed socket
        } catch (IOException impossible) {
            throw new AssertionError(impossible);
        }
        return socket;
    }

    /**
     * A bonded sensor of that name as the phone's Bluetooth settings list it, on the current
     * default adapter and on any adapter object the app's singletons kept from an earlier test
     * (Robolectric makes a new default adapter per test; one process has one).
     */
    public static BluetoothDevice pair(String name, String address, BluetoothAdapter... kept) {
        BluetoothDevice first = null;
        Set<BluetoothAdapter> adapters = new LinkedHashSet<>();
        adapters.add(BluetoothAdapter.getDefaultAdapter());
        adapters.addAll(Arrays.asList(kept));
        for (BluetoothAdapter adapter : adapters) {
            shadowOf(adapter).setEnabled(true);
            shadowOf(adapter).setAddress("02:00:00:00:00:00");
            BluetoothDevice device = adapter.getRemoteDevice(address);
            shadowOf(device).setName(name);
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
            bonded.add(device);
            shadowOf(adapter).setBondedDevices(bonded);
            if (first == null) {
                first = device;
            }
        }
        return first;
    }
}
