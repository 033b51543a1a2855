/*
 * Declares an empty abstract class with no fields, methods or behavior.
 */
package com.sybedor.miravik.vehicle.edmunds;

public abstract class EdmundsBase {
}
