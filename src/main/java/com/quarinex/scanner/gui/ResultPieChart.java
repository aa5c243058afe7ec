/*
 * Renders a classification result as a donut chart, with one slice per recognition sized by its
 * confidence in percent. createDataSet builds the entries and their colors and pads the total up
 * to 100 with a remainder slice. applyData then reconfigures the chart and installs the data.
 * setResult and setRecognitions draw all slices, while getSliceColor draws one chosen recognition
 * against a transparent remainder and returns that slice's color.
 */
package com.quarinex.scanner.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;
import com.quarinex.horsescanner.R;
import com.quarinex.scanner.ai.siwalu.ClassificationResult2;

import breeds.BreedDetails;
import data.Recognition;
import data.RecognitionList;
import data.RecognitionResult;
import history.HistoryEntryResolverFactory;
import util.Logger;

import java.util.ArrayList;

public class ResultPieChart extends PieChart {
    private static String TAG = "ResultPieChart";

    /**
     * Shared by all instances. Each flag switches one display feature, read in createEntry,
     * configureChart or applyData.
     */
    private static boolean showValues = false;
    private static boolean drawEntryLabels = false;
    private static boolean drawIcons = false;
    private static boolean drawCenterText = false;
    private static boolean legendEnabled = false;

    public ResultPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareChart() {}

    /**
     * Requires at least one color per entry. It sums the entry values and, if the total is below
     * 100, appends a slice for the difference. The remainder color is inserted at index
     * entries.size() so it pairs with the new entry even when colors is longer. Entries of 62.5
     * and 20 get a 17.5 slice; totals of 100 or more get none.
     */
    private void addRemainderEntry(
            ArrayList<PieEntry> entries, ArrayList<Integer> colors, Integer remainderColor)
    {
        if (colors.size() < entries.size()) {
            throw new IllegalArgumentException(
                    "Need at least one color for each existing data entry.");
        }

        float usedUpPercent = 0.0f;
        for (PieEntry entry : entries) {
            usedUpPercent += entry.getValue();
        }

        if (usedUpPercent < 100) {
            float remainderPercent = 100 - usedUpPercent;
            colors.add(entries.size(), remainderColor);
            entries.add(new PieEntry(remainderPercent));
        }
    }

    private PieEntry createEntry(Recognition recognition) {
        BreedDetails breed = recognition.breed();

        Drawable icon = null;
        // If the image fails to load, the failure is logged and the entry is created without an
        // icon.
        if (drawIcons && breed.getImage() != null) {
            try {
                Bitmap iconBitmap = breed.getImage().loadBitmap();
                if (iconBitmap != null) {
                    icon = new BitmapDrawable(getResources(), iconBitmap);
                }
            } catch (Exception e) {
                Logger.warn(TAG, "Failed to load breed image into drawable.");
                Logger.logException(e);
            }
        }

        // Add a new entry to the breed chart with the multiplied value.
        // This multiplication is to normalize the values to a total of 100 (also called percent).
        float value = (float) (recognition.getConfidence() * 100d);
        // For example, a confidence of 0.42 becomes a slice value of 42.
        return new PieEntry(value, breed.getDisplayName(), icon);
    }

    private PieDataSet createDataSet(RecognitionList recognitions) {
        ArrayList<PieEntry> entries = new ArrayList<>();

        // With no recognitions the chart still gets one entry, built from a substitute result of
        // confidence 1. It therefore fills the full 100, and no remainder is added.
        if (recognitions == null || recognitions.isEmpty()) {
            RecognitionResult unpredicted = new RecognitionResult("nothing", 1D);
            entries.add(createEntry(unpredicted));
        } else {
            for (Recognition recognition : recognitions) {
                entries.add(createEntry(recognition));
            }
        }

        // add remainder entry. We do this before we add a color to the dataset
        ArrayList<Integer> colors = getSliceColors(entries.size());
        // getSliceColors returns exactly one color per entry, so the remainder color lands right
        // after them.
        int remainderColor = getResources().getColor(R.color.pieChartUnpredictedConfidenceColor);
        addRemainderEntry(entries, colors, remainderColor);

        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setColors(colors);

        return dataSet;
    }

    /**
     * Runs on every data change: it removes the description and margins, draws a transparent hole
     * at 65 percent radius, fixes the start angle at 270 degrees, and turns off touch rotation and
     * tap highlighting so the chart only displays.
     */
    private void configureChart() {
        getDescription().setEnabled(false);
        setExtraOffsets(0, 0, 0, 0);

        // enable the hole in the middle
        setHoleColor(Color.TRANSPARENT);
        setDrawHoleEnabled(true);
        setCenterTextColor(getResources().getColor(R.color.colorPrimaryDark));
        setCenterTextSize(26f);
        setCenterText(getContext().getString(R.string.your_result));
        setTransparentCircleColor(Color.WHITE);
        setTransparentCircleAlpha(10);
        setHoleRadius(65f);
        setDrawCenterText(drawCenterText);
        setTransparentCircleRadius(0f);

        // disable rotation of the chart by touch
        setRotationAngle(270f);
        setRotationEnabled(false);
        setHighlightPerTapEnabled(false);

        // legend
        Legend l = getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);
        l.setEnabled(legendEnabled);

        // chart entry labels
        setDrawEntryLabels(drawEntryLabels);
        setEntryLabelColor(getResources().getColor(R.color.colorAccent));
        setEntryLabelTextSize(13f);
    }

    /**
     * prepareChart is an empty public hook here, called before the chart is reconfigured.
     */
    private void applyData(PieDataSet dataSet, boolean animated) {
        // prepare the chart for changing its data
        prepareChart();

        // configure the chart before adding the data
        configureChart();

        dataSet.setDrawIcons(drawIcons);
        dataSet.setIconsOffset(new MPPointF(0, 0));
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(0f);

        ChartData<IPieDataSet> pieData = new PieData(dataSet);
        pieData.setValueTextColor(Color.WHITE);
        pieData.setValueFormatter(new PercentFormatter());
        pieData.setValueTextSize(16f);
        pieData.setDrawValues(true);

        // While showValues is false, value drawing stays on but with a text size of 0, so no
        // percentages are visible.
        if (!showValues) {
            pieData.setValueTextSize(0);
        }

        setData(pieData);
        notifyDataSetChanged(); // notify chart data have changed
        invalidate();

        if (animated) {
            animateY(3000, Easing.EaseInSine);
        }
    }

    /**
     * The palette is four app colors followed by the library's JOYFUL_COLORS. A numColors above
     * the palette length makes subList throw, which limits how many slices can be colored. The
     * copy is a separate list that callers can extend.
     */
    public ArrayList<Integer> getSliceColors(int numColors) {
        ArrayList<Integer> colors = new ArrayList<>();

        colors.add(getResources().getColor(R.color.pieChartColor1));
        colors.add(getResources().getColor(R.color.pieChartColor2));
        colors.add(getResources().getColor(R.color.pieChartColor3));
        colors.add(getResources().getColor(R.color.pieChartColor4));

        for (int c : ColorTemplate.JOYFUL_COLORS) {
            colors.add(c);
        }

        return new ArrayList<>(colors.subList(0, numColors));
    }

    public Integer getSliceColor(int recognitionIndex, RecognitionList recognitions, boolean animated) {
        // A negative index always throws. The upper bound is checked only for a non-empty list,
        // because for null or empty input the substitute entry at index 0 is the only entry.
        if (recognitionIndex < 0 || (recognitions != null && !recognitions.isEmpty()
                && recognitionIndex > recognitions.size() - 1)) {
            throw new IllegalArgumentException("The given recognitionIndex is invalid.");
        }

        PieDataSet dataSet = this.createDataSet(recognitions);

        ArrayList<PieEntry> entries = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();

        // The index selects the same entry and color as in the full chart, so the returned color
        // matches that slice. For confidences 0.6 and 0.25 with index 1, the full set is 60, 25
        // and 15; this keeps 25 with the second color and adds a transparent 75.
        entries.add(dataSet.getEntryForIndex(recognitionIndex));
        colors.add(dataSet.getColor(recognitionIndex));
        addRemainderEntry(entries, colors, Color.TRANSPARENT);

        dataSet = new PieDataSet(entries, "");
        dataSet.setColors(colors);

        applyData(dataSet, animated);

        return colors.get(0);
    }

    public void setRecognitions(RecognitionList recognitions, boolean animated) {
        PieDataSet dataSet = this.createDataSet(recognitions);
        applyData(dataSet, animated);
    }

    public void setResult(ClassificationResult2 result, boolean animated) {
        RecognitionList recognitions = HistoryEntryResolverFactory.toRecognitions(result);
        // Converts the result to a RecognitionList first, so every public drawing path ends in
        // applyData.
        setRecognitions(recognitions, animated);
    }
}
