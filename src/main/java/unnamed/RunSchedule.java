/*
 * Turns a cron-like spec of two or three space-separated fields ("MINUTES HOURS" or "SECONDS
 * MINUTES HOURS") into a sorted list of moments, counted in seconds after midnight, and tells a
 * client how long to sleep until the next one. The constructor runs parseSpec. parseSpec hands
 * each field to parseField, which tries the step, range, wildcard and number parsers, and these
 * insert values through addValuesInRange in sorted order without repeats. The combine methods
 * multiply the fields out into the moment array, and getSleepSeconds scans it against the current
 * clock shifted by timeOffset.
 */
package unnamed;

class RunSchedule
{

	/* Specifies timing information to create a schedule. */
	String spec;
	/**
	 * Seconds after midnight in ascending order; getSleepSeconds stops at the first entry later
	 * than now, so the order matters.
	 */
	long scheduleMoments[];
	/**
	 * Seconds added to this machine's epoch seconds to get server time; it may be negative.
	 */
	long timeOffset;
	private static final long SECONDS_PER_DAY = 24L*60L*60L;
	
/*----------------------------------------------------------------------------*/
	
	public RunSchedule( String spec, long timeOffset ) throws DataLoadException
	{
		this.spec            = spec;
		this.timeOffset      = timeOffset;
		// Parsing in the constructor means a bad spec throws DataLoadException and no schedule
		// object is made.
		this.scheduleMoments = parseSpec( spec );
	}
	
/*----------------------------------------------------------------------------*/
	
	public void printSchedule(  )
	{
		System.out.println("** RunSchedule **");
		System.out.println("spec: "+spec);
		System.out.println("timeOffset: "+timeOffset);
		System.out.println("Schedule is");
		for ( int i=0; i<scheduleMoments.length; i++ )
		{
			System.out.println("    "+i+") "+scheduleMoments[i]);
		}
	}
	
/*----------------------------------------------------------------------------*/
	
	public void setTimeOffset( long timeOffset )
	{
		// Takes effect on the next getSleepSeconds call; the moments need no reparsing because
		// they don't depend on the offset.
		this.timeOffset = timeOffset;
	}
	
/*----------------------------------------------------------------------------*/
	
	public long getTimeOffset( )
	{
		return timeOffset;
	}
	
/*----------------------------------------------------------------------------*/
	
	/**
	 * Returns the number of seconds a client would have to sleep until the
	 * next moment of the schedule (in server time).
	 */
	public long getSleepSeconds(  )
	{
		// Integer division drops the milliseconds, so the result is whole epoch seconds in server
		// time.
		long serverTime = (System.currentTimeMillis()/1000L) + timeOffset;
		// The remainder counts from midnight in UTC terms, because epoch seconds start at a UTC
		// midnight.
		long serverTimeOffset = serverTime % SECONDS_PER_DAY;
		
		// Now we have to find the closest schedule moment
		// from which we can compute how much time we need to sleep 
		// before the next moment.  If we don't find a schedule moment after
		// the current time, then we need to sleep the rest of this day plus
		// the amount of morning that comes before the first element in the
		// schedule.
		int scheduleIndex = -1;
		for ( int i=0; i<scheduleMoments.length; i++ )
		{
			// The comparison is strict, so a moment equal to now is skipped and the next one is
			// chosen. This keeps the sleep time above zero.
			if ( serverTimeOffset < scheduleMoments[i] )
			{
				scheduleIndex = i;
				break;
			}
		}
		
		long toSleep = -1;
		if ( scheduleIndex == -1 )
		{
			// We got to the end of the day, take the morning before the first moment.
			toSleep = (SECONDS_PER_DAY - serverTimeOffset) + scheduleMoments[0];
		}
		else
		{
			System.out.println("Client time in server time ="+serverTime+", "+
								"offset since 00:00 = "+serverTimeOffset+", "+
								"Schedule moment = "+scheduleMoments[scheduleIndex]);
			// Example: offset 30000 and next moment 30600 (08:30) give 600 seconds.
			toSleep = scheduleMoments[scheduleIndex] - serverTimeOffset;
			
		}
		
		System.out.println("Sleep time is "+toSleep+" seconds.");
		return toSleep;
	}
	
/*----------------------------------------------------------------------------*/
	
	/**
	 * Returns the number of seconds between 00:00 of each day and the
	 * moments indicated by spec.
	 */
	private static long[] parseSpec( String spec ) throws DataLoadException
	{
		FastStringTokenizer spacedFields = new FastStringTokenizer( spec, " " );
		
		// If 3 fields are indicated, we assume the format is "SECONDS MINUTES HOURS"
		if ( spacedFields.countTokens( ) == 3 )
		{
			FastVector seconds = parseField( spacedFields.nextToken().trim(), 0, 59 );
			FastVector minutes = parseField( spacedFields.nextToken().trim(), 0, 59 );
			FastVector hours   = parseField( spacedFields.nextToken().trim(), 0, 23 );
			return combineHoursMinutesSeconds( seconds, minutes, hours );
		}
		else if ( spacedFields.countTokens( ) == 2 )
		{
			FastVector minutes = parseField( spacedFields.nextToken().trim(), 0, 59 );
			FastVector hours   = parseField( spacedFields.nextToken().trim(), 0, 23 );
			return combineMinutesHours( minutes, hours );
		}
		// Any other field count, such as one field or four, is rejected.
		throw new DataLoadException("Expected minutes and hours and got: "+spec);
	}
	
/*----------------------------------------------------------------------------*/	
	
	private static long[] combineMinutesHours( FastVector minutes, FastVector hours )
	{
		// Hours form the outer loop. Both vectors are sorted and minutes stay within 0 to 59, so
		// the result is ascending. Example: minutes {0,30} and hours {8,9} give 28800, 30600,
		// 32400, 34200.
		long[] allSeconds = new long[ minutes.size() * hours.size() ];
		int index = 0;
		for ( int hour=0; hour<hours.size(); hour++ )
		{
			for ( int minute=0; minute<minutes.size(); minute++ )
			{
				long minutesInSeconds = ((Long)minutes.elementAt(minute)) * 60;
				long hoursInSeconds   = ((Long)hours.elementAt(hour)) * 60 * 60;
				allSeconds[ index++ ] = minutesInSeconds + hoursInSeconds;
			}
		}
		return allSeconds;
	}

/*----------------------------------------------------------------------------*/	
	
	private static long[] combineHoursMinutesSeconds( FastVector seconds, FastVector minutes, FastVector hours )
	{
		// Same ordering argument as the two-field case. The seconds vary fastest, so the array
		// stays ascending.
		long[] allSeconds = new long[ seconds.size() * minutes.size() * hours.size() ];
		int index = 0;
		for ( int hour=0; hour<hours.size(); hour++ )
		{
			for ( int minute=0; minute<minutes.size(); minute++ )
			{
				for ( int second=0; second<seconds.size(); second++ )
				{
					long secondsInSeconds = ((Long)seconds.elementAt(second));
					long minutesInSeconds = ((Long)minutes.elementAt(minute)) * 60;
					long hoursInSeconds   = ((Long)hours.elementAt(hour)) * 60 * 60;
					allSeconds[ index++ ] = secondsInSeconds + minutesInSeconds + hoursInSeconds;
				}
			}
		}
		return allSeconds;
	}
	
/*----------------------------------------------------------------------------*/	
	
	/**
	 * Processes the string looking for ranges, lists, etc.
	 * rangeMin and rangeMax are the minimum and maximum allowed values
	 *       (e.g. minutes would be 0 to 59, hours would be 0 to 23)
	 */
	private static FastVector parseField( String fieldSpec, long rangeMin, long rangeMax ) throws DataLoadException
	{
		// Each field can have wildcards, ranges, lists, and steps.
		FastVector useableSpecs = new FastVector();
		FastStringTokenizer commaFields = new FastStringTokenizer( fieldSpec, ",");
		while ( commaFields.hasMoreTokens() )
		{
			String thisField = commaFields.nextToken();
			
			// Order matters. "10-20/2" contains '-' and must be taken as a step before
			// parseRangePart sees it. parseNumberPart throws instead of returning false, so it has
			// to run last.
			if ( !parseStepPart(thisField, useableSpecs, rangeMin, rangeMax) &&
				 !(  parseRangePart(thisField, useableSpecs, rangeMin, rangeMax) ||
				     parseWildcardPart(thisField, useableSpecs, rangeMin, rangeMax) ||
				     parseNumberPart(thisField, useableSpecs, rangeMin, rangeMax) ) )

					throw new DataLoadException("Invalid schedule definition part: "+thisField);
		}
		// Sorted with no duplicates, across all of the comma-separated parts.
		return useableSpecs;
	}
	
/*----------------------------------------------------------------------------*/	
	
	/**
	 * Parses strings of the types: 10-20/2, * /5
	 */
	private static boolean parseStepPart( String part, FastVector fv, long min, long max ) throws DataLoadException
	{
		boolean didParseSomething = false;
		if ( part.indexOf('/') != -1 )
		{
			didParseSomething = true;
			FastStringTokenizer st = new FastStringTokenizer( part, "/" );
			// A part with two slashes, such as "a/b/c", gives more than two tokens and is
			// rejected.
			if ( st.countTokens() != 2 )
				throw new DataLoadException("Invalid schedule definition part (step with multiple /): "+part);
			
			String rangePart = st.nextToken();
			String stepPart  = st.nextToken();
			
			long range[] = {0,0};
			// Only a range or "*" may come before the slash, so a part like "5/2" throws.
			if ( rangePart.indexOf('-') != -1 )
				parseRange( rangePart, range, min, max );
			else if ( rangePart.equals( "*" ) )
			{
				range[0] = min;
				range[1] = max;
			}
			else
				throw new DataLoadException("Invalid schedule definition part (step missing range or *): "+part);
			
			long step = 1;
			try
			{
				step = Long.valueOf(stepPart);
				// A step of zero or less would stop the loop in addValuesInRange from moving
				// forward, so it is refused.
				if ( step <= 0 )
					throw new Exception();
			}
			catch( Exception e )
			{
				throw new DataLoadException("Invalid schedule definition part (bad step value): "+part); 
			}
			addValuesInRange( fv, range[0], range[1], step );
		}
		return didParseSomething;
	}
	
/*----------------------------------------------------------------------------*/	
	
	private static void addValuesInRange( FastVector fv, long start, long end, long step )
	{
		for ( long i=start; i<=end; i += step )
		{
			// Insert in sorted order, getSleepSeconds relies on it
			int j;
			// An insertion scan. A smaller value goes in at j, and an equal value stops the scan
			// without adding anything, so "5,5" yields one 5.
			for ( j=0; j<fv.size(); j++ )
			{
				long val = ((Long)fv.elementAt(j)).longValue();
				if ( i < val )
				{
					fv.insertElementAt( new Long(i), j );
					break;
				}
				else if ( i==val )
				{
					break;
				}
			}
			// j reaches the size only when no larger or equal value was found, so the new value is
			// appended at the end.
			if ( j == fv.size() )
				fv.addElement( new Long(i) );
		}
	}
	
/*----------------------------------------------------------------------------*/	
	
	static boolean inRange( long number, long min, long max )
	{ return (number >= min && number <= max ); }
	
/*----------------------------------------------------------------------------*/	
	
	private static void parseRange( String str, long[] range, long min, long max ) throws DataLoadException
	{
		FastStringTokenizer st = new FastStringTokenizer( str, "-" );
		// Exactly two numbers separated by a single '-' are accepted.
		if ( st.countTokens() != 2 )
			throw new DataLoadException("Invalid schedule definition part (range, multiple -): "+str);
		try
		{
			range[0] = Long.valueOf(st.nextToken());
			range[1] = Long.valueOf(st.nextToken());
		}
		catch( Exception e ) 
		{
			throw new DataLoadException("Invalid schedule definition part (range, not number): "+str);
		}
		// Both ends must lie inside [min, max] and the start may not pass the end. For example,
		// "50-10" throws.
		if ( range[0] > range[1] ||
			 !inRange(range[0],min,max) || 
		     !inRange(range[1],min,max) )
			throw new DataLoadException("Invalid schedule definition part (range, invalid): "+str);
	}
	
/*----------------------------------------------------------------------------*/	
	
	/**
	 * Parses strings of the type: 30-45
	 */
	private static boolean parseRangePart( String part, FastVector fv, long min, long max ) throws DataLoadException
	{
		boolean didParseSomething = false;
		// Any '-' sends the part here. parseRange then throws on input it can't handle, rather
		// than letting it fall through to the other parsers.
		if ( part.indexOf('-') >= 0 )
		{
			didParseSomething = true;
			long[] range = {0,0};
			parseRange( part, range, min, max );
			addValuesInRange( fv, range[0], range[1], 1 );
		}
		return didParseSomething;
	}
	
/*----------------------------------------------------------------------------*/
	
	/**
	 * Parses strings of the type: *
	 */
	private static boolean parseWildcardPart( String part, FastVector fv, long min, long max )
	{
		boolean didParseSomething = false;
		if ( part.equals("*") )
		{
			didParseSomething = true;
			// Adds every value from min to max inclusive, for example 0 to 23 for hours.
			addValuesInRange( fv, min, max, 1 );
		}
		return didParseSomething;
	}
	
/*----------------------------------------------------------------------------*/	

	/**
	 * Parses strings of the type: 15
	 */
	private static boolean parseNumberPart( String part, FastVector fv, long min, long max ) throws DataLoadException
	{
		boolean didParseSomething = false;
		long number = 0;
		try 
		{ 
			// A part that is not a number throws here, so an unknown part is reported as a number
			// error.
			number = Long.valueOf(part);
		}
		catch ( Exception e ) 
		{
			throw new DataLoadException("Invalid schedule definition part (number): "+part); 
		}
		// Bounds are inclusive. For minutes, 59 is accepted and 60 throws.
		if ( inRange( number, min, max ) )
		{
			addValuesInRange( fv, number, number, 1 );
			didParseSomething = true;
		}
		else 
			throw new DataLoadException("Invalid schedule definition part (number outside range): "+part);
		return didParseSomething;
	}

/*----------------------------------------------------------------------------*/	
	
	
}
