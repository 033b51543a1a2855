/*
 * Drives a Bluetooth Low Energy link to a sensor. It bonds the device when needed, opens a GATT
 * connection from a SensorThread object, and runs a setup sequence before reporting connection
 * state 3, the only state isConnected accepts. Setup steps (reading the device name, writing the
 * fast-ack value, declaring the sensor ready) are queued as Intents and run one at a time by
 * runNextGattOp; the gattBusy flag stays set until the matching GATT callback clears it. Once
 * ready, outgoing text is passed through Utils.scrambleData and written to the mode
 * characteristic. Notifications on the other characteristic go through the same routine and are
 * buffered until a '>' arrives, then handed to VehicleManager. Each state change is broadcast
 * locally as BT_EVENT, and a firmware update switches incoming notifications to acknowledgement
 * detection.
 */
package app.connection;

import app.miravik.reports.AppContainer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import app.bluetooth.logging.BluetoothConnectionLogger;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.activities.ConnectingActivity;
import com.sybedor.miravik.utils.AnalyticsTask;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;

import obd.ObdUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class BluetoothSensorConnection extends ConnectionBase {
    /**
     * Characteristic held in txCharacteristic; outgoing messages and raw firmware bytes are
     * written to it, and its own notifications are ignored.
     */
    public static UUID modeUuid = UUID.fromString("a9da6040-0823-4995-94ec-9ce41ca28833");
    /**
     * Characteristic held in rxCharacteristic: its notifications carry the sensor's replies, and
     * the three-byte fast-ack value is written to it during setup.
     */
    public static UUID txUuid = UUID.fromString("a73e9a10-628f-4494-a099-12efaf72258f");
    /**
     * Sensor service that has to expose both characteristics above.
     */
    public static UUID serviceUuid = UUID.fromString("331a36f5-2459-45ea-9d95-6142f0c4b307");
    /**
     * Standard GATT Generic Access service and its Device Name characteristic, used to fill
     * sensorName.
     */
    public static UUID genericAccessServiceUuid = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static UUID deviceNameUuid = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable value to it
     * switches on notifications for its characteristic.
     */
    public static UUID notificationDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Filled from the Device Name read; because it is static, it keeps the last sensor's name
     * across connections.
     */
    private static String sensorName = "";

    private static AnalyticsTask utils;
    /**
     * Static, so at most one sensor thread is held across all instances; connect cancels the
     * previous one before replacing it.
     */
    private static SensorThread sensorThread;
    /**
     * Last value passed to setConnectionState; isConnected and the setup checks compare it against
     * 3.
     */
    private int connectionState = 0;
    /**
     * Sent as bytes through setPin before each bond attempt.
     */
    public static String pin = "000000";

    /**
     * Static receiver for the local CANCEL_BT broadcast. Clearing enabled first means a later
     * disconnect callback does not reconnect; it then cancels the thread and sends
     * ConnectingActivity's dismiss action.
     */
    private static BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LvmLogger.debugTrace("BT: CANCEL CONNECT " + Thread.currentThread().getId());
            enabled = false;
            BluetoothSensorConnection.cancelSensorThread();
            Intent dismissIntent = new Intent(ConnectingActivity.dismissAction);
            LocalBroadcastManager.getInstance(BDApplication.getAppContext()).sendBroadcast(dismissIntent);
        }
    };

    private BluetoothConnectionLogger statusReporter;

    /**
     * Takes the status reporter from the app container and registers the shared cancel receiver
     * again.
     */
    public BluetoothSensorConnection() {
        this.statusReporter = AppContainer.instance.getTroubleCodesStore();

        instance = this;
        this.utils = new AnalyticsTask();
        // Any earlier registration is dropped before registering again.
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).unregisterReceiver(cancelReceiver);
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).registerReceiver(cancelReceiver, new IntentFilter("CANCEL_BT"));
    }
    /**
     * Bonding receiver, registered by connect only while the device is not yet bonded, and
     * unregistered by setConnectionState on states 3, 0 or STATE_FAILED. When the bond to the
     * current device completes, it calls connect again, which then takes the bonded branch.
     */
    private BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)){
                log("PAIRING REQUEST HAPPENING - THIS HASNT HAPPENED BEFORE");
            }
            else if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){

                BluetoothDevice currentDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

                switch(state) {
                    case BluetoothDevice.BOND_NONE:
                        log("CURRENT BOND STATE IS NONE");
                        // The reason extra is read by its literal key, with -1 when absent; only
                        // the two reasons tested below change the state, both to 10.
                        int reason = intent.getIntExtra("android.bluetooth.device.extra.REASON", -1);
                        LvmLogger.logError("BOND STATE NONE REASON IS " + reason);

                        if (reason == ConnectionBase.STATE_FAILED)
                        {
                            setConnectionState(10);
                        }
                        else if(reason == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION)
                        {
                            LvmLogger.debugTrace("PAIRING_VARIANT_PASSKEY_CONFIRMATION Problem");

                            setConnectionState(10);

                        }

                        break;

                    case BluetoothDevice.BOND_BONDING:
                        log("Sensor bonding started");
                        break;

                    case BluetoothDevice.BOND_BONDED:
                        // Bond events for other devices are ignored, so only the device this
                        // connection targets triggers a connect.
                        if (currentDevice == null || !currentDevice.equals(BluetoothSensorConnection.this.device))
                            break;
                        log("Sensor bonded. Attempting connection.");
                        connect(currentDevice);
                        break;
                }

            }

            else{
                LvmLogger.debugTrace("RECIEVED AN ACTION NOT CAUGHT!!!" + action);
            }
        }
    };

    /**
     * Switches notification handling to acknowledgement mode; ackReceived stays false until a
     * notification whose first byte is 0xDE arrives.
     */
    private void startFwUpdate() { fwUpdating = true; ackReceived = false; }
    private void log(String message){LvmLogger.debugTrace(message);}

    /**
     * Static firmware-update flags shared with isReady and reset, so they outlive any single
     * SensorThread.
     */
    private static boolean fwUpdating = false;
    private static boolean ackReceived = false;


    /**
     * Cancels the live thread's GATT session and handler callbacks; does nothing if no thread was
     * created yet.
     */
    public static void cancelSensorThread(){
        if (BluetoothSensorConnection.sensorThread != null){
            BluetoothSensorConnection.sensorThread.cancel();
            BluetoothSensorConnection.sensorThread.interrupt();
        }
    }

    /**
     * Owns one GATT session: the connection, the setup queue, the receive buffers and the retry
     * timers. Its handler is bound to the main looper, so every posted retry, recheck and queue
     * pass runs on the main thread.
     */
    private class SensorThread extends Thread {

        private final BluetoothDevice device;
        /**
         * Bytes waiting for writeRxCharacteristic; replaced on each send, so only the latest
         * message is written.
         */
        private byte[] pendingBytes;
        private Handler handler;
        /**
         * Bytes of the notification being processed; cleared at the end of each notification and
         * before each send.
         */
        ArrayList rxBytes;
        private Object writeLock;

        /**
         * FIFO of setup operations keyed by Intent action; entries are added and removed under the
         * thread's monitor.
         */
        private ArrayList gattQueue;
        private Intent currentIntent;
        /**
         * Sent little-endian as two bytes after a zero byte; see sendFastAck.
         */
        private final Integer fastAckValue = 0x7FFF;
        /**
         * Set while a GATT request is outstanding; runNextGattOp starts nothing new until the
         * callback for the current request clears it, so queued operations never overlap it.
         */
        private boolean gattBusy = false;
        private boolean fastAckWritten = false;
        /**
         * Once true, rx notifications are treated as sensor data rather than setup traffic;
         * sendFastAck sets it as soon as its write is accepted.
         */
        private boolean sensorReady = false;
        BluetoothGatt gatt;
        BluetoothGattCharacteristic nameCharacteristic;
        BluetoothGattCharacteristic txCharacteristic;

        BluetoothGattCharacteristic rxCharacteristic;
        StringBuilder rxBuffer = new StringBuilder();

        /**
         * Counts fast-ack attempts over the whole life of this thread and is never reset, so a
         * refused write on the third or any later attempt calls clearGatt.
         */
        private int fastAckRetries = 0;
        /**
         * Only a change from the previously seen state triggers handling, so a repeated report of
         * the same state is ignored.
         */
        int lastGattState = BluetoothGatt.STATE_DISCONNECTED;
        private int retryDelayMillis = 3000;
        private Runnable recheckRunnable;
        private Runnable timeoutRunnable;
        BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                boolean stateChanged = (lastGattState != newState);
                if (stateChanged) {
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        LvmLogger.debugTrace("GATT Connected");
                        // The callback's gatt replaces the handle returned by connectGatt, so
                        // later setup uses the connected handle.
                        SensorThread.this.gatt = gatt;
                        gatt.discoverServices();
                        statusReporter.logDeviceConnected();
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        LvmLogger.debugTrace("GATT Disconnected");
                        // Runs the loss path (observers, state 6, VehicleManager) before settling
                        // at state 0 and releasing the GATT handle.
                        handleConnectionLost();
                        setConnectionState(0);
                        SensorThread.this.gatt.disconnect();
                        SensorThread.this.gatt.close();

                        // Reconnects only while enabled; the CANCEL_BT receiver clears it so a
                        // user cancel does not loop back into connect.
                        if (enabled && stateChanged)
                            reconnect();
                        else
                            LvmLogger.debugTrace("Not allowed to reconnect.");

                    } else {
                        LvmLogger.debugTrace("Gatt State Changed to: " + newState);
                        statusReporter.logConnectionStateChange(newState);
                    }
                }

                lastGattState = newState;
            }

            // Writes the notification-enable value into the characteristic's configuration
            // descriptor and marks the queue busy; onDescriptorWrite later clears the flag or
            // chains to the next subscription. If the write is refused, the flag is cleared at
            // once.
            private void enableNotifications(BluetoothGattCharacteristic dataCharacteristic) {
                BluetoothGattDescriptor descriptor;
                descriptor = dataCharacteristic.getDescriptor(notificationDescriptorUuid);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gattBusy = true;
                if (!gatt.writeDescriptor(descriptor)) {
                    log("Could not write Notification value for " + dataCharacteristic.getUuid());
                    gattBusy = false;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);

                // Subscriptions are chained: rx first, then tx from onDescriptorWrite, because
                // gattBusy is still set by the rx descriptor write; the null checks keep a
                // repeated discovery from subscribing again.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BluetoothGattService service = gatt.getService(serviceUuid);
                    if (rxCharacteristic == null) {
                        // The field named rxCharacteristic holds the service's txUuid
                        // characteristic, the one the sensor notifies on.
                        rxCharacteristic = service.getCharacteristic(txUuid);
                        if (!gatt.setCharacteristicNotification(rxCharacteristic, true))
                            LvmLogger.logError("Could not set notification on Tx");

                        enableNotifications(rxCharacteristic);
                    }

                    if (txCharacteristic == null) {
                        // Likewise txCharacteristic holds the modeUuid characteristic, the one
                        // messages are written to.
                        txCharacteristic = service.getCharacteristic(modeUuid);
                        if (!gatt.setCharacteristicNotification(txCharacteristic, true))
                            LvmLogger.logError("Could not set notification on Mode");

                        // Otherwise written once the pending descriptor write completes.
                        if (!gattBusy)
                            enableNotifications(txCharacteristic);
                    }

                    if (nameCharacteristic == null) {
                        // The name is read through the queue rather than directly, so the read
                        // waits until the descriptor writes have released gattBusy.
                        nameCharacteristic = gatt.getService(genericAccessServiceUuid).getCharacteristic(deviceNameUuid);
                        gatt.setCharacteristicNotification(nameCharacteristic, true);
                        enqueueGattOp(new Intent("GetDeviceName"));
                    }


                    if (txCharacteristic == null)
                        LvmLogger.logError("Unable to find TX Characteristic");

                    if (rxCharacteristic == null)
                        LvmLogger.logError("Unable to find RX Characteristic");

                    // The fast ack is queued after the name read, giving the order GetDeviceName
                    // then SendFastACK. Without both characteristics no fast ack is queued, and
                    // the ten-second check later cancels the session.
                    if (rxCharacteristic != null && txCharacteristic != null) {
                        enqueueGattOp(new Intent("SendFastACK"));

                    } else {
                        LvmLogger.logError("TX OR RX IS NULL");
                    }
                } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                    LvmLogger.logError("GATT GATT_INSUFFICIENT_AUTHENTICATION");
                } else {
                    LvmLogger.logError("GATT STATUS: " + status);
                }

                // Kicks the queue; it only starts an operation once the descriptor writes above
                // have cleared gattBusy.
                runNextGattOp();
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // When the rx descriptor write completes, the tx subscription starts and keeps the
                // busy flag set; after any other descriptor write the flag is released so queued
                // operations can run.
                if (descriptor.getCharacteristic() == rxCharacteristic && txCharacteristic != null)
                    enableNotifications(txCharacteristic);
                else
                    gattBusy = false;

                runNextGattOp();
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Relies on nameCharacteristic having been set in onServicesDiscovered, which
                // happens before the name read is queued.
                if (characteristic.getUuid().equals(nameCharacteristic.getUuid())) {
                    if (characteristic.getValue() != null)
                        sensorName = new String(characteristic.getValue());

                    gatt.setCharacteristicNotification(nameCharacteristic, false);
                    log("Read Sensor Name: " + sensorName);
                }

                // Clears busy after any read, not only the name read, so the queue moves on.
                gattBusy = false;
                runNextGattOp();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);

                if (characteristic == txCharacteristic) {
                    // Changes on the mode characteristic are ignored
                }
                else if (characteristic == rxCharacteristic) {
                    byte[] value = characteristic.getValue();

                    // The bytes are boxed into rxBytes, then copied back into a byte array so they
                    // can pass through Utils.scrambleData, the same routine used on outgoing
                    // messages.
                    for (int i = 0; i < value.length; i++) {
                        rxBytes.add(value[i]);
                    }

                    byte[] scrambledRxBytes = Utils.scrambleData(UnitConverter.toByteArray(new ArrayList<Byte>(rxBytes)));

                    if (fwUpdating){
                        // During a firmware update only the first byte of the notification is
                        // checked; 0xDE marks the acknowledgement, and nothing is forwarded to
                        // VehicleManager.
                        if (((Byte)rxBytes.get(0) & 0xFF) == 0xDE){

                            log("RECEIVED FW ACK");
                            markAckReceived();
                        }
                    }
                    else if (sensorReady) {
                        // Text is gathered across notifications, and a chunk containing '>' ends a
                        // response. The whole buffered text, including anything after the '>' in
                        // that chunk, is then sent on and the buffer restarted; chunks "AB" and
                        // "CD>" are delivered together as "ABCD>".
                        String rxLine = new String(scrambledRxBytes);
                        rxBuffer.append(rxLine);
                        if (rxLine.contains(">")) {
                            rxLine = rxBuffer.toString();
                            log("Rx'd:" + rxLine);
                            VehicleManager.getOrCreateInstance().onDataReceived(rxLine.getBytes(), rxLine.getBytes().length);
                            rxBuffer = new StringBuilder();
                        }
                    } else {
                        // Notifications that arrive before the sensor is ready release gattBusy.
                        runNextGattOp();
                        gattBusy = false;
                    }
                    // Cleared after each notification, so each one is handled using its own bytes
                    // only.
                    rxBytes.clear();
                }
            }
        };

        /**
         * Abandons setup: it drops queued operations, tears down the session (which sets state 0)
         * and then reports state 7.
         */
        private void clearGatt() {
            synchronized (this) {
                log("Clearing gatt");
                gattQueue.clear();
                cancel();
                setConnectionState(7);
            }
        }

        /**
         * Dequeues and starts one operation when gattBusy is clear, checking the flag again inside
         * the lock so two callers cannot start two operations. SendFastACK runs synchronously and
         * clears the flag once its write attempt is done; GetDeviceName keeps the flag until
         * onCharacteristicRead; SensorReady finishes setup only when nothing else is queued.
         */
        private void runNextGattOp() {
            if (!gattBusy) {
                synchronized (this) {
                    if (!gattBusy && gattQueue.size() > 0) {
                        currentIntent = (Intent) gattQueue.remove(0);
                        gattBusy = true;
                        LvmLogger.debugTrace("Executing " + currentIntent.getAction());
                        switch (currentIntent.getAction()) {
                            case "SendFastACK":
                                LvmLogger.debugTrace("Sending fastAck");
                                sendFastAck();
                                break;
                            case "GetDeviceName":
                                LvmLogger.debugTrace("Requesting Name");
                                if (nameCharacteristic != null && !gatt.readCharacteristic(nameCharacteristic)) {
                                    log("COULD NOT READ NAME");

                                    // A refused read is put back at the end of the queue and the
                                    // flag released, so it is retried after any other queued step.
                                    enqueueGattOp(new Intent("GetDeviceName"));
                                    gattBusy = false;
                                }

                                break;
                            case "SensorReady":
                                // The queue was just popped, so a size of zero means SensorReady
                                // was the last step; otherwise it goes to the back so the
                                // remaining steps finish first.
                                if (gattQueue.size() == 0)
                                    onSensorReady();
                                else {
                                    LvmLogger.debugTrace("Sensor not ready yet - queue not empty");
                                    gattQueue.add(new Intent("SensorReady"));
                                    gattBusy = false;
                                }
                                break;
                        }
                    }
                }

                // Whenever the flag was clear on entry, another pass is posted to the main looper,
                // so the queue keeps being polled until an operation sets gattBusy.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        runNextGattOp();
                    }
                });
            } else {
                LvmLogger.debugTrace("gatt busy...");
            }
        }

        /**
         * Appends under the monitor and, when no operation is in flight, posts a queue pass; while
         * busy, the completing callback is what picks up the new entry.
         */
        private void enqueueGattOp(Intent intent) {
            synchronized (this) {
                gattQueue.add(intent);
            }

            if (!gattBusy && !handler.post(new Runnable() {
                @Override
                public void run() {
                    runNextGattOp();
                }
            })) {
                LvmLogger.logError("Error posting next gatt intent.");
            }

        }

        /**
         * Writes the fast-ack value to rxCharacteristic. An accepted write marks the sensor ready
         * and queues SensorReady. A refused one is retried after one second until the third
         * attempt, after which setup is abandoned through clearGatt.
         */
        private void sendFastAck() {
            rxBytes.clear();
            byte[] fastAckRxBytes;

            if (rxCharacteristic == null) {
                LvmLogger.logError("Tx Characteristic could not be found.");
                return;
            }

            fastAckRetries++;
            // Zero command byte followed by the little-endian fast-ack value
            fastAckRxBytes = new byte[]{0, (byte) (fastAckValue & 0xFF), (byte) ((fastAckValue & 0xFF00) >> 8)};

            // For 0x7FFF the array is {0x00, 0xFF, 0x7F}: the low byte is 0x7FFF & 0xFF = 0xFF,
            // and the high byte is (0x7FFF & 0xFF00) >> 8 = 0x7F.
            rxCharacteristic.setValue(fastAckRxBytes);

            // Only whether the write request was initiated is checked; no write-completion
            // callback is handled here.
            fastAckWritten = gatt.writeCharacteristic(rxCharacteristic);

            if (fastAckWritten) {
                LvmLogger.debugTrace("Write of fastAckRxBytes: SUCCESS");
                sensorReady = true;
                // Enqueued while gattBusy is still set, so it does not start until the flag is
                // cleared below and runNextGattOp runs.
                enqueueGattOp(new Intent("SensorReady"));
            } else {
                if (fastAckRetries < 3) {
                    log("Write of fastAckRxBytes FAILED: Retrying");

                    // The retry is queued after one second without blocking the calling thread.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            enqueueGattOp(new Intent("SendFastACK"));
                            runNextGattOp();
                        }
                    }, 1000);
                } else {
                    log("Write of fastAckRxBytes: FAIL - Retry");
                    clearGatt();
                }
            }

            // Released after both outcomes of the write, so the queued SensorReady or a later step
            // can run.
            gattBusy = false;

            runNextGattOp();
        }

        /**
         * Synchronized on the thread object, the same monitor that guards the queue. Stores the
         * sensor's MAC and the BLE flag in VehicleSettings, then reports state 3, after which
         * isConnected returns true and sendMessage is accepted.
         */
        private synchronized void onSensorReady() {
            sensorReady = true;
            log("Sensor Ready " + Thread.currentThread().getId());

            VehicleSettings.getInstance().setSensorMacAddress(BluetoothSensorConnection.this.device.getAddress());
            VehicleSettings.getInstance().setLastConnectWasBle(true);

            setConnectionState(3);
        }

        /**
         * Retry loop for setup. While the state is not 3 and a GATT handle exists, it resends the
         * fast ack and schedules itself again after retryDelayMillis (3000 ms). In state 3 it only
         * reports state 3 again when VehicleManager is not yet initialized.
         */
        private void recheckSetup() {
            LvmLogger.debugTrace("Performing setup recheck");

            if (connectionState != 3) {
                LvmLogger.logError("Retrying FastAck");

                if (gatt != null) {
                    fastAckWritten = false;
                    sendFastAck();
                    handler.postDelayed(recheckRunnable, retryDelayMillis);
                } else {
                    log("GATT NULL OR NOT CONNECTED");
                }

            } else {
                if (connectionState == 2) {
                    handler.postDelayed(recheckRunnable, retryDelayMillis);
                } else {
                    LvmLogger.debugTrace("Recheck passed");

                    if (!VehicleManager.getOrCreateInstance().isInitialized()) {
                        log("Sending state change!!");
                        setConnectionState(3);
                    }
                }
            }
        }

        /**
         * Runs ten seconds after run() through timeoutRunnable. An unbonded device gets a new bond
         * attempt with the pin, and any state other than 3 at this point tears the session down
         * and reports state 7.
         */
        private void checkConnection() {
            log("Checking connection!!");

            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                device.setPin(pin.getBytes());
                if(!device.createBond()) {
                    log("BONDING FAILED INSTANTLY.");
                }
            }

            if (connectionState != 3) {
                log("Connection check failed -> Cancelling!!");
                cancel();
                setConnectionState(7);
            }
            else
                log("Connection check - passed");
        }

        /**
         * The copy of pendingBytes into txCharacteristic is made under writeLock; the write
         * request is issued after leaving the lock, and a refused request is only logged.
         */
        private void writeRxCharacteristic() {
            synchronized (writeLock) {
                byte[] data = Arrays.copyOfRange(pendingBytes, 0, pendingBytes.length);

                txCharacteristic.setValue(data);
            }

            if (!gatt.writeCharacteristic(txCharacteristic)) {
                LvmLogger.logError("Failure writing to Rx Characteristic");
            }
        }

        /**
         * Tears down the session: notifications off, GATT disconnected and closed, every pending
         * callback and message of this handler removed (including queue passes and timers), then
         * state 0.
         */
        public void cancel() {
            LvmLogger.debugTrace("Canceling sensor communication thread");

            if (gatt != null) {
                if (rxCharacteristic != null) {
                    gatt.setCharacteristicNotification(rxCharacteristic, false);
                }
                if (txCharacteristic != null) {
                    gatt.setCharacteristicNotification(txCharacteristic, false);
                }
                if (nameCharacteristic != null) {
                    gatt.setCharacteristicNotification(nameCharacteristic, false);
                }
                gatt.disconnect();
                gatt.close();
            }

            if (handler != null) {
                handler.removeCallbacks(recheckRunnable);
                handler.removeCallbacks(timeoutRunnable);
                handler.removeCallbacksAndMessages(null);
            }

            // Interrupts whichever thread the static field currently holds, which may be this one.
            if (sensorThread != null){
                sensorThread.interrupt();
            }

            setConnectionState(0);
        }

        /**
         * Requires state 3. The message is scrambled before it is written, and an empty message is
         * still sent after a log line. Returns true once the write has been attempted, even if the
         * GATT request was refused.
         */
        public boolean sendMessage(String message) {
            boolean nextMessage = true;

            if (message == null) {
                LvmLogger.debugTrace("Attempted to send null message to sensor");
                return false;
            } else if (message.isEmpty())
                LvmLogger.debugTrace("ATTEMPTED TO SEND EMPTY MESSAGE");

            if (!isConnected()){
                LvmLogger.logError("Attempted to send message to non-connected sensor! Stop it!");
                return false;
            }

            rxBytes.clear();

            pendingBytes = scrambleMessage(message);

            writeRxCharacteristic();

            return nextMessage;
        }

        /**
         * Sends the bytes as given, with no scrambling and no connection check; writeRaw uses it
         * for firmware data.
         */
        public void sendBytes(byte[] bytes) {
            rxBytes.clear();
            pendingBytes = bytes;

            writeRxCharacteristic();
        }

        public SensorThread(BluetoothDevice device) {
            this.device = device;
            // Main-looper handler: retries, rechecks and queue passes posted through it run on the
            // main thread.
            this.handler  = new Handler(Looper.getMainLooper());
            this.rxBytes = new ArrayList();
            this.writeLock = new Object();
            this.gattQueue = new ArrayList();

            recheckRunnable = new Runnable() {
                @Override
                public void run() {
                    recheckSetup();
                }
            };

            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    checkConnection();
                }
            };
        }

        /**
         * Reports state 2, arms the ten-second connection check, then starts the GATT connection
         * without auto-connect; the rest of setup is driven by gattCallback.
         */
        @Override
        public synchronized void run() {
            rxBytes.clear();

            setConnectionState(2);

            handler.postDelayed(timeoutRunnable, 10000);
            gatt = device.connectGatt(BDApplication.getAppContext(), false, gattCallback);
        }
    }

    /**
     * Shared loss path used by the disconnect callback and by disconnect(): it notifies observers,
     * reports state 6, logs the loss, and tells VehicleManager only if it was initialized.
     */
    private synchronized void handleConnectionLost() {
        LvmLogger.debugTrace("BlueTooth Connection lost");

        notifyObservers();
        setConnectionState(6);
        statusReporter.logMessage("Bluetooth connection lost");

        if (VehicleManager.getOrCreateInstance().isInitialized())
            VehicleManager.getOrCreateInstance().onDisconnected();
    }

    private void markAckReceived() { ackReceived = true; }

    /**
     * Reconnects to the device last stored by connect.
     */
    private void reconnect() {
        LvmLogger.debugTrace("Attempting to reconnect");
        connect(device);
    }

    /**
     * Appends a carriage return when the message has none, then delegates to the live thread. With
     * no thread it returns true without sending anything.
     */
    public boolean sendMessage(String message) {
        if (!message.contains("\r"))
            message += "\r";

        if (sensorThread != null) {
            return sensorThread.sendMessage(message);
        }

        return true;
    }

    /**
     * Each change is logged and broadcast locally as BT_EVENT, with the value in BT_STATE. States
     * 3, 0 and STATE_FAILED also unregister the pairing receiver; the catch covers the case where
     * connect never registered it.
     */
    synchronized void setConnectionState(int state) {
        statusReporter.logConnectionState(device.getAddress(), state, true);
        this.connectionState = state;

        Intent i = new Intent("BT_EVENT");
        i.putExtra("BT_STATE", state);
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).sendBroadcast(i);

        if (state == 3 || state == 0 || state == ConnectionBase.STATE_FAILED){
            try{
                BDApplication.getAppContext().unregisterReceiver(pairingReceiver);
            }
            catch (IllegalArgumentException ex){
                // Receiver was not registered
            }
        }
    }

    /**
     * User-driven disconnect: cancelling clears the GATT session and sets state 0, then the loss
     * path leaves the state at 6.
     */
    @Override
    public void disconnect() {
        log("Disconnecting from user intervention");
        cancelSensorThread();

        handleConnectionLost();
    }

    @Override
    public boolean isReady(){
        if (sensorThread != null)
            return ackReceived;

        LvmLogger.debugTrace("Unable to determine reception of ACK - thread null");
        return false;
    }

    /**
     * Only state 3 counts as connected.
     */
    @Override
    public synchronized boolean isConnected(){
        return connectionState == 3;
    }

    @Override
    public boolean write(byte[] message) {
        String strMessage = new String(message);

        if (!strMessage.contains("\r")){
            strMessage += "\r";
        }

        return sendMessage(strMessage);
    }

    /**
     * Leaves firmware-update mode and marks the acknowledgement as received, so isReady reports
     * true.
     */
    @Override
    public void reset(){fwUpdating = false; ackReceived = true;}

    /**
     * Enters firmware-update mode, which clears ackReceived, then writes the bytes unscrambled;
     * isReady stays false until a notification starting with 0xDE arrives.
     */
    @Override
    public void writeRaw(byte[] rawMessage){
        if (sensorThread == null)
            log("FW UPDATE CANNOT BE WRITTEN - NO SENSOR THREAD");
        else{
            startFwUpdate();
            LvmLogger.debugTrace("BTLE Writing: " + ObdUtils.toHexString(rawMessage));
            sensorThread.sendBytes(rawMessage);
        }

    }


    /**
     * Entry point with two phases. An unbonded device starts bonding and registers
     * pairingReceiver, which calls connect again when the bond completes. A bonded device gets a
     * fresh SensorThread after the old one is cancelled.
     */
    public void connect(BluetoothDevice device) {
        if (device != null)
            BluetoothSensorConnection.this.device = device;

        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            IntentFilter i = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
            i.setPriority(1000);
            // The pairing-request filter uses priority 1000, so this receiver is ordered ahead of
            // lower-priority receivers for that broadcast.
            BDApplication.getInstance().registerReceiver(pairingReceiver, i);

            IntentFilter a = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            BDApplication.getAppContext().registerReceiver(pairingReceiver, a);

            LvmLogger.debugTrace("Has not bonded, attempting to bond");
            setConnectionState(2);
            device.setPin(pin.getBytes());

            if(!device.createBond()) {
                log("Bonding Failed Instantly... ");
                setConnectionState(7);
            }
        } else {
            LvmLogger.debugTrace("Connecting to : " + device.getAddress());
            VehicleSettings.getInstance().setUseNewFw(true);

            // Restart connection
            if (sensorThread != null) {
                sensorThread.cancel();
                sensorThread.interrupt();
            }

            sensorThread = new SensorThread(device);
            // run is called directly rather than through start, so connectGatt is issued on the
            // calling thread and returns at once; the session then continues in gattCallback and
            // on the main-looper handler.
            sensorThread.run();
        }
    }

    /**
     * Encodes the message with the default charset and passes the bytes through
     * Utils.scrambleData; being protected, a subclass can override it.
     */
    protected byte[] scrambleMessage(String message) {
        return Utils.scrambleData(message.getBytes());
    }


    /**
     * Synchronized like setConnectionState, so readers see the latest value.
     */
    public synchronized int getConnectionState() {

        return connectionState;
    }
}
