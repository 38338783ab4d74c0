package unnamed;

import java.lang.reflect.Method;

/**
 * This thread regularly updates by loading the most recent changes
 * from the Honeycomb data source.
 */
class RealtimeLoaderThread extends Thread {

	/** Flag indicating if the thread should sleep or do useful work */
	boolean enabled = true;
	
	/** Configuration settings describing when realtime data should be loaded */
	RunSchedule config;
	
	/** Last changed record for last postload Honeycomb data load */
	long lastStamp;

	/** Time slice setting from the current Honeycomb */
	double timeValue;

	/** Primary key of the Honeycomb to be loaded */
	String primaryKey;
	
	/** Secondary key of the Honeycomb to be loaded */
	String secondaryKey;
	
	/** Selector defining Honeycomb subsets */
	DataLoader selector;
	
	/** Base URL used to access the particular Honeycomb for loading */
	String baseUrl;
	
	/** Flag to control GZip data compression */
	boolean gzipEnabled;
	
	/** Single character parameter used for delimiting data fields */
	char delimiter;
	
	/** UserID parameter needed to assign fetch appropriate data */
	String userId;
	
	/** If true, only fetch the base url realtime data; do not supply arguments */
	boolean useBaseUrlOnly;
	
	/** Flag indicating if the last loadRealtimeData() call actually succeeded */
	boolean lastLoadCompleted = true;
	
	/** Used for reflecting getHCDI() method in the target object */
	Method getHCDIMethod;
	
	/** Instance of the class which has, among other things, a getHCDI() method */
	Object target;
	
	/** Argument-less array used for reflection */
	Object [] noArgs;

	/**
	 * Create a realtime data loader thread with all the information
	 * it needs to describe the data it is to update.
	 * The lastStamp, timeValue, primaryKey, secondaryKey, and selector
	 * all describe the current state of the Honeycomb, as those things
	 * might have been set by the user as part of the current analysis task.
	 */
	public RealtimeLoaderThread (Object object, 
			RunSchedule config,
		    	long lastStamp, double timeValue, 
		    	String primaryKey, String secondaryKey, 
		    	DataLoader selector, String baseUrl,
		    	boolean gzipEnabled, char delimiter, String userId,
			    boolean useBaseUrlOnly) {
		// Daemon, so this endless loop does not keep the JVM alive on its own.
		setDaemon(true);
		target = object;
		
		// Reflect the getHCDI method that this thread requires		
			noArgs = new Object[0];
			try {
				// Looked up once. If it is null, every later fetch only prints a message and
				// returns.
				getHCDIMethod = target.getClass().getMethod("getHCDI");
			} catch (Exception e) {
				getHCDIMethod = null;
			}
		
		this.config = config;
		this.lastStamp = lastStamp;
		this.timeValue = timeValue;
		this.primaryKey = primaryKey;
		this.secondaryKey = secondaryKey;
		this.selector = selector;
		this.baseUrl = baseUrl;
		this.gzipEnabled = gzipEnabled;
		this.delimiter = delimiter;
		this.userId = userId;
		this.useBaseUrlOnly = useBaseUrlOnly;
	}
	
	/**
	 * If true, the postload thread will apply loaded data to
	 * the current honeycomb.  If false, it will sleep and do nothing.
	 */
	public synchronized void setEnabled(boolean value) {
		// Synchronized, so a change made from another thread is seen by the loop in run().
		enabled = value;
	}
	
	/**
	 * True means the postload thread is loading realtime data.
	 * False means it is sleeping and not doing any work.
	 */
	public synchronized boolean isEnabled() {
		return enabled;
	}

	/**
	 * Loads the latest realtime data through the interface returned by
	 * the target's getHCDI() method, provided the previous load has completed.
	 */
	protected void fetchRealtimeData() {
		if (getHCDIMethod == null) {
			System.out.println("LoaderThread: No reflected getHCDI method.  Weird!");
			return;
		}
		HCDataInterface hcdi = null;
		try {
			hcdi = (HCDataInterface) getHCDIMethod.invoke(target, noArgs);
		} catch (Exception e) {
			System.out.println("LoaderThread: getHCDI.invoke failed, " + 
				"punting realtime data load: " + e.getMessage());
		}
		if (hcdi != null) {
			// The hcdi object is cast to FieldApplet. A new load starts only after the applet
			// reports that the previous one finished, so loads never overlap.
			lastLoadCompleted = ((FieldApplet) hcdi).getLastLoadCompleted();
			if (lastLoadCompleted) {
				
				String url=null;
				
				// build args to append to baseurl for laststamp and gzip
				// if useBaseUrlOnly, just use base url
				if (useBaseUrlOnly)
					url = baseUrl;
				else {
					// Parameters are appended directly, so baseUrl must already end with '?' or
					// '&'. For example, lastStamp 42 with gzip on appends "lastst=42&gzip=true".
					// userId is appended unencoded.
					url = baseUrl + "lastst=" + lastStamp + "&gzip=" + gzipEnabled;
					if (userId != null && userId.length() > 0)
						url += "&uid=" + userId;
				}
				System.out.println("Loading data from: " + url);
				
				// now load data, and record last_change stamp
				long lc = hcdi.loadRealtimeData(timeValue, primaryKey, 
					secondaryKey, selector, url,
					gzipEnabled, delimiter);
				// Zero means no new stamp. The old one is kept so the next request asks for
				// changes from the same point.
				if (lc != 0)
					lastStamp = lc;
			}
		}
	}

	/**
	 * Sleeps for the configured interval and then loads realtime data
	 * while isEnabled() is true; an interruption skips that load.
	 */
	public void run() {
		System.out.println("LoaderThread has started");
		while(true) {
			try {
				// The sleep comes before every load, including the first. The 1000L forces long
				// arithmetic, and the interval is re-read each pass, so schedule changes apply on
				// the next cycle.
				Thread.sleep(config.getSleepSeconds()*1000L);
				if (isEnabled())
					fetchRealtimeData();
			} catch (InterruptedException e) {
				// skip
				System.out.println("LoaderThread was interrupted -- skipping loading");
			}
		}
	}

}
