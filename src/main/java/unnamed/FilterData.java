/*
 * Pairs a filter message with an array of index values.
 */
package unnamed;

import postoffice.FilterMessage;

public class FilterData {
    FilterMessage message;
    int[] indices;
}
