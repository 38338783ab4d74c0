/*
 * Holds one attribute that stores several alternative values per node and picks the active one
 * from a blackboard setting. init parses the column definition into a type token and optional
 * value labels, builds the shared label-to-index table, and copies initial selections from applet
 * parameters onto the blackboard. getAttributeInstance builds a per-node instance that shares that
 * table and config, parsing each comma entry into a double. computeValue looks up the selection,
 * returns the chosen value and records currentIndex, which toString reads, so toString only
 * reflects the last computeValue call.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MultiValueAttribute extends ComputationalAttribute
{
    /**
     * Maps each label from the definition to a zero-based position in values; stays null when no
     * labels are given, and the blackboard entry is then read as an integer index.
     */
    FastHashtable valueIndex;
    /**
     * Shared by reference with every instance made by getAttributeInstance, so its columnIndex
     * counter keeps advancing across all of them.
     */
    DataType config;
    /**
     * Raw comma entries, kept only for date and text types.
     */
    String stringValues[];
    /**
     * -1 means the last computeValue found no usable value.
     */
    int currentIndex = -1;
    /**
     * NEGATIVE_INFINITY marks an empty or unparsable entry.
     */
    double []values;
    /**
     * Blackboard key for a selection applying to every attribute of this kind; computeValue reads
     * it only when no per-column entry exists.
     */
    static final String ALL_MVAS_KEY = "MVA___ALL_MVAS__";
    
    public void init(String colName, String def, FastHashtable dataIndex, HCDataInterface dataSrc)
    {
        String parts[] = Statics.parseStrings(def, ';');
        config = new DataType();

        /* add any potential override for all MVAs */
        String initVal = dataSrc.getAppletParameter("tm.initial." + ALL_MVAS_KEY);
        if (initVal != null)
            dataSrc.getBlackboard().put(ALL_MVAS_KEY, initVal);
        
        /* see if there were any initial values specified */
        initVal = dataSrc.getAppletParameter("tm.initial." + "MVA_" + colName);
        if (initVal != null)
            dataSrc.getBlackboard().put("MVA_" + colName, initVal);
                
        /* value types: 0 = number, 1 = date, 3 = text */
        if (parts[0].startsWith("DATE"))
        {
            config.type = 1;
            // substring(5) drops "DATE" and the one character after it, so "DATE:yyyy-MM-dd" gives
            // the pattern "yyyy-MM-dd".
            config.dateFormat = new SimpleDateFormat(parts[0].substring(5));
        }
        else if (parts[0].startsWith("TEXT"))
        {
            config.type = 3;
        }
        else
        {
            config.type = 0;
        }

        if (parts.length > 1)
        {
            valueIndex = new FastHashtable(51);
        }
        
        for (int i = 1; i < parts.length; i++)
        {
            // Positions are i-1 because parts[0] is the type token, so "NUM;low;high" maps low to
            // 0 and high to 1.
            valueIndex.put(parts[i], new Integer(i-1));
        }
    }
    
    public ComputationalAttribute getAttributeInstance(String def, FastHashtable dataIndex) throws Exception
    {
        MultiValueAttribute newattrib = new MultiValueAttribute();
        
        /* init it */
        newattrib.valueIndex = valueIndex;
        newattrib.config = config;
        
        String args[] = Statics.parseStrings(def, ',');
        newattrib.values = new double[args.length];
        // stringValues is the same array as args, so the null substitution below shows up in it
        // too.
        if (config.type != 0)
            newattrib.stringValues = args;

        for (int i = 0; i < args.length; i++)
        {
            if (args[i].length() == 0) args[i] = null;
            if (args[i] == null) 
            {
                newattrib.values[i] = Double.NEGATIVE_INFINITY;
                continue;
            }
                
            try
            {
                // Each distinct text gets a numeric id kept in dataIndex; a new text takes the
                // current columnIndex and bumps it, so the same text on any node maps to the same
                // number.
                if (config.type == 3 && dataIndex != null)
                {
                    Number num = (Number)dataIndex.get(args[i]);
                    if (num == null)
                    {
                        /* use special 'TEXT' column index */
                        dataIndex.put(args[i], new Integer(config.columnIndex));
                        newattrib.values[i] = config.columnIndex++;
                    }
                    else
                    {
                        newattrib.values[i] = num.doubleValue();
                    }
                }
                else
                {
                    if (config.type == 1)
                    {
                        Date date = config.dateFormat.parse(args[i]);
                        newattrib.values[i] = Statics.toJulianDate(date);
                    }
                    else if (config.type == 0)
                    {
                        newattrib.values[i] = parseValue(args[i]);
                    }
                
                    // columnIndex advances for every parsed entry, even one whose string was
                    // already in dataIndex.
                    if (dataIndex != null && newattrib.values[i] != Double.NEGATIVE_INFINITY)
                    {
                        if (!dataIndex.containsKey(args[i]))
                            dataIndex.put(args[i], new Double(newattrib.values[i]));
                        config.columnIndex++;
                    }
                }
            }
            catch (java.lang.Exception e)
            {
                // Any failure, such as a date not matching the pattern, is rethrown with the entry
                // and the whole definition.
                throw new Exception("can't parse MultiValueAttribute arg: '" + args[i] + "' in " + def + ": " + e);
            }
        }
            
        return newattrib;
    }
    /**
     * A leading 'h' means hex, so "hFF" gives 255.0; any parse failure yields NEGATIVE_INFINITY
     * rather than an exception.
     */
    protected double parseValue(String value) 
    {
        double ret;
        try
        {
	    /* normal numbers or hex values start with a number/'h', 
	       anything else will be some thing such as ">50" or "5.1 (1)" */
	    if (value.charAt(0) == 'h')
                ret = (double)Integer.parseInt(value.substring(1), 16);
	    else
                ret = (double)Double.valueOf(Statics.stripNonNumeric(value)).doubleValue();
	}
        catch (Exception e)
        {
            ret = Double.NEGATIVE_INFINITY;
        }
        return ret;
    }

    
    public double computeValue(String attrib, NodeInterface node, HCDataInterface dataSrc, FastHashtable dataIndex)
    {
        // look up the value of this MVA for this data file
        FastHashtable blackboard = dataSrc.getBlackboard();
        Object obj = blackboard.get("MVA_" + attrib);
        
        if (obj == null) //  force 'all mva' settings to lowest priority
            obj = blackboard.get(ALL_MVAS_KEY);
        // Reset before the early returns so toString gives null after a failed lookup.
        currentIndex = -1;
        if (obj == null) return Double.NEGATIVE_INFINITY;
        
        // Without labels the entry must be an integer string, e.g. "2" selects values[2]; with
        // labels, an unknown label gives a null index.
        Integer index = valueIndex == null ? new Integer((String)obj) : (Integer)valueIndex.get(obj);
        if (index == null) return Double.NEGATIVE_INFINITY;

        if (index.intValue() < 0 || index.intValue() >= values.length)
        {
            // E.g. index 3 with three values reports "doesn't have 4 data values".
            System.err.println("ERROR: MultiValueAttrib '" + attrib + "' in node '" + node.getData("TITLE") + "' doesn't have " + (index.intValue()+1) + " data values");
            return Double.NEGATIVE_INFINITY;
        }
        
        // Positive infinity is also reported as NEGATIVE_INFINITY here.
        if (Double.isInfinite(values[index.intValue()]))
            return Double.NEGATIVE_INFINITY;
        currentIndex = index.intValue();
        return values[index.intValue()];
    }
    
    public String toString()
    {
        if (currentIndex == -1) return null;
        if (config.type == 0)
            return String.valueOf(values[currentIndex]);
        return stringValues[currentIndex];
    }
    public int getCurrentIndex() { return currentIndex; }
	/**
	 * Text types return the raw strings; numbers and dates return the parsed doubles, with dates
	 * as Julian values.
	 */
	public Object getAllValues(String attrib, NodeInterface node,
							   HCDataInterface dataSrc)
	{
		if (config.type == 3)
			return stringValues.clone();
		return values.clone();
	}
}
