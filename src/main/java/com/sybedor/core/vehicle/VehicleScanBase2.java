/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.sybedor.core.vehicle;

public abstract class VehicleScanBase2
{
}
