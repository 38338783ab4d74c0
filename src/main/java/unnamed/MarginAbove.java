package unnamed;

/**
 * A page's own group comparison (site/operators-class.html): the group's values are Profit and
 * Sales, and a store matches when its profit is above the entry's share of its sales.
 */
public class MarginAbove implements ComparisonFunctionInterface {
  public boolean compareValues(double[] values, double[] shares) {
    return values[0] > shares[0] * values[1];
  }
}
