// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not on Maven Central): only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Holds a single data set, whereas the library's ChartData keeps a list of them.
 */
public abstract class ChartData<T> {
    protected final T dataSet;
    private int valueTextColor;
    private float valueTextSize;
    private boolean drawValues = true;
    private ValueFormatter valueFormatter;

    protected ChartData(T dataSet) { this.dataSet = dataSet; }

    public T getDataSet() { return dataSet; }
    public void setValueTextColor(int color) { valueTextColor = color; }
    public void setValueTextSize(float size) { valueTextSize = size; }
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public void setValueFormatter(ValueFormatter f) { valueFormatter = f; }
    public int getValueTextColor() { return valueTextColor; }
    public float getValueTextSize() { return valueTextSize; }
    public boolean isDrawValuesEnabled() { return drawValues; }
    public ValueFormatter getValueFormatter() { return valueFormatter; }
}
