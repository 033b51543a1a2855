// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// whether a shape is drawn with an outline (OutlineStyleSelector).
package com.rentavan.charts;

enum OutlineRenderStyle {
    OUTLINED, NO_OUTLINE
}
