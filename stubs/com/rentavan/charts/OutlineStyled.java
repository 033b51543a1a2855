// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// a style that carries an outline colour, 0 for none.
package com.rentavan.charts;

interface OutlineStyled {
    int getOutlineColor();
}
