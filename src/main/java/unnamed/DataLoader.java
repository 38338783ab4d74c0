package unnamed;

/**
 * DataLoader loads data into a TreeMapGenerator.
 */
public interface DataLoader {
    /**
     * load the group source
     * @param applet a FieldApplet instance
     * @param tree a TreeMapGenerator instance
     * @param replaceData true if loaded data should replace existing data
     * @param dataURL a filename URL
     * @param mainCategory the main category
     * @return the number of elements loaded
     */
    public int loadGroup(FieldApplet applet, TreeMapGenerator tree,
            boolean replaceData, String dataURL, String mainCategory);

    /**
     * load the data.
     * @param applet a FieldApplet instance
     * @param tree a TreeMapGenerator instance
     * @param replacer a TextReplacer instance
     * @param keyIndex the key to use
     * @param valueStartIndex the value to use
     * @param keyTable an array of keys
     * @param replaceData true if loaded data should replace existing data
     * @return the number of entries loaded
     */
    public int load(FieldApplet applet, TreeMapGenerator tree, TextReplacer replacer,
                    final int keyIndex, final int valueStartIndex, FastVector keyTable,
                    boolean replaceData);

    /**
     * read realtime data
     * @param applet a FieldApplet instance
     * @param tree a TreeMapGenerator instance
     * @param keyTable an array of keys
     * @param keyIndex the key to use
     * @param dataURL a filename URL
     * @param replaceSign a replace sign
     * @param separator the separator
     * @return true if successful
     */
    boolean getRealtimeData(FieldApplet applet, TreeMapGenerator tree, FastVector keyTable,
                                   int keyIndex, String dataURL, double multiplier, String baseTime,
                                   String replaceSign, boolean hideUnmatchData, char separator,
                                   boolean timeInSeconds);

    /**
     * load realtime data
     * @param applet a FieldApplet instance
     * @param tree a TreeMapGenerator instance
     * @return true if successful
     */
    public boolean loadRealtimeData(FieldApplet applet, TreeMapGenerator tree);

    /**
     * get the current server time
     */
    long getCurrentServerTime();
}
