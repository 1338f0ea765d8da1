package trends;

/**
 * The month trends chart that a filter dialog is for; its name titles the dialog.
 */
public enum FilterChartType {
    /**
     * Renaming a constant changes the dialog title.
     */
    MEALS,
    BREATH,
    SYMPTOMS
}
