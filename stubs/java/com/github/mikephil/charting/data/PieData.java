/*
 * Stand-in for MPAndroidChart's pie data (the chart library is not served here): the one data set
 * a pie chart draws. Values are never drawn on the stand-in chart.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieData {

    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setDrawValues(boolean draw) {
    }

    public List<PieEntry> getEntries() {
        return dataSet.entries;
    }

    /**
     * The colour of the slice at the index: the set's colours in turn.
     */
    public int getColor(int index) {
        return dataSet.colors.get(index % dataSet.colors.size());
    }

    public float getSliceSpace() {
        return dataSet.sliceSpace;
    }

    public float getSelectionShift() {
        return dataSet.selectionShift;
    }
}
