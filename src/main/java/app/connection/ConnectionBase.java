/*
 * Base for connection types: an Observable that holds the current BluetoothDevice and declares the
 * write, readiness and disconnect operations that subclasses implement. Its public static flags
 * are shared by every subclass and instance, so setDebug() on one connection changes debugMode for
 * all.
 */
package app.connection;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.sybedor.miravik.BDApplication;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Observable;

public abstract class ConnectionBase extends Observable {


    public static int stateCount = 9;
    /**
     * BluetoothConnection's reader uses this to choose how firmware acknowledgements are parsed.
     */
    public static boolean debugMode = false;
    public static boolean secureFlag = false;
    public static boolean enabled = true;
    public static int connectAttempts = 0;
    /**
     * Bonding failed: the sensor denied the pairing (BT_STATE 10).
     */
    public static final int STATE_FAILED = 10;
    ConnectionBase instance;
    BluetoothDevice device;

    public ConnectionBase() {
    }

    /**
     * Broadcasts state 5 without changing any stored state.
     */
    public void broadcastDisconnected() {
        Intent i = new Intent("BT_EVENT");
        i.putExtra("BT_STATE", 5);
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).sendBroadcast(i);
    }

    /**
     * Returns an empty string when no device has been set.
     */
    public String getDeviceName() {
        if (device != null)
            return device.getName();
        else
            return "";
    }


    public abstract void disconnect();


    public abstract boolean isReady();


    public boolean isLowEnergy() {
        // With no device yet, only a BluetoothSensorConnection counts as low energy. Otherwise,
        // both LE and dual-mode device types count.
        if (device == null) {
            return getClass().equals(BluetoothSensorConnection.class);
        }
        return (device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL);
    }

    public abstract boolean isConnected();

    public abstract boolean write(byte[] out);

    public abstract void reset();

    public void setDebug(boolean debug) {
        debugMode = debug;
    }

    public abstract void writeRaw(byte[] out);
}
