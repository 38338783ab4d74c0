/*
 * Declares what a group source loader offers: loading a source into an applet, building a
 * GroupNode from a source, attaching nodes to a root, reading values and field names, and checking
 * a group against a range pair.
 */
package unnamed;

public interface GroupSourceLoader {
    public static final int SOURCE_NONE = 0;
    public static final int DEFAULT_WIDTH = 20;
    public static final int MODE_DEFAULT = 0;
    public static final String GROUP_SOURCE = "GROUP_SOURCE";
    public static final String ALIGN_CENTER = "center";
    public static final String AUTO_ENUM_LIST = "{AUTO_ENUM_LIST}";
    static final int DEFAULT_PRECISION = 6;
    /**
     * NO_VALUE is -1, the same starting value GroupNode gives its index fields.
     */
    static final int NO_VALUE = -1;
    
    void loadInto(
        String groupSourceURL,
        FieldApplet applet,
        TextReplacer replacer
    ) throws Exception;
    
    GroupNode createGroup(
        String groupSourceURL,
        FieldApplet applet
    ) throws Exception;

    void addNode(
        String groupSourceURL,
        DataNode root
    );

    String [] getGroupValueNames(
        GroupNode group
    );
    
    boolean isInRange(
        double [] ranges,
        GroupNode group
    );

    Object [] readValues(
        String url,
        FieldApplet applet
    ) throws Exception;

    String [] getFieldNames(
        String sourceURL
    );
}
