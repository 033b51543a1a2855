package app.connection

/**
 * The Bluetooth connection as handed to the scan tool screen's view model; the connection
 * singleton implements it.
 */
interface BluetoothStateProvider
