package com.sybedor.miravik.bdwidget;

/**
 * Size of a live-data widget in dashboard cells, columns x rows. The ordinal is what a BDPid
 * stores per orientation; UNSPECIFIED lets the widget pick its default.
 */
public enum BDWidgetSize {
    UNSPECIFIED,
    BDWidgetSize2x1,
    BDWidgetSize2x2,
    BDWidgetSize3x3,
    BDWidgetSize4x1,
    BDWidgetSize4x2,
    BDWidgetSize4x3,
    BDWidgetSize4x4,
    BDWidgetSize6x1,
    BDWidgetSize6x2,
    BDWidgetSize6x6
}
