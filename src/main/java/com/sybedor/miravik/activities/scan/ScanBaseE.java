/*
 * An empty abstract class; it declares no fields, methods or constructors.
 */
package com.sybedor.miravik.activities.scan;

public abstract class ScanBaseE {
}
