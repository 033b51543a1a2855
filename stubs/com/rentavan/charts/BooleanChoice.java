// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// which of two choices a true or false condition selects (BooleanChoiceMapper).
package com.rentavan.charts;

enum BooleanChoice {
    WHEN_TRUE, WHEN_FALSE
}
