// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not on Maven Central): only the members the app calls.
package com.github.mikephil.charting.components;

/** Holds the legend settings; the stand-in chart draws no legend. */
public class Legend {
    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }
    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private boolean drawInside, enabled = true;
    private float xEntrySpace, yEntrySpace, yOffset;

    /**
     * These settings are stored but cannot be read back here, unlike MPAndroidChart, whose Legend
     * has a getter for each.
     */
    public void setVerticalAlignment(LegendVerticalAlignment a) { verticalAlignment = a; }
    public void setHorizontalAlignment(LegendHorizontalAlignment a) { horizontalAlignment = a; }
    public void setOrientation(LegendOrientation o) { orientation = o; }
    public void setDrawInside(boolean b) { drawInside = b; }
    public void setXEntrySpace(float f) { xEntrySpace = f; }
    public void setYEntrySpace(float f) { yEntrySpace = f; }
    public void setYOffset(float f) { yOffset = f; }
    public void setEnabled(boolean b) { enabled = b; }
    public boolean isEnabled() { return enabled; }
}
