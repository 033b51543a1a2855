/*
 * Scan-tool tiles; handleTileClick turns each click into a ScanToolEvent.
 */
package com.sybedor.miravik.scantool

enum class TileType {
    READ_CODES,
    CLEAR_CODES,
    SAVED_REPORTS,
    FREEZE_FRAME,
    SMOG_CHECK,
    MODE_6,
    MII_STATUS,
    VEHICLE_INFO,
    SERVICE
}
