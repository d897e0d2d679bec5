package za.co.selvevo.connect.ghana.gui.widget.graph;

/**
 * The range a graph shows: the day's points, or the history points of the last months up to the
 * latest one.
 */
public enum GraphVariance {
    DAILY(0), MONTHLY(1), SEMI_YEARLY(6), YEARLY(12), FIVE_YEAR(60);

    /**
     * 0 for the day, which shows all its points.
     */
    public final int months;

    GraphVariance(final int months) {
        this.months = months;
    }
}
