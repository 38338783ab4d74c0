/*
 * Computes one aggregate (min, max, mean, mode, median, variance, stdev, count or sum) of a value
 * over a node tree and stores it on each group node as data named after the output field. init
 * reads the operation, source value and options, prepare takes the tree root, and run picks the
 * recursive routine for the operation. Each routine fills a group's children before the group
 * itself and treats Double.NEGATIVE_INFINITY as a missing value; a group whose result stays
 * missing has its entry removed.
 */
package unnamed;

import java.util.Arrays;
import java.util.Date;

public class BasicAggregates extends DynamicDataFunction {

	/**
	 * Matched case-sensitively in run; a name that matches no branch leaves the tree untouched.
	 */
	String operation;
	String sourceName; 
	String outputName; 
	String label;
	/**
	 * Stays -1 when no source is given or it is not found, and then every operation except count
	 * returns without writing anything.
	 */
	int valueIndex = -1;
	boolean includeNoValue = false;
	/**
	 * Written to a group before its children are processed, then replaced by the Double result or
	 * removed, so it is what the entry holds while the subtree is being computed.
	 */
	String workingString;
	
	// state for the computation passes
	NodeInterface root;

	/**
	 * Must be called before run, which starts every pass from this root.
	 */
	public void prepare (HCDataInterface tree) {
		this.root = tree.getRoot ();
	}

	public void run () {
		Date start, end;

		start = new Date ();

		if (operation.equals ("min"))
			applyMin (root, valueIndex, outputName, workingString);
		else
			if (operation.equals ("max"))
				applyMax (root, valueIndex, outputName, workingString);
			else
				if (operation.equals ("mode"))
					applyMode (root, valueIndex, outputName, workingString, includeNoValue);
				else
					if (operation.equals ("mean")) 
						applyMean (root, valueIndex, outputName, workingString);
					else
						if (operation.equals ("median")) 
							applyMedian (root, valueIndex, outputName, workingString, includeNoValue);
						else
							if (operation.equals ("variance"))
								applyVariance (root, valueIndex, outputName, workingString);
							else
								if (operation.equals ("stdev"))
									applyStdev (root, valueIndex, outputName, workingString);
			    					else
								        if (operation.equals ("count"))
								            applyCount (root, outputName);
								        else
								            if (operation.equals ("sum"))
								                applySum (root, valueIndex, outputName,workingString);
		end = new Date ();
	}

	/**
	 * Returns null when init got no source name, as for a count with only an operation parameter.
	 */
	public String [] getSourceDataNames () {
		String [] names = new String [1];
		names [0] = sourceName;
		if (sourceName == null)
			return null;
		else 
			return names;
	}

	/**
	 * Parameters are laid out as [1] the operation, [2] the source value name, then keyword=value
	 * options such as includeNoValue=true or workingString=....
	 */
	public void init (String fieldName, String [] parameters,
		HCDataInterface dataTest) {
		operation = parameters [1].trim ();
		if (parameters.length > 2) {
			sourceName = parameters [2];
                        valueIndex = dataTest.getValueIndex(parameters[2]);
			if (valueIndex < 0)
				System.err.println
					("ERROR: in BasicAggregates - can't find value_name "+
					 parameters [2]);
		}
		outputName = fieldName;
		String element;
		int firstEqualsCharIndex;
		String value;
		String keyword;
		for (int i=3; i<parameters.length; i++) {
			element = parameters [i].trim ();
			firstEqualsCharIndex = element.indexOf ('=');
			// Splits at the first '=', so "workingString=a=b" gives keyword "workingString" and
			// value "a=b".
			value = element.substring (firstEqualsCharIndex+1);
			keyword = element.substring (0, firstEqualsCharIndex);
			if (keyword.equalsIgnoreCase ("includeNoValue")) {
				this.includeNoValue = 
					value.equalsIgnoreCase ("true");
			}
			else 
				if (keyword.equalsIgnoreCase ("workingString"))
					this.workingString = value;
		}
	}

	public static String [] introspect () {
		return null;
	}

	private static void applyMin (NodeInterface root, int dataIndex,
	                                    String name, String found) {
		applyExtreme (root, dataIndex, name, found, true);
	}

	private static void applyMax (NodeInterface root, int dataIndex,
	                                    String name, String found) {
		applyExtreme (root, dataIndex, name, found, false);
	}

	private static void applyMean (NodeInterface root, int dataIndex,
	                                    String name, String found) {
		applyStatistic (root, dataIndex, name, found, MEAN, false);
	}

	private static void applyMode (NodeInterface root, int dataIndex,
	                                    String name, String found, boolean includeNoValue) {
		applyStatistic (root, dataIndex, name, found, MODE, includeNoValue);
	}

	private static void applyMedian (NodeInterface root, int dataIndex,
	                              String name, String found, boolean includeNoValue) {
		applyStatistic (root, dataIndex, name, found, MEDIAN, includeNoValue);
	}

	private static void applyVariance (NodeInterface root, int dataIndex,
	                              String name, String found) {
		applyStatistic (root, dataIndex, name, found, VARIANCE, false);
	}

	private static void applyStdev (NodeInterface root, int dataIndex,
	                                    String name, String found) {
		applyStatistic (root, dataIndex, name, found, STDEV, false);
	}

	private static void applyCount (NodeInterface root, String name) {
           countLeaves (root, name);
	}

	private static void applySum (NodeInterface root, 
                  int dataIndex, String name, String found) {
           accumulateSum (root, dataIndex, name, found);
	}

        private static final int MEAN = 1;
	private static final int MODE = 2;
	private static final int MEDIAN = 3;
	private static final int VARIANCE = 4;
        private static final int STDEV = 5;
        private static final int SUM = 8;

	/**
	 * Post-order: group children are summed first and their stored Double is read back, while leaf
	 * children give their value directly. Missing values are skipped, so children 2, -Inf and 5
	 * give 7; if none is present the entry is removed.
	 */
	private static void accumulateSum (NodeInterface root,
	                                       int dataIndex, String name, String found) {
		boolean leafGroups;
		NodeInterface [] children;
		double sum, childValue;
		if (dataIndex < 0)
			return;
		root.putData (name, found);
		children = root.getChildren ();
		if (children == null || children.length == 0) {
			root.removeData (name);
			return;
		}
		// The first child decides for all children whether they are groups or leaves.
		leafGroups = children[0].isGroup ();
		sum = Double.NEGATIVE_INFINITY;
	    for (int i = 0; i < children.length; i++) {
				if (leafGroups) {
					accumulateSum (children [i], dataIndex, name, found);
					try {
                                                // A child whose entry was removed yields null here,
                                                // and the resulting exception turns it into a
                                                // missing value.
                                                childValue = ((Double) (children [i].getData (name))).
                                            doubleValue ();
                                        }
					catch (Exception e) {
						childValue = Double.NEGATIVE_INFINITY;
					}
				}
				else
					childValue = children [i].getValue (dataIndex);
				if (childValue != Double.NEGATIVE_INFINITY)
					if (sum == Double.NEGATIVE_INFINITY)
						sum = childValue;
					else 
						sum += childValue;
				// Children after the first auto group are not visited.
				if (children [i].isAutoGroup ())
					break;
                        }
			if (sum == Double.NEGATIVE_INFINITY)
				root.removeData (name);
			else
				root.putData (name, new Double (sum));
	}

        /**
         * Stores the leaf count of every group, recursing only while the children are groups; it
         * needs no source value and does not stop at auto groups.
         */
        private static void countLeaves (NodeInterface root,
                                          String name) {
                root.putData (name, new Double(root.getLeafCount()));
                NodeInterface[] children = root.getChildren();
                if (children != null && children.length > 0) {
                   if (children[0].isGroup()) {
                       for (int i=0; i<children.length; i++) {
                           countLeaves(children[i], name);
                       }
                   }
                }
        }

	private static void applyExtreme (NodeInterface root,
	                                       int dataIndex, String name, String found, boolean min) {
		boolean leafGroups;
		NodeInterface [] children;
		double extreme, childValue;
		if (dataIndex < 0)
			return;
		root.putData (name, found);
		children = root.getChildren ();
		if (children == null || children.length == 0) {
			root.removeData (name);
			return;
		}
		leafGroups = children[0].isGroup ();
		extreme = Double.NEGATIVE_INFINITY;
	    for (int i = 0; i < children.length; i++) {
				if (leafGroups) {
					applyExtreme (children [i], dataIndex, name, found, min);
					try {
						childValue = ((Double) (children [i].getData (name))).
							doubleValue ();
					}
					catch (Exception e) {
						childValue = Double.NEGATIVE_INFINITY;
					}
				}
				else
					childValue = children [i].getValue (dataIndex);
				// The last clause makes the first present value the start, so min over 4, -Inf, 2
				// takes 4 and then 2.
				if (childValue != Double.NEGATIVE_INFINITY &&
					(min && childValue < extreme ||
					!min && childValue > extreme || 
					extreme == Double.NEGATIVE_INFINITY))
					extreme = childValue;
				if (children [i].isAutoGroup ())
					break;
			}
			if (extreme == Double.NEGATIVE_INFINITY)
				root.removeData (name);
			else
				root.putData (name, new Double (extreme));
	}

	/**
	 * Recursion first stores each child group's own statistic, then collectValues gathers all leaf
	 * values below that child into one array for this group, so a statistic is always taken over
	 * leaves, never over the children's results.
	 */
	private static void applyStatistic (NodeInterface root,
	                                    int dataIndex, String name, String found, int statistic,
	                                    boolean includeNoValues) {
		boolean leafGroups;
		NodeInterface [] children;
		double statValue;
		double [] values;
		int valuesIndex;
		double [] meanvar = new double [2];
		if (dataIndex < 0)
			return;
		root.putData (name, found);
		children = root.getChildren ();
		if (children == null || children.length == 0) {
			root.removeData (name);
			return;
		}
		leafGroups = children[0].isGroup ();
		valuesIndex = 0;
		// Pre-filled with -Inf so slots never written read as missing in the mean and variance
		// passes.
		values = new double [root.getLeafCount ()];
		Arrays.fill (values, Double.NEGATIVE_INFINITY);
	    for (int i = 0; i < children.length; i++) {
				if (leafGroups) {
					applyStatistic (children [i], dataIndex, name, found,
						statistic, includeNoValues);
					valuesIndex = collectValues (values, valuesIndex,
						children [i], dataIndex);
					if (children [i].isAutoGroup ())
						break;
				}
				else {
					values [valuesIndex++] = children [i].getValue (dataIndex);
				}
			}
			statValue = Double.NEGATIVE_INFINITY;
			switch (statistic) {
				case MEAN:
					// result[1] holds the mean and result[0] the variance.
					computeMeanVariance (values, meanvar, true);
					statValue = meanvar [1];
					break;
				case STDEV:
					computeMeanVariance (values, meanvar, false);
					// A missing variance stays missing instead of going through the square root.
					if (meanvar [0] == Double.NEGATIVE_INFINITY)
						statValue = Double.NEGATIVE_INFINITY;
					else
						statValue = Math.sqrt (meanvar [0]);
					break;
				case VARIANCE:
					computeMeanVariance (values, meanvar, false);
					statValue = meanvar [0];
					break;
				case MODE:
					// Only the first valuesIndex slots, those actually filled, take part in mode
					// and median.
					statValue = computeMode (values, valuesIndex, includeNoValues);
					break;
				case MEDIAN:
					statValue = computeMedian (values, valuesIndex, includeNoValues);
					break;
			}
			if (statValue == Double.NEGATIVE_INFINITY)
				root.removeData (name);
			else
				root.putData (name, new Double (statValue));
	}

	/**
	 * One pass over the present values with running updates of the mean and the sample variance
	 * (divisor n-1). For 2, 4, 6: the first two give mean 3 and variance 2; then with count 3 the
	 * mean becomes (2*3+6)/3 = 4 and the variance ((1*2) + 3*(6-4)^2/2)/2 = 4.
	 */
	private static void computeMeanVariance (double [] values, double [] result,
	                                         boolean meanOnly) {
		int count;
		int index, lastIndex;
		// An array of one slot gives that value as the mean, even if it is -Inf.
		if (values.length < 2) {
			result [0] = result [1] = Double.NEGATIVE_INFINITY;
			if (values.length == 1)
				result [1] = values [0];
			return;
		}
		// lastIndex is the first present value and index the second; with just one present value
		// the mean is that value and the variance is missing.
		lastIndex = nextValid (-1, values);
		if ((index = nextValid (lastIndex, values)) == -1) {
			result [0] = result [1] = Double.NEGATIVE_INFINITY;
			if (lastIndex != -1)
				result [1] = values [lastIndex];
			return;
		}
		count = 2;
		result [1] = (values [lastIndex] + values [index]) / 2d;
		double diff = values [index] - result [1];
		result [0] = count * diff * diff;
		count++;
		for (int i = index + 1; i < values.length; i++)
			if (values [i] != Double.NEGATIVE_INFINITY) {
				result [1] = ((count - 1d) * result [1] + values [i]) / count;
				result [0] = ((count - 2d) * result [0] + 
					count * (values [i] - result [1]) * (values [i] - result [1]) /
					(count - 1d)) /
					(count - 1d);
				count++;
			}
	}


	/** return the next index greater than 'index' that holds
	  * a data value other than -Inf, -1 if none exists */
	private static int nextValid (int index, double [] values) {
		// Starting from -1 returns the first present index.
		do {
			index++;
		} while (index < values.length &&
			values [index] == Double.NEGATIVE_INFINITY);
		if (index == values.length)
			return -1;
		else
			return index;
	}

	// return the index after the last index of the node in the array
	private static int collectValues (double [] values, int index,
		NodeInterface node, int dataIndex) {
		boolean leaves = false;
		NodeInterface [] nodes = node.getChildren ();
		if (nodes [0].isGroup ())
			leaves = true;
		for (int i = 0 ; i < nodes.length ; i++)
			if (leaves) {
				if (!nodes [i].isAutoGroup ())
					index = collectValues (values, index, nodes [i], dataIndex);
			}
			else
				values [index++] = nodes [i].getValue (dataIndex);
		return index;
	}

	/**
	 * Sorts the first count slots fully, so equal values sit together and missing values come
	 * first, then counts runs; a tie keeps the earlier run. Without incNoValues a -Inf mode yields
	 * to the next run: -Inf, -Inf, -Inf, 3 gives 3.
	 */
	private static double computeMode (double [] values, int count,
	                                   boolean incNoValues) {
		double modeValue = Double.NEGATIVE_INFINITY;
		int modeCount = 0;
		double currVal;
		int currCount = 0;
		quickSelect (values, 0, count - 1, count / 2, false);
	
		modeValue = values [0];
		modeCount = 0;
		currVal = values [0];
		currCount = 0;
	    for (int i = 0; i < count; i++)
			if (values [i] == currVal)
				currCount++;
			else {
				if (currCount > modeCount ||
						!incNoValues && modeValue == Double.NEGATIVE_INFINITY) {
					modeCount = currCount;
					modeValue = currVal;
				}
				currCount = 1;
				currVal = values [i];
		        }
		// the last run of equal values also counts
		if (currCount > modeCount ||
				!incNoValues && modeValue == Double.NEGATIVE_INFINITY)
			modeValue = currVal;
                                return modeValue;
	}

	/**
	 * With incNoValues the missing values take part and sort lowest, so the median may come out
	 * -Inf, which the caller then removes.
	 */
	private static double computeMedian (double [] values, int count,
	                                     boolean incNoValues) {
		double median = Double.NEGATIVE_INFINITY;
		if (!incNoValues) {
			// the values that are set move to the front, and they alone are counted
			int set = 0;
			// Packs the present values to the front: 7, -Inf, 1, 3 becomes 7, 1, 3 with count 3,
			// and the median is then 3.
			for (int i = 0; i < count; i++)
				if (values [i] != Double.NEGATIVE_INFINITY)
					values [set++] = values [i];
			if ((count = set) == 0)
				return median;
		}
		int middle = (int) Math.floor (count / 2d);
		// compute the middle value using quick select
		quickSelect (values, 0, count - 1, middle, true);
		// True only for an odd count.
		if (count / 2d - middle != 0)
			median = values [middle];
		else {
			// After the first select every slot below middle holds a smaller or equal value, so
			// selecting the top of that part finds the lower middle: 1, 2, 3, 4 gives (2+3)/2 =
			// 2.5.
			quickSelect (values, 0, middle - 1, middle - 1, true);
			median = (values [middle - 1] + values [middle]) / 2d;
		}
                return median;
	}

	/** Quick select: moves the k-th smallest value into place (sorts the
	  * whole range when median is false). */
	private static void quickSelect (double [] values, int left, int right,
	                                 int k, boolean median) {
		int i, j;
		double pivot;
		// Ranges of fewer than nine entries go straight to insertion sort.
		if (left + 8 <= right) {
			pivot = pivot (values, left, right);
			i = left; j = right - 1;
			// loop (won't go out of bounds thx to the three-way sort)
			for ( ; ; ) {
				while (values [++i] < pivot) { }
				while (values [--j] > pivot) { }
				if (i < j)
					swap (values, i, j);
				else
					break;
			}
			// Puts the pivot from right-1 into its final sorted position i.
			swap (values, i, right - 1);
			// When selecting, only the side that holds k is searched further, and i == k ends the
			// search; when sorting, both sides are.
			if (!median || i > k)
				quickSelect (values, left, i - 1, k, median);
			if (!median || i < k)
				quickSelect (values, i + 1, right, k, median);
		}
		else
			insertionSort (values, left, right);
	}

	/** Return the median of the first, last, and middle values */
	private static double pivot (double [] values, int left, int right) {
		// Afterwards values[left] <= pivot <= values[right], and these two ends stop the scans in
		// quickSelect.
		int center = (left + right) / 2;
		// three-way sort
		if (values [center] < values [left])
			swap (values, left, center);
		if (values [right] < values [left])
			swap (values, left, right);
		if (values [right] < values [center])
			swap (values, center, right);
		// put the pivot at the next-to-last position
		swap (values, center, right - 1);
		// return the pivot
		return values [right - 1];
	}

	/** Swap two entries in an array of doubles. */
	private static void swap (double [] values, int index1, int index2) {
		double temp = values [index1];
		values [index1] = values [index2];
		values [index2] = temp; 
	}

	/** Internal insertion sort routine for quickSelect. */
	private static void insertionSort (double [] values, int left,
	                                   int right) {
		double temp;
		int j;
		// Each entry moves left past the larger ones before it, so the range left..right ends in
		// ascending order.
		for (int p = left + 1; p <= right; p++) {
			temp = values [p];
			for (j = p; j > left && temp < values [j - 1]; j--)
				values [j] = values [j - 1];
			values [j] = temp;
		}
	}
}
