/*
 * Stand-in for MPAndroidChart's highlight (the chart library is not served here): the selection
 * the chart hands its listener with the selected entry.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
}
