// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not on Maven Central): only the members the app calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.PieEntry;

public interface IPieDataSet {
    int getEntryCount();
    PieEntry getEntryForIndex(int index);
    int getColor(int index);
    float getSliceSpace();
}
