/*
 * Holds one key-value pair stored in a FastHashtable bucket list.
 */
package unnamed;

class FastElt {
    public Object key;
    public Object value;

    public FastElt(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
