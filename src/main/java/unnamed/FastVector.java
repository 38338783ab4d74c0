package unnamed;

/**
 * A dynamic array similar to java.util.Vector that grows by a
 * configurable capacityIncrement.
 */
public class FastVector {
    /**
     * The data elements 
     */
    private Object [] elements;

    /**
     * The parameters for the number of elements in the array 
     */
    private int elementCount;

    /**
     * The parameters for the capacityIncrement 
     */
    private int capacityIncrement;

    /**
     * The default capacity and capacity elements
     */
    private static final int DEFAULT_CAPACITY = 100;
    private static final int DEFAULT_INCREMENT = 100;
    
    /**
     * Constructor
     */
    public FastVector() {
	init(DEFAULT_CAPACITY, DEFAULT_INCREMENT);
    }

    /**
     * Constructor
     */
    public FastVector(int initialCapacity, int capacityIncrement) {
	init(initialCapacity, capacityIncrement);
    }

    /**
     * Initialize the data
     * @param initialCapacity the initial capacity
     * @param captyIncr the amount to grow when necessary
     */
    synchronized
    private void init(int initialCapacity, int captyIncr) {
	// A non-positive initial capacity falls back to 100; a non-positive increment makes grow()
	// double the array instead.
	elements = new Object[(initialCapacity <= 0)?DEFAULT_CAPACITY:initialCapacity];
	elementCount = 0;
	capacityIncrement = captyIncr;
    }

    /**
     * get the last element
     * @return the last element
     */
    synchronized
    public Object lastElement() {
	// On an empty vector index -1 throws ArrayIndexOutOfBoundsException.
	return elements[elementCount - 1];
    }

    /**
     * get the element at a given position
     * @param index the index
     * @return the element at the given position index
     */
    synchronized
    public Object elementAt(int index) throws ArrayIndexOutOfBoundsException {
	if (index < 0 || index >= elementCount) {
	    throw new ArrayIndexOutOfBoundsException();
	}
	return elements[index];
    }

    /**
     * add an element at the end of the array
     * @param object the object to add
     */
    synchronized
    public void addElement(Object object) {
	if (elementCount == elements.length) {
	    grow();
	}
	elements[elementCount++] = object;
    }

    /**
     * insert an element at the given position
     * @param object the element
     * @param insertPosition the position to isnert at
     */
    synchronized
    public void insertElementAt(Object object,
				int insertPosition) throws ArrayIndexOutOfBoundsException {
	if (insertPosition < 0 || insertPosition > elementCount) {
	    throw new ArrayIndexOutOfBoundsException();
	}
	// Grows while one free slot still remains, one step earlier than addElement.
	if ((elementCount+1) >= elements.length) {
	    grow();
	}
	// Shifts [insertPosition, elementCount) up one slot; insertPosition == elementCount copies
	// nothing and appends.
	System.arraycopy(elements, insertPosition,
			 elements, insertPosition + 1, elementCount - insertPosition);
	elements[insertPosition] = object;
	elementCount += 1;
    }

    /**
     * pop the last element
     * @returns the last element
     */
    synchronized
    public Object pop() throws ArrayIndexOutOfBoundsException {
	if (elementCount == 0) {
	    throw new ArrayIndexOutOfBoundsException();
	}
	// Only the count changes; the popped slot keeps its reference until it is overwritten.
	return elements[--elementCount];
    }

    /**
     * remove the given element
     * @param removePosition the position to remove
     */
    synchronized
    public void removeElementAt(int removePosition) throws ArrayIndexOutOfBoundsException {
	/* check the range */
	if (removePosition < 0 || removePosition >= elementCount) {
	    throw new ArrayIndexOutOfBoundsException();
	}
	// Shifts the tail left over the removed slot: with 5 elements, removing index 1 moves the 3
	// elements at 2..4.
	System.arraycopy(elements, removePosition + 1,
			 elements, removePosition, elementCount - removePosition - 1);
	elementCount -= 1;
    }

    /**
     * remove all the elements after the given position
     * @param removePosition the position
     */
    synchronized
    public void removeElementsAfter(int removePosition) {
	// Keeps indices 0..removePosition; passing -1 empties the vector. The array itself is left as
	// is.
	elementCount = removePosition + 1;
    }

    /**
     * remove all the element
     */
    synchronized
    public void removeAllElements() {
	elementCount = 0;
    }

    /**
     * set the element at the given position
     * @param object the new element
     * @param index the position
     */
    synchronized
    public void setElementAt(Object object, int index) throws ArrayIndexOutOfBoundsException {
	if (index < 0 || index >= elementCount) {
	    throw new ArrayIndexOutOfBoundsException();
	}
	elements[index] = object;
    }

    /**
     * get the size of the array
     * @return the number of elements
     */
    synchronized
    public int size() {
	return elementCount;
    }

    /**
     * copy in all the elements
     * @param anArray the array to copy into
     */
    synchronized
    public void copyInto(Object [] anArray) throws ArrayIndexOutOfBoundsException {
	// The target needs at least size() slots; any extra slots are left untouched.
	if (anArray.length < elementCount) {
	    throw new ArrayIndexOutOfBoundsException();
	}
        System.arraycopy(elements, 0, anArray, 0, elementCount);
    }

    /**
     * copy the array
     * @return a new instance
     */
    synchronized
    public FastVector copy() {
	FastVector v = new FastVector();
	// Same capacity as the source; the elements are the same references, not cloned objects.
	v.elements = new Object[elements.length];
	copyInto(v.elements);
	v.elementCount = elementCount;
	v.capacityIncrement = capacityIncrement;
	return v;
    }


    /**
     * reverse the array order
     */
    synchronized
    public void reverse() {
	int i = elementCount - 1;
	int j = 0;
	// Swaps from both ends inward; with an odd count the middle element stays put.
	while (j < i) {
	    Object t = elements[i];
	    elements[i] = elements[j];
	    elements[j] = t;
	    --i;
	    ++j;
	}
    }

    /**
     * convert hte array to a string array
     * @returns a string array
     */
    synchronized
    public String [] toStringArray() {
	String [] ar = new String[elementCount];
	if (elementCount > 0) {    
	    // System.arraycopy throws ArrayStoreException if any element is not a String.
	    System.arraycopy(elements, 0, ar, 0, elementCount);
	}
	return ar;
    }

    /**
     * convert to a double array
     * @returns a double array
     */
    public Double [] toDoubleArray() {
	Double [] ar = new Double[elementCount];
	if (elementCount > 0) {    
	    // Same rule as toStringArray: every element must be a Double.
	    System.arraycopy(elements, 0, ar, 0, elementCount);
	}
	return ar;
    }

    /**
     * get the index of a given object
     * @param object the object to search for
     * @return the index or -1 if not found
     */
    synchronized
    public int indexOf(Object object) throws ArrayIndexOutOfBoundsException {
	return indexOf(object, 0);
    }

    /**
     * search for index of the object
     * @param object the object to search for
     * @param startPos the position to start searching from
     * @return the position of the object or -1 of not found 
     */
    synchronized
    public int indexOf(Object object, int startPos) throws ArrayIndexOutOfBoundsException {
	// An empty vector searched from 0 returns -1; any other startPos outside [0, elementCount)
	// throws.
	if (elementCount == 0 && startPos == 0) {
	    return -1;
	}
	if (startPos < 0 || startPos >= elementCount) {
	    throw new ArrayIndexOutOfBoundsException();
	}
	for (int i = startPos; i < elementCount; ++i) {
	    // Matching uses object.equals, so a null object throws NullPointerException.
	    if (object.equals(elements[i])) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * remove the element
     * @param object the object to remove
     * @return true if removed, false otherwise
     */
    synchronized
    public boolean removeElement(Object object) {
	// Removes only the first match.
	int index = indexOf(object);
	if (index >= 0) {
	    removeElementAt(index);
	    return true;
	}
	return false;
    }


    /**
     * grow the array
     */
    synchronized
    private void grow() {
	Object [] ar = elements;
	// Example: 100 slots grow to 200 either way; the next step gives 300 with increment 100 but
	// 400 with increment 0.
	int inc = (capacityIncrement > 0) ? capacityIncrement : ar.length;
	elements = new Object[ar.length + inc];
	System.arraycopy(ar, 0, elements, 0, ar.length);
	ar = null;
    }
}
