package connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.connection.BluetoothConnection;
import app.connection.BluetoothSensorConnection;
import app.connection.BluetoothStateProvider;
import app.connection.ConnectionBase;

import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.VehicleSettings;

import java.util.Observer;

/**
 * The one sensor link of the app. connectDevice picks the classic SPP link (BluetoothConnection)
 * or the BLE one (BluetoothSensorConnection) from the device type; every other call goes to the
 * link chosen last. Connection states reach the UI as "BT_EVENT" broadcasts sent by the links.
 */
public class ConnectionManager implements BluetoothStateProvider {

    private static ConnectionManager instance;

    private BluetoothConnection classicConnection;
    private BluetoothSensorConnection sensorConnection;
    private ConnectionBase connection;
    /**
     * Set while the user wants the sensor connected; cleared when retries are given up or the user
     * disconnects.
     */
    private boolean linked;
    /**
     * While set (firmware update), a new connection does not start the vehicle set-up.
     */
    private boolean autoConnect;

    private ConnectionManager() {
    }

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * LE and dual-mode devices (types 2 and 3) use the BLE link, all others the classic one.
     */
    public void connectDevice(BluetoothDevice device, boolean secure) {
        int type = device.getType();
        if (type == BluetoothDevice.DEVICE_TYPE_LE || type == BluetoothDevice.DEVICE_TYPE_DUAL) {
            if (sensorConnection == null) {
                sensorConnection = new BluetoothSensorConnection();
            }
            connection = sensorConnection;
            sensorConnection.connect(device);
        } else {
            if (classicConnection == null) {
                classicConnection = new BluetoothConnection();
            }
            connection = classicConnection;
            classicConnection.connect(device, secure);
        }
    }

    public ConnectionBase getConnection() {
        return connection;
    }

    public boolean isConnectionAlive() {
        return connection != null && connection.isConnected();
    }

    /**
     * Connection state of the current link (3 = connected), 0 without one.
     */
    public int getProtocol() {
        if (connection == classicConnection && classicConnection != null) {
            return classicConnection.getState();
        }
        if (connection == sensorConnection && sensorConnection != null) {
            return sensorConnection.getConnectionState();
        }
        return 0;
    }

    /**
     * Stops the current link's threads; it ends in state 0.
     */
    public void stopConnection() {
        if (connection == classicConnection && classicConnection != null) {
            classicConnection.disconnect2();
        } else if (connection == sensorConnection && sensorConnection != null) {
            BluetoothSensorConnection.cancelSensorThread();
        }
    }

    /**
     * Disconnect asked for by the user.
     */
    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Tells the app the link is set up (state 5, initialized).
     */
    public void connect() {
        if (connection != null) {
            connection.broadcastDisconnected();
        }
    }

    public boolean sendMessage(byte[] message) {
        if (connection == null) {
            LvmLogger.debugTrace("No connection to send to");
            return false;
        }
        connection.writeRaw(message);
        return true;
    }

    public boolean sendBytes(byte[] bytes) {
        return connection != null && connection.write(bytes);
    }

    /**
     * True once the sensor acknowledged the last raw write.
     */
    public boolean isInitialized() {
        return connection != null && connection.isReady();
    }

    /**
     * Leaves acknowledgement mode after a firmware update.
     */
    public void refresh() {
        if (connection != null) {
            connection.reset();
        }
    }

    public void setMonitoring(boolean monitoring) {
        ConnectionBase.debugMode = monitoring;
    }

    public boolean isBleDevice() {
        return connection != null && connection.isLowEnergy();
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public String getDeviceAddress() {
        return VehicleSettings.getInstance().getSensorMacAddress();
    }

    public void addListener(Observer observer) {
        if (connection != null) {
            connection.addObserver(observer);
        }
    }

    public void removeListener(Observer observer) {
        if (connection != null) {
            connection.deleteObserver(observer);
        }
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setConnected(boolean connected) {
        linked = connected;
    }

    public boolean isLinked() {
        return linked;
    }

    /**
     * False after the user cancelled a connection attempt.
     */
    public boolean isEnabled() {
        return ConnectionBase.enabled;
    }

    /**
     * Connect attempts made since the last reset.
     */
    public int getStatus() {
        return ConnectionBase.connectAttempts;
    }

    public void setStatus(int attempts) {
        ConnectionBase.connectAttempts = attempts;
    }

    public void incrementStatus() {
        ConnectionBase.connectAttempts++;
    }

    /**
     * Number of reconnect attempts allowed before giving up.
     */
    public int getDeviceType() {
        return ConnectionBase.stateCount;
    }
}
