/*
 * Holds a filter with its id, name and description. The constructor leaves indices null.
 */
package unnamed;

public class FilterEntry {
    int id;
    String name;
    FilterInterface filter;
    String description;
    int[] indices;

    public FilterEntry(int id, String name, FilterInterface filter, String description) {
        this.id = id;
        this.name = name;
        this.filter = filter;
        this.description = description;
    }

}
