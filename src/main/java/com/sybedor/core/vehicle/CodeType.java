package com.sybedor.core.vehicle;

/**
 * The three kinds of emission trouble codes read from the engine: confirmed, pending and
 * permanent.
 */
public enum CodeType {
    CONFIRMED,
    PENDING,
    PERM
}
