// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// the sign class ValueSignMapper puts a value in.
package com.rentavan.charts;

enum SignCategory {
    POSITIVE, NON_POSITIVE
}
