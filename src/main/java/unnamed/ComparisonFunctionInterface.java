/*
 * Contract for a yes-or-no comparison of two arrays of doubles.
 */
package unnamed;

public interface ComparisonFunctionInterface {

  public boolean compareValues(double[] value1, double[] value2);

}
