/*
 * Stand-in for MPAndroidChart's pie data set (the chart library is not served here): the slices,
 * their colours (taken in turn), the gap between slices and how far a selected slice stands out.
 * Values are never drawn on the stand-in chart.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {

    final List<PieEntry> entries;
    final List<Integer> colors = new ArrayList<Integer>();
    float sliceSpace;
    float selectionShift;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
    }

    public void setSliceSpace(float degrees) {
        this.sliceSpace = degrees;
    }

    public void setSelectionShift(float pixels) {
        this.selectionShift = pixels;
    }

    public void setColors(List<Integer> colors) {
        this.colors.clear();
        this.colors.addAll(colors);
    }

    public void setDrawValues(boolean draw) {
    }
}
