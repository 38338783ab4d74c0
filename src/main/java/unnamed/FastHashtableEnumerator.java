/*
 * Enumerates the keys or the values of FastElt entries held in an array of FastVector buckets. It
 * walks buckets from the last index down to the first, and each bucket from its start.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class FastHashtableEnumerator implements Enumeration {
    FastVector[] buckets;
    int vectorIndex;
    int elementIndex;
    boolean keys;
    FastVector currentVector;
    FastElt currentElt;

    FastHashtableEnumerator(FastVector[] b, boolean isKeys) {
	buckets = b;
	keys = isKeys;
	vectorIndex = b.length;
	elementIndex = 0;
    }
    
    /**
     * Moves to the next non-empty bucket and resets elementIndex, so a true result leaves
     * currentVector ready for nextElement.
     */
    public boolean hasMoreElements() {
	if (currentVector != null && elementIndex < currentVector.size())
	    return true;
	while (vectorIndex-- > 0) {
	    elementIndex = 0;
	    currentVector = buckets[vectorIndex];
	    if (currentVector != null && currentVector.size() > 0) {
		return true;
	    }
	}
	return false;
    }
    
    /**
     * Repeats the bucket search itself, so it works without a prior hasMoreElements call. Once no
     * bucket is left it throws NoSuchElementException.
     */
    public Object nextElement() {
	if (currentVector == null || elementIndex >= currentVector.size()) {
	    elementIndex = 0;
	    while (vectorIndex-- > 0
		   && ((currentVector = buckets[vectorIndex]) == null
		       || currentVector.size() == 0))
		;
	    if (vectorIndex < 0)
		currentVector = null;
	}
	if (currentVector != null) {
	    currentElt = (FastElt) currentVector.elementAt(elementIndex++);
	    if (keys)
		return currentElt.key;
	    else
		return currentElt.value;
	} else {
	    throw new NoSuchElementException("FastHashtableEnumerator");
	}
    }
}
