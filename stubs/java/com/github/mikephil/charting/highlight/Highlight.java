/*
 * Stand-in for MPAndroidChart's highlight (the chart library is not served here): which entry of
 * the chart is selected.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final int index;

    public Highlight(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
