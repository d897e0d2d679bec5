package app.overview;

/**
 * The overview panel for a panel's type (its "type" attribute), or null for a type it doesn't know.
 */
final class PanelFactory {

    private PanelFactory() {
    }

    static BasePanel createPanel(String type) {
        switch (type) {
            case "DOORS":
                return new DoorsPanel();
            case "IMAGE":
                return new ImagePanel();
            case "PARAGRAPH":
                return new ParagraphPanel();
            case "READ_OUT":
                return new ReadOutPanel();
            case "GOAL_CHART":
                return new GoalChartPanel();
            case "LINE_CHART":
                return new LineChartPanel();
            case "PIE_CHART":
                return new PieChartPanel();
            case "INPUT":
                return new InputPanel();
            default:
                return null;
        }
    }
}
