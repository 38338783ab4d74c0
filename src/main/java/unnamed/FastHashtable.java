/*
 * Maps keys to values with separate chaining: a fixed array of buckets, each a FastVector of
 * FastElt pairs created on the first put into it. Every keyed operation picks its bucket as the
 * absolute value of hashCode modulo the bucket count, then compares keys with equals, so a null
 * key throws NullPointerException. The bucket count is set only in the constructors and never
 * grows. The keyed and counting methods are synchronized; the enumerations, array getters and
 * duplicate are not.
 */
package unnamed;

import java.util.Enumeration;

public class FastHashtable {
    private static final int DEFAULT_CAPACITY = 101;
    private FastVector[] buckets;

    public FastHashtable() {
        this.buckets = new FastVector[101];
    }

    public FastHashtable(int capacity) {
        // A non-positive capacity falls back to 101 buckets.
        this.buckets = new FastVector[capacity <= 0 ? 101 : capacity];
    }

    public synchronized void clear() {
        for(int i = 0; i < this.buckets.length; ++i) {
            if (this.buckets[i] != null) {
                // Buckets are emptied but kept, so later puts reuse them.
                this.buckets[i].removeAllElements();
            }
        }

    }

    public synchronized boolean containsKey(Object key) {
        // The remainder is taken before abs, which keeps the index in range: hash -205 with 101
        // buckets gives -3, then 3.
        int index = Math.abs(key.hashCode() % this.buckets.length);
        FastVector bucket = this.buckets[index];
        if (bucket == null) {
            return false;
        } else {
            for(int i = 0; i < bucket.size(); ++i) {
                FastElt elt = (FastElt)bucket.elementAt(i);
                if (elt.key.equals(key)) {
                    return true;
                }
            }

            return false;
        }
    }

    public synchronized Object get(Object key) {
        int index = Math.abs(key.hashCode() % this.buckets.length);
        FastVector bucket = this.buckets[index];
        if (bucket == null) {
            return null;
        } else {
            for(int i = 0; i < bucket.size(); ++i) {
                FastElt elt = (FastElt)bucket.elementAt(i);
                if (elt.key.equals(key)) {
                    return elt.value;
                }
            }

            return null;
        }
    }

    public synchronized boolean isEmpty() {
        for(int i = 0; i < this.buckets.length; ++i) {
            if (this.buckets[i] != null && this.buckets[i].size() > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the value just stored, not any previous one. An existing key keeps its place and
     * gets the new value.
     */
    public synchronized Object put(Object key, Object value) {
        int index = Math.abs(key.hashCode() % this.buckets.length);
        FastVector bucket = this.buckets[index];
        if (bucket == null) {
            this.buckets[index] = new FastVector(5, -1);
            this.buckets[index].addElement(new FastElt(key, value));
            return value;
        } else {
            for(int i = 0; i < bucket.size(); ++i) {
                FastElt elt = (FastElt)bucket.elementAt(i);
                if (elt.key.equals(key)) {
                    elt.value = value;
                    return value;
                }
            }

            bucket.addElement(new FastElt(key, value));
            return value;
        }
    }

    public synchronized Object remove(Object key) {
        int index = Math.abs(key.hashCode() % this.buckets.length);
        FastVector bucket = this.buckets[index];
        if (bucket == null) {
            return null;
        } else {
            for(int i = 0; i < bucket.size(); ++i) {
                FastElt elt = (FastElt)bucket.elementAt(i);
                if (elt.key.equals(key)) {
                    // Returns the removed value, or null when the key is absent.
                    bucket.removeElementAt(i);
                    return elt.value;
                }
            }

            return null;
        }
    }

    public synchronized int size() {
        int count = 0;

        // Counts by walking every bucket, so the cost grows with capacity rather than with the
        // number of entries.
        for(int i = 0; i < this.buckets.length; ++i) {
            if (this.buckets[i] != null) {
                count += this.buckets[i].size();
            }
        }

        return count;
    }

    public Object[] getElementArray() {
        Object[] result = new Object[this.size()];
        Enumeration enumeration = this.elements();

        // The loop stops at whichever runs out first, the array or the enumeration.
        for(int i = 0; i < result.length && enumeration.hasMoreElements(); ++i) {
            result[i] = enumeration.nextElement();
        }

        return result;
    }

    public Object[] getKeyArray() {
        Object[] result = new Object[this.size()];
        Enumeration enumeration = this.keys();

        for(int i = 0; i < result.length && enumeration.hasMoreElements(); ++i) {
            result[i] = enumeration.nextElement();
        }

        return result;
    }

    public Enumeration keys() {
        return new FastHashtableEnumerator(this.buckets, true);
    }

    public Enumeration elements() {
        return new FastHashtableEnumerator(this.buckets, false);
    }

    public FastHashtable duplicate() throws CloneNotSupportedException {
        // Keeps the bucket count, so each key lands at the same bucket index as in the original.
        FastHashtable copy = new FastHashtable(this.buckets.length);
        // The copy gets buckets and entries of its own; only keys and values are shared.
        for(Enumeration keys = this.keys(); keys.hasMoreElements(); ) {
            Object key = keys.nextElement();
            copy.put(key, this.get(key));
        }
        return copy;
    }

    public String toString() {
        // Reports only the entry count, not the contents.
        return "FastHashtable object " + this.size();
    }
}
