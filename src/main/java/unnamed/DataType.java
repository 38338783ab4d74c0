/*
 * Holds the metadata of one data column: its type code, name, missing and screened flags, running
 * min and max, and, when enumerated, a map from value strings to their mapped values. Callers feed
 * values through updateMinMax after resetMinMax, and read the sorted enumeration list through
 * getEnumerations.
 */
package unnamed;

import java.text.SimpleDateFormat;

public class DataType implements DataTypeInterface
{
    boolean enumerated = false;
    int type;
    String name;
    boolean colMissingFlag = false;
    boolean colScreenedFlag = false;
    int columnIndex;
    /**
     * Negative infinity marks both min and max as unset; updateMinMax replaces it with the first
     * real value.
     */
    double min = Double.NEGATIVE_INFINITY;
    double max = Double.NEGATIVE_INFINITY;
    int valueStoreIndex = -1;
    FastHashtable enumerationMap; // enumerated values map if column type is
    // enumerated
    SimpleDateFormat dateFormat;
    ComputationalAttribute computation;

    public int getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    public boolean isEnumerated() {
        return enumerated;
    }

    public String[] getEnumerations() {

        // Non-enumerated columns have no map, so null is returned rather than an empty array.
        if (!enumerated) {
            return null;
        }

        Object[] keyArray = enumerationMap.getKeyArray();
        String[] keyStrings = new String[keyArray.length];

        // convert key array to list of strings
        for (int i = 0; i < keyStrings.length; i++) {
            if (keyArray[i] instanceof String) {
                keyStrings[i] = new String((String) keyArray[i]);
            } else if (keyArray[i] instanceof Double) {
                keyStrings[i] = ((Double) keyArray[i]).toString();
            }
        }

        // sorting the keys
        for (int i = 0; i < keyStrings.length; i++) {

            // For each i, every later key smaller than the one at i is swapped into place, so
            // position i ends up holding the smallest remaining key; for example, b, a, c becomes
            // a, b, c once i is 0.
            for (int j = i; j < keyStrings.length; j++) {
                String strj = keyStrings[j];
                if (type == 1) { // sort by the mapped numeric values
                    String stri = keyStrings[i];
                    Double rawi = (Double) enumerationMap.get(stri);
                    Double rawj = (Double) enumerationMap.get(strj);

                    if (rawj < rawi) {
                        keyStrings[i] = strj;
                        keyStrings[j] = stri;
                    }
                } else {
                    if (strj.compareTo(keyStrings[i]) < 0) {
                        String stri = keyStrings[i];
                        keyStrings[i] = strj;
                        keyStrings[j] = stri;
                    }
                }
            }
        }

        return keyStrings;
    }
    /**
     * Returns the number mapped to a value string, or null when the column is not enumerated.
     */
    public Number getEnumerationMapping(String val) {

        if (enumerated) {
            return (Number) enumerationMap.get(val);
        }
        return null;
    }
    public int getValueStoreIndex() {
        return valueStoreIndex;
    }
    
    /**
     * Get the min value
     */
    public double getMin() {
        return this.min;
    }

    /**
     * Get the max value
     */
    public double getMax() {
        return this.max;
    }

    public void resetMinMax() {
        this.max = Double.NEGATIVE_INFINITY;
        this.min = Double.NEGATIVE_INFINITY;
    }

    /**
     * Negative infinity is never taken as a min, and the sentinel is replaced by the first other
     * value; for example, after a reset, 3 then 1 gives min 1 and max 3.
     */
    public void updateMinMax(double newValue) {
        if (newValue != Double.NEGATIVE_INFINITY
                && (newValue < this.min || this.min == Double.NEGATIVE_INFINITY)) {
            this.min = newValue;
        }
        if (newValue > max) {
            this.max = newValue;
        }
    }
    
    /**
     * set column missing flag
     * @param flag
     */
    public void setColMissingFlag( boolean flag){
    	this.colMissingFlag = flag;
    	// Each flag change is also logged to standard output with the column name.
    	System.out.println("DataType: setting col MISSING flag = " + flag + " for type "+ name);
    }
    
    
    public boolean getColMissingFlag() {
    	return this.colMissingFlag;
    }
    
    /**
     * set column Screened flag
     * @param flag
     */
    public void setColScreenedFlag( boolean flag){
    	this.colScreenedFlag = flag;
    	System.out.println("DataType: setting col SCREENED flag = " + flag + " for type "+ name);
    }
    
    
    public boolean getColScreenedFlag() {
    	return this.colScreenedFlag;
    }

}

// class DataType
