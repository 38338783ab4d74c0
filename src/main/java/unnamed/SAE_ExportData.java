/*
 * Builds one applet button from the "dataexport" parameter and, when it is pressed, offers only
 * those export choices whose data is present right now. parseParameters fills the option,
 * export-type, flag and mapping fields from that parameter and from other applet parameters, and
 * the constructor then places the button. receivePOmessage stores the latest update message, and
 * both action and hasExportableData inspect its data interface. action either runs an ExportData
 * at once or opens an ExportDataDialog. setEnable(false) marks an export as active, which blocks
 * further presses and stops incoming messages from re-enabling the button until setEnable(true) is
 * called.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Component;
import java.awt.Frame;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;

import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;

public class SAE_ExportData extends SupportAppletElement
{
	
	/**
	 * Used as the button text unless the nine-field parameter form gives a non-empty label.
	 */
	private final static String defaultLabel = "Export Data...";
	
	public final static boolean DEBUG = false;
	
	/**
	 * Only the x and y of the parsed rectangle are kept here.
	 */
	Point buttonLocation;
	Button button;
	int optionIndex;
	/**
	 * Option names stay in parameter order, and optionTypes maps each name to 1 (ALL), 2
	 * (ALL_VIS), 3 (TRACK) or 4 (TRACK_VIS); a repeated name appears twice in the vector but keeps
	 * only its last type in the table.
	 */
	FastVector optionNames = new FastVector(15, 10);
	FastHashtable optionTypes = new FastHashtable();
	/**
	 * Export type names stay in parameter order, and exportTypeLabels maps each name to its
	 * display label.
	 */
	FastVector exportTypeNames = new FastVector(15, 10);
	FastHashtable exportTypeLabels = new FastHashtable();
	boolean mailExport = false;
	boolean useExtraLabel = false;
	String extraLabel;
	String exportName;
	String exportLabel;
	String buttonLabel = defaultLabel;
	boolean skipDialogs = false;
	/**
	 * Stays null until the first message arrives; action refuses to run without it.
	 */
	HCUpdateMessage stateMessage;
	int[] fieldIndexes;
	Hashtable valueNameMap = new Hashtable();
	Hashtable suppressedValues = new Hashtable();
	/**
	 * True from setEnable(false) until setEnable(true); while set, action returns early and
	 * receivePOmessage leaves the button alone.
	 */
	boolean exportActive = false;
	String encoding;
	String contentType;

	/**
	 * subscribesTo accepts only this exact value, and getSubscriptions reports the same value.
	 */
	final static int SUBSCRIPTION_MASK = 67109888;
			
	public SAE_ExportData(SupportApplet supportApplet,
			MediaTracker mediaTracker, String parameters, int[] fldIndexes)
	{
		// On null input or a parse failure the element has no button; setButtonEnabled checks for
		// null for that reason.
		if (supportApplet == null || parameters == null)
			return;
		SAEid = SupportAppletElement.getSAEid();
		if (!parseParameters(supportApplet, parameters, fldIndexes))
		{
			System.err.println("ERROR: SupportApplet: can't parse '"
					+ parameters + "'");
			return;
		}
		fieldIndexes = fldIndexes;
		button = SupportAppletElement.addButtonControl(supportApplet, buttonLabel, buttonLocation);
		button.setVisible(true);
	}

	/**
	 * displayObj must be an int[] of field indexes; the result holds one element when "dataexport"
	 * is set and is empty otherwise.
	 */
	public static SupportAppletElement[] generateControls(
			SupportApplet supportApplet, Object displayObj, 
			MediaTracker mediaTracker)
	{
		int[] fldIndexes = null;
		String parameters = supportApplet.getParameter("dataexport");
		SupportAppletElement[] result;
		if (parameters != null)
		{
			SAE_ExportData exportObj = new SAE_ExportData(supportApplet, mediaTracker,
					parameters, (int[])displayObj);
			result = new SupportAppletElement[1];
			result[0] = exportObj;
		}
		else
			result = new SupportAppletElement[0];
		return result;
	}

	public boolean usesControl(Object control)
	{
		if (control != null && control == button)
			return true;
		return false;
	}

	public Component getPrimaryControl()
	{
		return (Component)button;
	}

	public void action(SupportApplet supportApplet, Object control, Object extra)
	{
		if (stateMessage == null)
		{
			System.out
					.println("ERROR: SupportApplet ExportData: no field state message");
			return;
		}
		if (exportActive)
		{
			System.out
					.println("ERROR: SupportApplet ExportData: export is already active");
			return;
		}
		if (control == button)
		{
			Frame mainFrame = new Frame();
			FastVector options = new FastVector();
			FastHashtable types = new FastHashtable();
			HCDataInterface hcdi = stateMessage.hcdi;
			for (int i = 0 ; i < optionNames.size() ; i++)
			{
				String name = (String)optionNames.elementAt(i);
				Integer intObj = (Integer)optionTypes.get(name);
				// An option is offered only when data for its type exists; for example, a TRACK
				// option is dropped when there are no tracked leaves.
				switch (intObj)
				{
					case 1: // ALL
						if (hcdi.getLeafArray() == null)
							continue;
						break;
					case 2: // ALL_VIS
						if (hcdi.getDisplayRoot() == null
								|| hcdi.getDisplayRoot().getChildren().length == 0)
							continue;
						break;
					case 3: // TRACK
						if (hcdi.getTrackedLeaves() == null
								|| hcdi.getTrackedLeaves().length == 0)
							continue;
						break;
					case 4: // TRACK_VIS
						if (hcdi.getTrackedLeaves() == null
								|| hcdi.getTrackedLeaves().length == 0
								|| ExportData.countCells(hcdi.getDisplayRoot(), true) <= 0)
							continue;
						break;
					case 5:
						continue;
					default:
						break;
				}
				options.addElement(name);
				types.put(name, intObj);
			}
			// With nothing to export the press does nothing, and no dialog appears.
			if (options.size() == 0)
			{
				return;
			}
			// Shortcut taken when exactly one option and one export type are available, with no
			// mail and no extra label: the export runs synchronously and gets the numeric type as
			// its label, for example "3" for TRACK.
			if (skipDialogs && options.size() == 1
					&& exportTypeNames.size() == 1 && !mailExport
					&& !useExtraLabel)
			{
				String label = ((Integer)optionTypes.get(options.elementAt(0)))
						.toString();
				String labelName = (String)exportTypeLabels
						.get(exportTypeNames.elementAt(0));
				ExportData exportObj = new ExportData(label, labelName, null,
							null, fieldIndexes, 
							stateMessage.hcdi,
							exportName, null, valueNameMap, suppressedValues,
							supportApplet, encoding, contentType);
				exportObj.run();
				return;
			}
			ExportDataDialog dlg = new ExportDataDialog(supportApplet,
					mainFrame, "Export Data", new Rectangle(20, 20, 320, 500), true,
					options, types, exportTypeNames, exportTypeLabels,
					mailExport, useExtraLabel, extraLabel, exportName,
					stateMessage.hcdi, exportLabel, fieldIndexes,
					valueNameMap, suppressedValues, this, encoding, contentType
			);
			// Disabling first stops a second press or an incoming update from starting or
			// re-enabling another export while the dialog is up.
			setEnable(false);
			// The dialog is raised by half its height from the button and clamped to the screen
			// edge; for a button at y=100 and a dialog 500 high, y becomes 100-250=-150, which is
			// clamped to 0.
			Point location = button.getLocationOnScreen();
			int height = dlg.getSize().height/2;
			location.y -= height;
			if (location.x < 0)
				location.x = 0;
			if (location.y < 0)
				location.y = 0;
			dlg.setLocation(location.x, location.y);
			dlg.show();
		}
	}

	public boolean subscribesTo(int subscription)
	{
		if (subscription != SUBSCRIPTION_MASK)
			return false;
		return true;
	}

	public int getSubscriptions()
	{
		return SUBSCRIPTION_MASK;
	}

	/**
	 * Each message is cast to HCUpdateMessage, so any other message type throws; the button state
	 * follows data availability only while no export is active.
	 */
	public boolean receivePOmessage(HoneycombAppletMessage msg) throws Exception
	{
		stateMessage = (HCUpdateMessage)msg;
		if (!exportActive)
			setButtonEnabled(hasExportableData(stateMessage.hcdi));
		return true;
	}

	/**
	 * Returns true on the first option whose type has data, and false when none has.
	 */
	private boolean hasExportableData(HCDataInterface hcdi)
	{
		for (int i = 0 ; i < optionNames.size() ; i++)
		{
			String name = (String)optionNames.elementAt(i);
			Integer intObj = (Integer)optionTypes.get(name);
			// each case checks only the data for its own type
			switch (intObj)
			{
				case 1: // ALL
					if (hcdi.getLeafArray() != null)
						return true;
					break;
				case 2: // ALL_VIS
					if (hcdi.getDisplayRoot() != null
							&& hcdi.getDisplayRoot().getChildren().length != 0)
						return true;
					break;
				case 3: // TRACK
					if (hcdi.getTrackedLeaves() != null
							&& hcdi.getTrackedLeaves().length != 0)
						return true;
					break;
				case 4: // TRACK_VIS
					if (hcdi.getTrackedLeaves() != null
							&& hcdi.getTrackedLeaves().length != 0
							&& ExportData.countCells(hcdi.getDisplayRoot(), true) > 0)
						return true;
					break;
				default:
					break;
			}
		}
		return false;
	}

	public void setEnable(boolean enable)
	{
		setButtonEnabled(enable);
		exportActive = !enable;
	}

	private void setButtonEnabled(boolean enable)
	{
		if (button != null)
			button.setEnabled(enable);
	}

	/**
	 * Each token is trimmed; empty input yields an empty vector.
	 */
	private FastVector tokenize(String utterance, String delim)
	{
		FastStringTokenizer tk =
			new FastStringTokenizer(utterance, delim);
		FastVector tokens = new FastVector(15, 10);
		while (tk.hasMoreTokens())
		{
			tokens.addElement(tk.nextToken().trim());
		}
		return tokens;
	}

	/**
	 * Expects seven or nine "|" fields: a rectangle; options as "name,TYPE;..."; export types as
	 * "name,label;..."; "mail"; "use_extra[,text]"; the export name; the export label; and
	 * optionally a button label and "noshow_dlgs". Failing on the rectangle, on no known options,
	 * on no export types or on an empty label field returns false.
	 */
	private boolean parseParameters(Applet applet, String parameters,
			int[] fldIndexes)
	{
		if (parameters == null)
			return false;
		String[] tokens = SupportAppletElement.parseTokens(
				parameters, "|");
		if (tokens.length != 7 && tokens.length != 9)
			return false;
		// parse rect
		Rectangle rect = SupportAppletElement.parseRectangle(tokens[0]);
		if (rect == null)
		{
			System.out.println("Data Export Param Error: Invalid button location");
			return false;
		}
		buttonLocation = new Point(rect.x, rect.y);
		FastVector opts = tokenize(tokens[1].trim(), ";");
		String name = null;
		String typeString = null;
		Integer intObj = null;
		int intValue = 0;
		for (int i = 0 ; i < opts.size() ; i++)
		{
			String option = (String)opts.elementAt(i);
			FastVector pair = tokenize(option, ",");
			// Entries without a comma are reported and skipped rather than failing the whole
			// parse.
			if (pair.size() <= 1)
			{
				System.out
						.println("Data Export Param Error: Skipping invalid export option, "
								+ option);
				continue;
			}
			name = ((String)pair.elementAt(0)).trim();
			typeString = ((String)pair.elementAt(1)).trim();
			intValue = 0;
			// Type keywords match case-insensitively, and any other keyword skips the entry.
			if (typeString.equalsIgnoreCase("ALL"))
			{
				intValue = 1;
			}
			else if (typeString.equalsIgnoreCase("ALL_VIS"))
			{
				intValue = 2;
			}
			else if (typeString.equalsIgnoreCase("TRACK"))
			{
				intValue = 3;
			}
			else if (typeString.equalsIgnoreCase("TRACK_VIS"))
			{
				intValue = 4;
			}
			else
			{
				System.out
						.println("Data Export Param Error: Skipping unknown export option, "
								+ option);
				continue;
			}
			optionNames.addElement(name);
			optionTypes.put(name, new Integer(intValue));
		}
		if (optionNames.size() == 0)
		{
			System.out.println("Data Export Param Error: No known export options specified");
			return false;
		}
		FastVector types = tokenize(tokens[2].trim(), ";");
		String type = null;
		String label = null;
		String typeName = null;
		for (int i = 0 ; i < types.size() ; i++)
		{
			String typeDesignator = (String)types.elementAt(i);
			FastVector pair = tokenize(typeDesignator, ",");
			if (pair.size() <= 1)
			{
				System.out
						.println("Data Export Param Error: Skipping invalid export option, "
								+ typeDesignator);
				continue;
			}
			typeName = ((String)pair.elementAt(0)).trim();
			label = ((String)pair.elementAt(1)).trim();
			exportTypeNames.addElement(typeName);
			exportTypeLabels.put(typeName, label);
		}
		if (exportTypeNames.size() == 0)
		{
			System.out.println("Data Export Param Error: No export types specified");
			return false;
		}
		// Any value other than "mail", in any case, turns mail export off.
		mailExport = tokens[3].trim().equalsIgnoreCase("mail");
		FastVector labels = tokenize(tokens[4].trim(), ",");
		if (labels.size() == 0)
		{
			System.out.println("Data Export Param Error: No optional label flag specified");
			return false;
		}
		useExtraLabel = ((String)labels.elementAt(0)).equalsIgnoreCase("use_extra");
		extraLabel = null;
		// Falls back to "Extra:" when no label text follows "use_extra".
		if (useExtraLabel)
			extraLabel = labels.size() > 1 ? (String)labels.elementAt(1) : "Extra:";
		exportName = tokens[5].trim();
		exportLabel = tokens[6].trim();
		if (tokens.length == 9)
		{
			buttonLabel = tokens[7].trim();
			if (buttonLabel.length() == 0)
				buttonLabel = defaultLabel;
		}
		if (tokens.length == 9)
			skipDialogs = tokens[8].trim().equalsIgnoreCase("noshow_dlgs");
		// The encoding is trimmed but the content type is stored as given.
		String strValue = applet.getParameter("export_data.encoding");
		if (strValue != null)
			encoding = strValue.trim();
		strValue = applet.getParameter("export_data.content_type");
		if (strValue != null)
			contentType = strValue;
		strValue = applet.getParameter("export_data.value_name_map");
		if (strValue != null)
		{
			String[] mappings = SupportAppletElement.parseTokens(strValue, "|");
			int index = 0;
			for (int i = 0 ; i < mappings.length ; i++)
			{
				// Splitting at the first comma lets names contain commas; an entry with no comma
				// is ignored.
				index = mappings[i].indexOf(',');
				if (index >= 0)
					valueNameMap.put(mappings[i].substring(0, index).trim(), mappings[i].substring(index + 1).trim());
			}
		}
		strValue = applet.getParameter("export_data.suppress_values");
		if (strValue != null)
		{
			String[] values = SupportAppletElement.parseTokens(strValue, ",");
			// Values serve only as keys, so the shared Integer is a placeholder, and duplicate
			// values collapse into one entry.
			Integer boolValue = new Integer(1);
			for (int i = 0 ; i < values.length ; i++)
				suppressedValues.put(values[i].trim(), boolValue);
		}
		return true;
	}

	private String resolveUrl(Applet applet, String stylesheet)
	{
		String style;
		if (stylesheet.charAt(0) == '-')
		{
			style = stylesheet;
		}
		else
		{
			style = "http://" + applet.getDocumentBase().getHost();
			int port = applet.getDocumentBase().getPort();
			if (port > 0)
				style += ":" + port;
			style += stylesheet;
		}
		return style;
	}
}
