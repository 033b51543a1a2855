/*
 * Keeps one classic Bluetooth RFCOMM link to a device and moves bytes between it and
 * VehicleManager. connect() starts a ConnectThread that blocks on socket.connect(). On success
 * that thread calls connected(), which starts a ConnectedThread that reads until an IOException,
 * while other threads write through write(), writeBytes() and writeRaw(). Every change to the
 * state integer goes through setState(), which logs it and broadcasts it locally as "BT_EVENT"
 * with the number in "BT_STATE". The thread fields and state are guarded by this object's monitor.
 */
package app.connection;

import app.miravik.reports.AppContainer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.bluetooth.logging.BluetoothConnectionLogger;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.activities.ConnectingActivity;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.vehicle.VehicleManager;
import com.sybedor.miravik.vehicle.VehicleSettings;

import obd.ObdUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

public class BluetoothConnection extends ConnectionBase {
    private static final UUID secureUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID insecureUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Set by connect(). It is cleared by run() after a successful connect and by the cancel and
     * disconnect paths, but not by a failed connect.
     */
    private ConnectThread connectThread;
    /**
     * The reader for the open socket. Its run() compares itself with this field so that only the
     * current reader reports a lost connection.
     */
    private ConnectedThread connectedThread;
    private BluetoothConnectionLogger connectionStore = AppContainer.instance.getTroubleCodesStore();
    /**
     * Handles a local "CANCEL_BT" broadcast. It turns off the shared enabled flag, zeroes the
     * attempt counter, stops both threads with state 0, and asks ConnectingActivity to close.
     */
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LvmLogger.debugTrace("BT: CANCEL CONNECT");
            enabled = false;
            connectAttempts = 0;
            disconnect2();
            LocalBroadcastManager.getInstance(BDApplication.getAppContext()).sendBroadcast(new Intent(ConnectingActivity.dismissAction));
        }
    };
    /**
     * False from a raw write until a recognised acknowledgement or reset(). It is volatile because
     * the reader thread sets it while other threads read it through isReady().
     */
    private volatile boolean ready = true;
    private final BluetoothAdapter adapter;
    /**
     * Set together with ready=false by each raw write. While it is true, the reader treats
     * incoming bytes as acknowledgements rather than '>'-terminated messages.
     */
    private boolean userDisconnect;

    /**
     * Values used below: 0 after a disconnect, 2 while connecting, 3 connected (the only state in
     * which writes are sent), 6 after a lost link, and 7 after a failed connect.
     */
    private int state = 0;

    public BluetoothConnection() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        instance = this;
        // LocalBroadcastManager delivers on the main thread, so the receiver's disconnect2() call
        // waits for this object's lock like the other callers.
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).registerReceiver(cancelReceiver, new IntentFilter("CANCEL_BT"));
    }

    private void connectionFailed() {
        LvmLogger.debugTrace("BlueTooth Connection Failed");
        // Called from ConnectThread.run() when socket.connect() throws or the socket is null. Only
        // the state changes; the thread fields are left as they are.
        setState(7);

    }

    /**
     * Indicate that the connection was lost and notify observers.
     */
    private synchronized void connectionLost() {
        LvmLogger.debugTrace("BlueTooth Connection lost");
        // Observers receive Integer 6 before the state broadcast. VehicleManager is told only if
        // it has finished initialising.
        notifyObservers();
        setState(6);
        if (VehicleManager.getOrCreateInstance().isInitialized()) {
            VehicleManager.getOrCreateInstance().onDisconnected();
        }
    }

    /**
     * Set the current state of the connection and broadcast it
     *
     * @param state An integer defining the current connection state
     */
    synchronized void setState(int state) {
        // The local adapter's address is logged, not the remote device's. The value is then stored
        // and broadcast while the lock is still held.
        connectionStore.logConnectionState(adapter.getAddress(), state, false);
        connectionStore.logConnectionStateChange(state);
        this.state = state;
        Intent i = new Intent("BT_EVENT");
        i.putExtra("BT_STATE", state);
        LvmLogger.debugLog("Broadcasting state");
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).sendBroadcast(i);

    }

    /**
     * Stop all threads
     */
    public synchronized void disconnect2() {
        // Closing each socket is what makes a blocked connect() or read() throw. Because the
        // fields are nulled here, a reader that ends this way does not report a lost connection.
        if (connectThread != null) {
            LvmLogger.debugTrace("stopping connect thread");
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            LvmLogger.debugTrace("stopping connected thread");
            connectedThread.cancel();
            connectedThread = null;
        }
        setState(0);
    }

    /**
     * Write to the ConnectedThread in an unsynchronized manner
     *
     * @param out The bytes to write
     * @see ConnectedThread#writeScrambled(byte[])
     */

    public void writeBytes(byte[] out) {
        // Create temporary object
        ConnectedThread r;

        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            // Any state other than 3 drops the bytes silently.
            if (state != 3) return;
            r = connectedThread;
        }
        // The write runs outside the lock, so a slow socket write never holds the monitor that
        // setState() and the connect paths need.
        if (r != null) {
            r.writeScrambled(out);
        }
    }

    @Override
    public void broadcastDisconnected() {
        // Broadcasts state 5 without storing or logging it, so getState() keeps its previous
        // value.
        Intent i = new Intent("BT_EVENT");
        i.putExtra("BT_STATE", 5);
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).sendBroadcast(i);
    }

    @Override
    public synchronized void disconnect() {
        // Unlike disconnect2 this also interrupts the threads.
        LvmLogger.debugTrace("Disconnecting from user intervention");
        // cancel this process in its tracks
        if (connectThread != null) {
            // Interrupting as well as closing the socket distinguishes this from disconnect2().
            connectThread.interrupt();
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.interrupt();
            connectedThread.cancel();
            connectedThread = null;
        }
        //reset the status of the BluetoothDevice
        setState(0);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    /**
     * Called by every raw write. It puts the reader into acknowledgement mode and clears ready
     * until an acknowledgement or reset() restores it.
     */
    private void blockAutoReconnect() {
        this.userDisconnect = true;
        this.ready = false;
    }

    @Override
    public synchronized boolean isConnected() {
        return (state == 3);
    }

    @Override
    public boolean write(byte[] out) {
        // Returns false only when the state is not 3. An empty array still returns true with
        // nothing written. writeBytes() checks the state again because it can change between the
        // two locked reads.
        if (!isConnected()) return false;
        // Write the message out to the connected BluetoothDevice
        if (out.length > 0) {
            writeBytes(out);
        } else {
            LvmLogger.debugTrace("BTIO no data to write ");
        }
        return true;
    }

    @Override
    public void reset() {
        // Leaves acknowledgement mode, so the reader goes back to parsing '>'-terminated messages.
        ready = true;
        userDisconnect = false;
    }

    @Override
    public void writeRaw(byte[] out) {
        // Create temporary object
        ConnectedThread r;

        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (state != 3) return;
            r = connectedThread;
        }
        if (r != null) {
            // Sent as-is, without Utils.scrambleData, and switches the reader into acknowledgement
            // mode.
            r.writeAscii(out);
        }
    }

    private void allowWrite() {
        ready = true;
    }

    @Override
    public void notifyObservers() {
        // Observable sends nothing unless setChanged() is called first. The argument is always 6.
        this.setChanged();
        super.notifyObservers(Integer.valueOf(6));
    }

    /**
     * Cancel the connect and connected threads without changing the state.
     */
    public synchronized void cancelThreads() {
        // Used by the reader's error path before connectionLost(), so the state ends at 6 rather
        // than the 0 that disconnect2() would set.
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     *
     * @param address The BluetoothDevice to connect
     */
    public synchronized void connect(BluetoothDevice address, boolean secure) {
        VehicleManager vehicleManager = VehicleManager.getOrCreateInstance();
        // Active PIDs are cleared on every connect attempt, before any thread is touched.
        vehicleManager.clearActivePids();
        // Cancel any thread attempting to make a connection
        if (state == 2 && connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Start the thread to connect with the given BluetoothDevice
        connectThread = new ConnectThread(address, secure);
        // The thread starts before the state becomes 2. Its own setState call needs this lock, so
        // a quick failure's 7 cannot be overwritten by this 2.
        connectThread.start();
        this.device = address;
        setState(2);
    }


    public synchronized void connected(BluetoothSocket socket, BluetoothDevice
            device, final String socketType) {
        // Runs on the ConnectThread once its socket has connected.
        connectionStore.logMessage("BD Device connected");
        // Cancel the thread that completed the connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(socket, socketType);
        connectedThread.start();
        this.device = device;
        // The remote address is stored in VehicleSettings on each successful connection.
        VehicleSettings.getInstance().setSensorMacAddress(device.getAddress());
        // Send the name of the connected device back to the UI Activity
        Intent i = new Intent("BT_EVENT");
        // State 9 is broadcast with the device name but not stored. The setState(3) that follows
        // is what enables writes.
        i.putExtra("BT_STATE", 9);
        i.putExtra("device_name", device.getName());
        LocalBroadcastManager.getInstance(BDApplication.getAppContext()).sendBroadcast(i);
        setState(3);
    }

    /**
     * Return the current connection state.
     */
    public synchronized int getState() {
        return state;
    }

    /**
     * Runs the connect on its own thread because BluetoothSocket.connect() blocks until it
     * connects or fails.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;
        private String socketType;

        /**
         * secure chooses between an authenticated and an unauthenticated RFCOMM socket.
         */
        public ConnectThread(BluetoothDevice device, boolean secure) {
            this.device = device;
            BluetoothSocket tmp = null;
            // The socket stays null if creation throws, and run() then exits through its
            // NullPointerException handler, reporting state 7.
            socketType = secure ? "Secure" : "Insecure";

            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            try {
                if (secure) {
                    tmp = device.createRfcommSocketToServiceRecord(secureUuid);
                } else {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(insecureUuid);
                }
            } catch (IOException e) {
                LvmLogger.debugException("Socket Type: " + socketType + "create() failed", e);
            }
            socket = tmp;

        }

        /**
         * Closing the socket from another thread makes the blocked connect() in run() throw
         * IOException, which then reports state 7.
         */
        public synchronized void cancel() {
            LvmLogger.debugTrace("Canceling connect thread");
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                LvmLogger.logErrorWithThrowable("close() of connect " + socketType + " socket failed", e);
            }
        }

        @Override
        public void run() {
            LvmLogger.debugTrace("BEGIN mConnectThread SocketType:" + socketType);
            setName("ConnectThread" + socketType);

            // Always cancel discovery because it will slow down a connection
            adapter.cancelDiscovery();

            // Make a connection to the BluetoothSocket
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                socket.connect();
            } catch (IOException e) {
                // The socket is closed and state 7 is set. connectThread is left for the next
                // connect() or disconnect to clear.
                cancel();
                connectionFailed();
                return;
            } catch (NullPointerException e) {
                LvmLogger.debugLog("run method called after starting new connection thread");
                connectionFailed();
                return;
            }

            // Reset the ConnectThread because we're done
            synchronized (BluetoothConnection.this) {
                connectThread = null;
            }

            // Start the connected thread
            connected(socket, device, socketType);
        }

    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {

        /**
         * Matches an optional S, then any run of K or whitespace, then an optional D. For example,
         * "S" followed by 30 K characters is 31 long.
         */
        Pattern responsePattern = Pattern.compile("^S?[K\\s]*D?$");
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        public ConnectedThread(BluetoothSocket socket, String socketType) {
            LvmLogger.debugTrace("create ConnectedThread: " + socketType);
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                // If either call throws, both stream fields may stay null.
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                LvmLogger.logErrorWithThrowable("temp sockets not created", e);
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        public void cancel() {
            LvmLogger.debugTrace("Canceling connected thread");
            try {
                // Closing makes the read() blocked in run() throw IOException, which ends the
                // loop.
                socket.close();
            } catch (IOException e) {
                LvmLogger.logErrorWithThrowable("close() of connect socket failed", e);
            }
        }

        public void writeScrambled(byte[] buffer) {
            try {
                // Every normal write passes through Utils.scrambleData. Incoming messages go
                // through the same call in run().
                outputStream.write(Utils.scrambleData(buffer));
            } catch (IOException e) {
                LvmLogger.logErrorWithThrowable("Exception during write", e);
            }
        }

        public void writeAscii(byte[] buffer) {
            blockAutoReconnect();
            try {
                LvmLogger.debugTrace("BTIO Writing ASCII : " + ObdUtils.toHexString(buffer));
                outputStream.write(buffer);
            } catch (IOException e) {
                LvmLogger.logErrorWithThrowable("Exception during write", e);
            }
        }

        @Override
        public void run() {
            // buffer holds one read. myBuf accumulates reads until a whole message or
            // acknowledgement is present, and receivedCount is how many bytes it holds.
            byte[] buffer = new byte[1024];
            byte[] myBuf = new byte[1024];
            int bytes;
            final int offset = 0;

            int receivedCount = 0;

            // Keep listening to the InputStream while connected
            while (true) {
                try {

                    bytes = inputStream.read(buffer);
                    // userDisconnect is set by writeRaw(). From then on, reads are treated as
                    // firmware acknowledgements in one of two ways, depending on debugMode.
                    if (userDisconnect) {
                        if (debugMode) {
                            // If the new chunk would pass 1024 bytes, the held data is discarded
                            // first. For example, 1000 held plus 50 read gives 1050, so copying
                            // restarts at 0.
                            if (offset + receivedCount + bytes > myBuf.length) {
                                Arrays.fill(myBuf, (byte) 0);
                                receivedCount = 0;
                            }
                            System.arraycopy(buffer, 0, myBuf, offset + receivedCount, bytes);
                            receivedCount += bytes;

                            String ack = new String(myBuf, 0, receivedCount);
                            // Text that cannot be an acknowledgement clears the buffer. A match
                            // with an unrecognised length is kept, and the loop waits for more
                            // bytes.
                            if (responsePattern.matcher(ack).matches()) {
                                if (ack.startsWith("S")) {
                                    // Recognised forms are "S" alone (length 1), S plus 30 (length
                                    // 31), 30 without S (length 30), or anything ending in D.
                                    if (ack.length() == 1) {
                                        LvmLogger.debugTrace("Received Start ACK!");
                                    } else if (ack.length() == 31) {
                                        LvmLogger.debugTrace("Received Start + Packet ACK!");
                                    } else {
                                        continue;
                                    }
                                } else if (ack.length() == 30) {
                                    LvmLogger.debugTrace("Received Packet ACK!");
                                } else if (ack.endsWith("D")) {
                                    LvmLogger.debugTrace("Firmware update complete.");
                                } else {
                                    continue;
                                }
                                // Only a recognised acknowledgement re-enables writing; it also
                                // clears the buffer.
                                allowWrite();
                                Arrays.fill(myBuf, (byte) 0);
                                receivedCount = 0;
                            } else {
                                Arrays.fill(myBuf, (byte) 0);
                                receivedCount = 0;
                            }
                        } else {
                            // Each byte is logged, but only the first byte of this read is tested.
                            for (int i = 0; i < bytes; i++) {
                                LvmLogger.debugTrace(String.format("FW RECEIVED: byte[%d]: %02X", i, buffer[i]));
                            }
                            if ((buffer[0] & 0xFF) == 0xDE)// ACK starts with 0xDE
                            {
                                LvmLogger.debugTrace("FW RECEIVED ACK");
                                allowWrite();
                            }
                        }
                    } else {
                        // In normal mode, bytes accumulate until a '>' appears, with the same
                        // 1024-byte overflow reset as above.
                        if (offset + receivedCount + bytes > myBuf.length) {
                            Arrays.fill(myBuf, (byte) 0);
                            receivedCount = 0;
                        }
                        System.arraycopy(buffer, 0, myBuf, offset + receivedCount, bytes);
                        receivedCount += bytes;

                        String receivedString = new String(myBuf, 0, receivedCount);

                        //If message is complete
                        if (receivedString.contains(">")) {
                            // Everything up to and including the first '>' is copied out. For
                            // example, '>' at index 5 gives a 6-byte message.
                            int index=receivedString.indexOf(">");
                            if(index>=0){
                                index++;
                                byte[] data =new byte[index];
                                System.arraycopy(myBuf, 0, data, 0, index);
                                // The message passes through Utils.scrambleData, the same call
                                // used for outgoing data, before VehicleManager receives it.
                                byte unscrambled[] = Utils.scrambleData(data);
                                final String decodedMessage = new String(unscrambled);
                                LvmLogger.debugTrace("BTIO: Received: " + decodedMessage);
                                VehicleManager vehicleManager = VehicleManager.getOrCreateInstance();
                                vehicleManager.onDataReceived(unscrambled, unscrambled.length);
                                // The buffer is emptied after each delivered message.
                                receivedCount = 0;
                                Arrays.fill(myBuf, (byte) 0);
                            }
                        }
                    }
                } catch (IOException e) {
                    // Any read error ends the loop. If this is still the current reader, threads
                    // are cancelled and the loss is reported as state 6.
                    LvmLogger.logErrorWithThrowable("disconnected: " + e.getMessage() + e.getStackTrace(), e);
                    // The identity check means a reader whose socket was closed by connect(),
                    // connected() or a disconnect, and which was replaced or nulled there, exits
                    // silently.
                    synchronized (BluetoothConnection.this) {
                        if (connectedThread == this) {
                            cancelThreads();
                            connectionLost();
                        }
                    }
                    break;
                }
            }
        }
    }
}
