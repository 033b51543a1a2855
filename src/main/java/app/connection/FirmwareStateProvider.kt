package app.connection

/**
 * The connected sensor's stored state as handed to the scan tool screen's view model;
 * VehicleSettings implements it.
 */
interface FirmwareStateProvider
