package com.sybedor.miravik.bdwidget;

/**
 * How a live-data widget shows its PID. The ordinal is the display type a BDPid stores:
 * 0 graph, 1 gauge, 2 digital (alphanumeric), 3 text.
 */
public enum BDWidgetType {
    GRAPH,
    GAUGE,
    DIGITAL,
    TEXTUAL
}
