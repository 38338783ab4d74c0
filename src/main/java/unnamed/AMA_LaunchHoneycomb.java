/*
 * Builds a backtick-separated launch string: the first argument, then the configured Honeycomb URL
 * with encoded view and namespace, then one encoded key=name,value pair for each remaining
 * argument pair, with each value taken from the current node. Any failure is printed, and the
 * string built so far is returned.
 */
package unnamed;

/** Launch Honeycomb */
public class AMA_LaunchHoneycomb implements ActiveMenuAction
{
	/** not implemented; returns null */
	public String[] introspect()
	{
		return null;
	}

	/** Launches the Honeycomb URL with attributes */
	public String apply(String s, String[] args, HCDataInterface hci)
	{
		// parse args and build the launch string
		int pos = 0;
		String parsedString = null;
		String hcURL = hci.getAppletParameter("AMA.LaunchHoneycomb.URL");
		StringBuffer sb = new StringBuffer();
		try {
			sb.append(args[pos++]);
			sb.append('`');
			sb.append(hcURL);
			sb.append("&goto_view="); sb.append(java.net.URLEncoder.encode(args[pos++]));
			sb.append("&namespace="); sb.append(java.net.URLEncoder.encode(args[pos++]));
			NodeInterface ni = hci.getCurrentNode();
			// Remaining arguments are read in key/name pairs; an odd count throws on the missing
			// name, which ends the loop here.
			while (pos < args.length) {
				String key = args[pos++];
				String name = args[pos++];
				Object data = ni.getData(key);
				if (data == null) {
					int attNum = ni.getValueIndex(key);
					if (attNum != -1) {
						double d = ni.getValue(attNum);
						// Negative infinity counts as no value, so that key is sent with an empty
						// value.
						if (d != Double.NEGATIVE_INFINITY)
							data = Double.toString(d);
					}
				}
				if (data == null)
					data = "";
				parsedString = java.net.URLEncoder.encode(key) + "=" + java.net.URLEncoder.encode(name + "," + data);
				sb.append('&'); sb.append(parsedString);
			}
		} catch(Exception e) {
			System.err.println("ERROR: AMA_LaunchHoneycomb: at argument " + (pos - 1) + ": " + e);
		}
		return sb.toString();
	}
}
