package com.sybedor.core.utilities.communication;

/**
 * How a module answered. Declared from weakest to strongest: a module keeps the state with the
 * highest ordinal seen across its commands, so the order of these constants matters.
 */
public enum ResponseState {
    Unknown,
    NoData,
    HasNakData,
    HasData
}
