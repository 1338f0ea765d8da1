package trends;

/**
 * How the month trends combine a day's values into one point; the order is the order of the filter
 * dialog's options.
 */
public enum AggregateType {
    /**
     * A new value needs a matching dialog option at the same position.
     */
    AVERAGE,
    HIGHEST,
    LOWEST
}
