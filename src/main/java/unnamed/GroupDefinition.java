package unnamed;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One definition level, stored as parallel arrays indexed by entry. children, titles,
 * descriptions, comparisonTypes, comparisonFunctions and comparisonValues always share the length
 * set by allocate.
 */
class GroupDefinition
{
	/* Holds one group definition and the entries nested in it. The tree of
	 * data groups that is actually used is built from GroupNode objects
	 * by createNodes.
	 */
	
	String name;					// The name of the group definition (not the data value name)
	String[] dataValues; 			// Data value/group-by axis name(s)
	Color color;					// Color of this group.
	/**
	 * A value of -1 in these int fields, or null in the object fields, means unset. createNodes
	 * copies only set values onto the nodes.
	 */
	int gap = -1;					// Gap between this column and the next
	int labelLines = -1; 			// Lines to show in the label
	int labelAlign = -1; 			// 0 is left, 1 is center
	Color labelColor;				// Color of the label text
	String labelFont;				// Font face for the label text
	Color labelShadowColor;			// Color of the label text shadow, if any
	int labelDecimals = -1;			// Number of decimal places in label (if shown)
	Color borderColor;				// Border color (if any)
	Color dividerColor;				// Divider color (if any)
	int decimals = -1;				// Number of decimal places in descriptions (if shown)
	String annotation;				// Annotation string
	int annotationDepth = -1;		// Depth for annotations shown in this column
	boolean placeholder = false;	// Indicates a nested group is not defined in the same moment but is defined later
	String groupTitle;				// Title for parent grouping
	String groupDescription;		// Description for parent grouping
	GroupDefinition[] children;		// Might be an element of this, or null for simple titles
	String[] titles;				// Titles to use
	String[] descriptions;			// Descriptions to use
	int[] comparisonTypes;			// A type specifier, such as TYPE_LT
	ComparisonFunctionInterface[] comparisonFunctions;	// Classes supplied at runtime, used with TYPE_CUSTOM
	double[][] comparisonValues;	// If a TYPE_ mapped to a range, this has the 2 range comparison points
	
	/**
	 * Types below TYPE_OPEN_RANGE compare against one value, the four range types against two,
	 * TYPE_SET and TYPE_CUSTOM against a list, and TYPE_ELSE against none. setEntry relies on this
	 * numeric ordering.
	 */
	static final int TYPE_LT			= 0;
	static final int TYPE_LTE			= 1;
	static final int TYPE_GT			= 2;
	static final int TYPE_GTE			= 3;
	static final int TYPE_EQ			= 4;
	static final int TYPE_NEQ			= 5;
	static final int TYPE_OPEN_RANGE	= 10;
	static final int TYPE_OPEN_CLOSED_RANGE = 11;
	static final int TYPE_CLOSED_OPEN_RANGE = 12;
	static final int TYPE_CLOSED_RANGE	= 13;
	static final int TYPE_SET			= 20;	// Indicates that comparisonValues a list of possible values
	static final int TYPE_CUSTOM		= 21;   // Indicates use of a specified class
	static final int TYPE_ELSE			= 30;
	private SimpleDateFormat dateFormat;
	
/*----------------------------------------------------------------------------*/

public GroupDefinition( String name, int nestedCount )
{
	this.name = name;
	// A count of -1 marks a placeholder whose arrays stay null until entries are added.
	// createNodes fills such a definition through AdvancedGroupGenerator before using it.
	if ( nestedCount != -1 )
		allocate( nestedCount );
	else
		this.placeholder = true;
}

/*----------------------------------------------------------------------------*/

public void setDateFormat( SimpleDateFormat format)
{
	dateFormat = format;
}

/*----------------------------------------------------------------------------*/

public void allocate( int nestedCount )
{
	// Reallocating discards every entry set so far.
	children = new GroupDefinition[ nestedCount ];
	titles = new String[ nestedCount ];
	descriptions = new String[ nestedCount ];
	comparisonTypes = new int[ nestedCount ];
	comparisonFunctions = new ComparisonFunctionInterface[ nestedCount ];
	comparisonValues = new double[ nestedCount ][];
}

/*----------------------------------------------------------------------------*/

public static boolean matches( double[] doubleValues, GroupNode gn )
{
    // gn.index holds the comparison type copied in createNodes. Any type not listed never matches,
    // including -1 for an entry with no operator.
    switch( gn.index )
    {
    case TYPE_LT:
        // Negative infinity never matches LT or LTE, even though it lies below any bound.
        return (doubleValues[0] != Double.NEGATIVE_INFINITY && doubleValues[0] < gn.nodeValues[0] );
    case TYPE_LTE:
        return (doubleValues[0] != Double.NEGATIVE_INFINITY && doubleValues[0] <= gn.nodeValues[0] );
    case TYPE_GT:
        return (doubleValues[0] > gn.nodeValues[0] );
    case TYPE_GTE:
        return (doubleValues[0] >= gn.nodeValues[0] );
    case TYPE_EQ:
        return (doubleValues[0] == gn.nodeValues[0] );
    case TYPE_NEQ:
        return (doubleValues[0] != gn.nodeValues[0] );
    case TYPE_OPEN_RANGE:
        return (doubleValues[0] > gn.nodeValues[0] && doubleValues[0] < gn.nodeValues[1]);
    case TYPE_OPEN_CLOSED_RANGE:
        return (doubleValues[0] > gn.nodeValues[0] && doubleValues[0] <= gn.nodeValues[1]);
    case TYPE_CLOSED_OPEN_RANGE:
        return (doubleValues[0] >= gn.nodeValues[0] && doubleValues[0] < gn.nodeValues[1]);
    case TYPE_CLOSED_RANGE:
        return (doubleValues[0] >= gn.nodeValues[0] && doubleValues[0] <= gn.nodeValues[1]);
    case TYPE_ELSE:
        return true;
    // Linear scan with exact double equality, so a value must equal one stored number precisely.
    case TYPE_SET:
        for ( int j=0; j<gn.nodeValues.length; j++ )
            if ( doubleValues[0] == gn.nodeValues[j] )
                return true;
        return false;
    case TYPE_CUSTOM:
        // Only the custom comparison sees the whole value array. Every other type reads element 0
        // alone.
        return gn.comparisonFunction.compareValues(doubleValues, gn.nodeValues);
    }
    return false;
}

/*----------------------------------------------------------------------------*/

public String[] createNodes( GroupNode parent, FieldApplet applet, FastHashtable fht ) throws Exception
{
	GroupNode[] nested = new GroupNode[ children.length ];
	parent.children = nested;
	// This is registered before recursing. Any later reference to the same definition, including a
	// cycle back to it, then reuses this array instead of building a second copy or recursing
	// forever.
	fht.put( this, nested );
	for ( int i=0; i<nested.length; i++ )
	{
		nested[i] = new GroupNode( parent );
		if ( titles[i] != null )
			nested[i].data.put("TITLE",titles[i]);
		if ( descriptions[i] != null )
			nested[i].data.put("DESC",descriptions[i]);
		nested[i].groupDefName = this.name;
		
		nested[i].index = comparisonTypes[i];
		nested[i].comparisonFunction = comparisonFunctions[i];
		nested[i].nodeValues = comparisonValues[i];
				
		// For nested nodes, attach or create their nodes.
		if ( children[i] != null )
		{
			GroupNode[] alreadyNested = (GroupNode[])fht.get( children[i] );
			if ( alreadyNested == null )
			{
				if ( children[i].placeholder )
					AdvancedGroupGenerator.addEnumerationEntries( children[i], applet );
				// The child's data value names come back from its createNodes and are kept on this
				// node.
				nested[i].valueNames2 = children[i].createNodes( nested[i], applet, fht );
			}
			else
			{
				nested[i].children = alreadyNested;
				// A shared definition links to the same node array, so those nodes keep as parent
				// the first node that built them.
				nested[i].valueNames2 = children[i].dataValues;
			}
		}
		
		if ( labelFont != null ) // Only non-null values should be set on parent nodes
			nested[i].userData = labelFont;
		if ( color != null )
			nested[i].fillColor = color;
		// parseOptions clamps most of these to non-negative ranges, which keeps -1 free to mean
		// unset.
		if ( gap != -1 )
			nested[i].sortOrder = gap;
		if ( labelAlign != -1 )
			nested[i].priority = labelAlign;
		if ( labelColor != null )
			nested[i].minColor = labelColor;
		if ( labelDecimals != -1 )
			nested[i].width = labelDecimals;
		if ( labelShadowColor != null )
			nested[i].maxColor = labelShadowColor;
		if ( borderColor != null )
			nested[i].nullColor = borderColor;
		if ( dividerColor != null )
			nested[i].logColor = dividerColor;
		if ( decimals != -1 )
			nested[i].parentIndex = decimals;
		if ( labelLines != -1 )
			nested[i].depthIndex = labelLines;
		if ( annotation != null )
			nested[i].label = annotation;
		if ( annotationDepth != -1 )
			nested[i].height = annotationDepth;
	}
	return dataValues;
}

/*----------------------------------------------------------------------------*/

public void loadFromTable( FastHashtable parsedOptions )
{
	color = (Color)parsedOptions.get( Statics.OPTION_COLOR ); // color
	// These unboxings require the table to hold an Integer under each of these four keys. A
	// missing key raises NullPointerException.
	gap = ((Integer)parsedOptions.get( Statics.OPTION_GAP )).intValue(); // gap
	labelAlign = ((Integer)parsedOptions.get( Statics.OPTION_LABEL_ALIGN )).intValue(); // label-align
	labelColor = (Color)parsedOptions.get( Statics.OPTION_LABEL_COLOR ); // label-color
	labelFont = (String)parsedOptions.get( Statics.OPTION_LABEL_FONT ); // label-font
    labelShadowColor = (Color)parsedOptions.get( Statics.OPTION_LABEL_SHADOW_COLOR ); // label-shadow-color
	labelDecimals = ((Integer)parsedOptions.get( Statics.OPTION_LABEL_DECIMALS )).intValue(); // label-decimal-places
	// decimals and labelLines are not read from the table and go back to unset.
	decimals = -1;
	labelLines = -1;
	annotation = (String)parsedOptions.get( Statics.OPTION_ANNOTATION ); // annotation-string
	annotationDepth = ((Integer)parsedOptions.get( Statics.OPTION_ANNOTATION_DEPTH )).intValue(); // annotation-depth
    borderColor = (Color)parsedOptions.get( Statics.OPTION_BORDER_COLOR ); // highlight-border-color
    dividerColor = (Color)parsedOptions.get( Statics.OPTION_DIVIDER_COLOR ); // highlight-divider-color
}

/*----------------------------------------------------------------------------*/

public void parseOptions( String options, FieldApplet applet, AdvancedGroupGenerator topLevel ) 
{
	// Options are comma separated, and each is keyed by its first character and, for a, n and l,
	// also its second. The value starts after the key characters and one separator character,
	// hence substring(2) or substring(3).
	FastStringTokenizer options_tokens = new FastStringTokenizer( options, "," );
	while ( options_tokens.hasMoreTokens() )
	{
		String option = options_tokens.nextToken().trim();
		// A failure in one option is reported and skipped, and the remaining options are still
		// applied. This covers an empty token or a bad number.
		try
		{
			char opt = option.charAt(0);
			switch ( opt )
			{
				case 'a':
				char secondChar = option.charAt( 1 );
				if ( secondChar == 'n' ) // annotation-string
					annotation = option.substring( 3 );
				else if ( secondChar == 'd' ) // annotation-depth
					annotationDepth = Integer.parseInt( option.substring( 3 ) );
				break;

				// new Color(int) takes the low 24 bits as RGB, fully opaque. For example FF8000
				// gives red 255, green 128, blue 0.
				case 'c':
				// Returns a Color from a hex-6 string.
				color = new Color( Integer.parseInt( option.substring( 2 ), 16 ) );
				break;

				case 'd':
				// Enforces a min. of 2 and a max. of 5 decimal places.
				decimals = clamp(Integer.parseInt( option.substring( 2 ) ), 2, 5);
				break;

				case 'g':
				// Enforces a minimum of 0 pixels gap between columns, at most 20.
				gap = clamp(Integer.parseInt( option.substring( 2 ) ), 0, 20);
				break;

				case 'n':
				secondChar = option.charAt( 1 );
				if ( secondChar == 'b' ) // highlight-border-color
					borderColor = new Color( Integer.parseInt( option.substring( 3 ), 16 ) );
				else if ( secondChar == 'd' ) // highlight-divider-color
					dividerColor = new Color( Integer.parseInt( option.substring( 3 ), 16 ) );
				break;

				case 'l':
				secondChar = option.charAt( 1 );
				if ( secondChar == 'l' ) // label-align
				{
					String key = option.substring( 3 );
					// Any value other than center, in any case, gives left alignment.
					if ( key.equalsIgnoreCase( "center" ) )
						labelAlign = 1;
					else
						labelAlign = 0;
					// This break leaves the switch, so the label-align value is not tested against
					// the other label keys.
					break;
				}
			
				if ( secondChar == 'c' ) // label-color
					labelColor = new Color( Integer.parseInt( option.substring( 3 ), 16 ) );
				else if ( secondChar == 'f' ) // label-font-name
					labelFont = option.substring( 3 );
				else if ( secondChar == 's' ) // label-shadow-color
					labelShadowColor = new Color( Integer.parseInt( option.substring( 3 ), 16 ) );
				else if ( secondChar == 'd' ) // label-decimal-places Enforces a max of 6 decimal places.
					labelDecimals = clamp(Integer.parseInt( option.substring( 3 ) ), 0, 6);
				else if( secondChar == 'n') //label-number-lines Enforces a max of 4 lines.
					labelLines = clamp( Integer.parseInt( option.substring( 3 ) ), 0, 4 );
				break;
			
			}
		}
		catch( Exception e )
		{
			System.err.println( "Error in group options (ignored): '" + option + "' in '" + options + "'" );
		}
	}
}

/*----------------------------------------------------------------------------*/

public void parseDataValues( String values, FieldApplet applet ) throws Exception
{
	// NONE gives no data values. Any other list must name only values the applet knows, or the
	// whole call fails.
	if ( values.equals( "NONE" ) )
	{
		dataValues = new String[0];
		return;
	}
	FastStringTokenizer values_tokens = new FastStringTokenizer( values, "," );
	dataValues = new String[ values_tokens.countTokens() ];
	for ( int i=0; i<dataValues.length; i++ )
	{
		dataValues[i] = values_tokens.nextToken();
		if ( applet.getValueIndex( dataValues[i] ) == -1 )
			throw new Exception( "data value '" + dataValues[i] + "' does not exist" );
	}
}

/*----------------------------------------------------------------------------*/

public void setEntry( int index, GroupDefinition groupDefinition, 
      String entry, FieldApplet applet ) throws Exception
{
	// Entry text is title;description;operator;values. Parsing may stop early at a missing ';'
	// only when a nested definition exists; otherwise it throws. For example "Low;Under ten;LT;10"
	// stores TYPE_LT with values {10}.
	children[index] = groupDefinition;
	// Cleared first so an index set again doesn't keep the previous comparison.
	comparisonTypes[index] = -1;
	comparisonValues[index] = null;
	
	int position = entry.indexOf( ';' );
	
	// A leading ';' means an empty title
	if ( position == 0 )
		titles[index] = "";
	else if ( position > 0 )
		titles[index] = entry.substring( 0,position );
	else if ( groupDefinition == null )
		throw new Exception();
	else
	{
		titles[index] = entry;
		return;
	}
	entry = entry.substring( position + 1 );
	
	position = entry.indexOf( ';' );
	// A leading ';' means no description
	if ( position == 0 )
		descriptions[index] = null;
	else if ( position > 0 )
		descriptions[index] = entry.substring( 0, position );
	else if ( groupDefinition == null )
		throw new Exception();
	else
	{
		descriptions[index] = entry;
		return;
	}
	entry = entry.substring( position + 1 );
	String operatorString = null;
	
	position = entry.indexOf( ';' );
	// A leading ';' here skips the operator, leaving the type at -1, which never matches.
	if ( position != 0 )
	{
		if ( position > 0 )
			operatorString = entry.substring( 0,position );
		else
			operatorString = entry;
		comparisonTypes[index] = parseComparisonType( operatorString );
		// Unknown operator names are taken as the class name of a custom comparison
		if ( comparisonTypes[index] == -1 )
			throw new Exception();
		
		else if( comparisonTypes[index] == TYPE_CUSTOM )
		{
			try {
			// The class needs a public no-argument constructor. Any failure to load or create it
			// rejects the entry.
			comparisonFunctions[index] = 
				(ComparisonFunctionInterface)Statics.forName(operatorString).newInstance();
			}
			catch (Exception e) {
				// A class that can't be loaded leaves no comparison function
				comparisonFunctions[index] = null;
				throw new Exception( "cannot create comparison class '" + operatorString + "'" );
			}
		}
		
		if( position < 0 )
			return;
	}
	
	entry = entry.substring( position + 1 );
	try
	{
		if( entry.length() <= 0 )
			return;
		operatorString = entry;
		// Range types 10 to 13 take two numbers split at the first comma, so a values part of 0,10
		// gives {0, 10}. SET and CUSTOM take a comma list, and ELSE takes none.
		if ( comparisonTypes[index] >= TYPE_OPEN_RANGE )
		{
			if ( comparisonTypes[index] < TYPE_SET )
			{
				comparisonValues[index] = new double[2];
				position = operatorString.indexOf( ',' );
				comparisonValues[index][0] = parseNumber(operatorString.substring( 0,position ));
				comparisonValues[index][1] = parseNumber(operatorString.substring( position + 1 ));
			} 
			else if ( comparisonTypes[index] < TYPE_ELSE )
			{
				FastStringTokenizer tokenizer = new FastStringTokenizer( operatorString, "," );
				comparisonValues[index] = new double[ tokenizer.countTokens() ];
				for ( int i=0; i<comparisonValues[index].length; i++ )
				{
					operatorString = tokenizer.nextToken();
					// Each item is first looked up as an enumeration mnemonic of the first data
					// value, so parseDataValues must already have set one. A result of -2 means
					// that value is not enumerated, and the text is then read as a number or date.
					// An unknown mnemonic stores -1.
					comparisonValues[index][i] = lookupEnumValue( dataValues[0], operatorString, applet );
					if ( comparisonValues[index][i] == -2 )
						comparisonValues[index][i] = parseNumber(operatorString);
				}
			}
		}
		else 
		{
			comparisonValues[index] = new double[1];
			comparisonValues[index][0] = lookupEnumValue( dataValues[0], operatorString, applet );
			if ( comparisonValues[index][0] == -2 )
				comparisonValues[index][0] = parseNumber(operatorString);
		}
	}
	catch ( NullPointerException npe )
	{
		throw new Exception( "unknown data value '" + operatorString + "'" );
	}
}

/*----------------------------------------------------------------------------*/

/**
 * Attempts to parse a number or a date into a double.
 */
private double parseNumber(String str) throws Exception
{
	double rv = 0;
	try {
		// Plain numbers win. Only text that isn't a number, with a date format set, is parsed as a
		// date and stored as its Julian date.
		rv = Double.valueOf(str);
	} catch (NumberFormatException nfe) {
		if (dateFormat == null) {
			throw nfe;
		}
		Date date = null;
		try {
			date = dateFormat.parse(str);
			rv = new Double(Statics.toJulianDate(date));
		} catch (ParseException pe) {
			throw new Exception("Can't parse date \""+str+"\"");
		}
	}
	return rv;
}

/*----------------------------------------------------------------------------*/

private double lookupEnumValue( String dataValueName, String enumMnemonic, FieldApplet applet )
{
	DataTypeInterface dataValue = applet.getDataType( dataValueName );
	// Returns -2 for a data value that is not enumerated and -1 for an unknown mnemonic, so
	// setEntry can tell them apart.
	if ( !dataValue.isEnumerated() )
		return -2;
	Number mapped = dataValue.getEnumerationMapping( enumMnemonic );
	if ( mapped == null )
	{
		System.err.println( "INFO: The enumeration for '" + enumMnemonic + "' is not required." );
		return -1;
	}
	else
		return mapped.doubleValue();
}

/*----------------------------------------------------------------------------*/

private static int clamp( int value, int low, int high )
{
	// Bounds are inclusive: clamp(9, 2, 5) is 5.
	if ( value < low )
		return low;
	else if( value > high )
		return high;
	return value;
}

/*----------------------------------------------------------------------------*/

/**
 * Parses comparison types supported: LT LTE GT GTE EQ NEQ () (] [) [] SET ELSE;
 * any other name of two or more characters is a custom comparison.
 */
private static int parseComparisonType( String s )
{
	// Names shorter than two characters are rejected with -1.
	int length = s.length();
	if ( length < 2 )
		return -1;
	// Matching ignores case, so lt and Lt both mean LT.
	s = s.toUpperCase( );
	if ( length == 2 )
	{
		if ( s.equals( "LT" ) )
			return TYPE_LT;
		if ( s.equals( "GT" ) )
			return TYPE_GT;
		if ( s.equals( "EQ" ) )
			return TYPE_EQ;
		if ( s.equals( "()" ) )
			return TYPE_OPEN_RANGE;
		if ( s.equals( "(]" ) )
			return TYPE_OPEN_CLOSED_RANGE;
		if ( s.equals( "[)" ) )
			return TYPE_CLOSED_OPEN_RANGE;
		if ( s.equals( "[]" ) )
			return TYPE_CLOSED_RANGE;
	}
	else if ( length == 3 )
	{
		if ( s.equals( "LTE" ) )
			return TYPE_LTE;
		if ( s.equals( "GTE" ) )
			return TYPE_GTE;
		if ( s.equals( "NEQ" ) )
			return TYPE_NEQ;
		if ( s.equals( "SET" ) )
			return TYPE_SET;
	}
	else 
	{
		if ( s.equals( "ELSE" ) )
			return TYPE_ELSE;
	}
	// Every other name, including unknown two- or three-letter ones, is taken as a custom
	// comparison class name.
	return TYPE_CUSTOM;
}

/*----------------------------------------------------------------------------*/

}
