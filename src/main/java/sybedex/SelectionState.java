/*
 * Wraps a selection that is either the default or an explicit int. The factories build an
 * instance, then call one of the init methods. A default state also stores 0, so callers should
 * check isDefault before trusting getValue.
 */
package sybedex;

/**
 * Holds either the default state or an explicit integer value.
 */

public class SelectionState {

    private boolean defaultMode;
    private int value;
    
    /**
     * Left empty; a bare instance has defaultMode false and value 0 until an init method runs.
     */
    protected SelectionState() {
    }

    public static SelectionState createDefault() {
        SelectionState state = new SelectionState();
        state.initDefault();
        return state;
    }
    
    public static SelectionState of(int value) {
        SelectionState state = new SelectionState();
        state.initValue(value);
        return state;
    }
    
    protected void initDefault() {
        defaultMode = true;
        value = 0;
    }
    
    protected void initValue(int value) {
        defaultMode = false;
        this.value = value;
    }

    public boolean isDefault() {
        return defaultMode;
    }
    
    public boolean isExplicit() {
        // Always the opposite of isDefault.
        return !defaultMode?true:false;
    }
    
    public int getValue() {
        return value;
    }
    
    
    

}
