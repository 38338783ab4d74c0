package unnamed;

public class ValueSpec implements Cloneable {
    /** the index of the short value */
    public short shortIndex;

    /** is the value enabled */
    public boolean enabled;

    /** the name of the value */
    public String name;

    /** the values */
    public Double[] values;

    /** holds enumeration values */
    public String[] labels;

    /** the description */
    public String description;

    /** clones the object */
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares the values and labels arrays with the original.
        return super.clone();
    }
}
