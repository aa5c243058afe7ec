// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not on Maven Central): only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet implements IPieDataSet {
    private final List<PieEntry> entries;
    private final String label;
    /**
     * Starts empty, whereas the library's data sets start with one default color.
     */
    private List<Integer> colors = new ArrayList<>();
    private boolean drawIcons;
    private MPPointF iconsOffset = new MPPointF(0, 0);
    private float sliceSpace, selectionShift;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
        this.label = label;
    }

    public void setColors(List<Integer> colors) { this.colors = colors; }
    public void setDrawIcons(boolean drawIcons) { this.drawIcons = drawIcons; }
    public void setIconsOffset(MPPointF offset) { this.iconsOffset = offset; }
    /**
     * Stored as given, whereas the library clamps slice space to 0 to 20 and converts it from dp.
     */
    public void setSliceSpace(float space) { this.sliceSpace = space; }
    public void setSelectionShift(float shift) { this.selectionShift = shift; }

    @Override public int getEntryCount() { return entries.size(); }
    @Override public PieEntry getEntryForIndex(int index) { return entries.get(index); }
    /** Colors repeat when there are fewer colors than entries, as in the library. */
    @Override public int getColor(int index) { return colors.get(index % colors.size()); }
    @Override public float getSliceSpace() { return sliceSpace; }
}
