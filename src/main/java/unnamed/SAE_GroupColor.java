package unnamed;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import postoffice.BlackboardMessage;
import postoffice.ChangeCategoryMessage;
import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.PostOffice;

/**
 * Group-color selector: a combo box picks a category, each category may have a color-bar legend or
 * an image legend, and each selection is posted to the applet's group as a category-change
 * message.
 */
public class SAE_GroupColor extends SAE_GSCText{
	/**
	 * Cleared when parseColorBarData fails; it gates the blackboard announcement, legend painting
	 * and the handling of update messages.
	 */
	boolean legendEnabled = true;
	/**
	 * Recomputed by receivePOmessage on every update; while false, paint shows a text notice
	 * instead of the legend.
	 */
	boolean legendApplicable=false;
	
	public SAE_GroupColor(SupportApplet app, MediaTracker mt, String windowName,
		 String spec, int[] appWidthHeight){
		// With a null app or spec, or a spec that fails to parse, the element is left unconfigured
		// and has no combo box.
		if(app==null || spec==null) return;
		SAEid = SupportAppletElement.getSAEid();
		paramName = windowName;
		this.hostApplet = app;
		if(!parseSpec(app, mt, spec, appWidthHeight)){
			System.err.println("ERROR: SupportApplet: can't parse '"+spec+"'");
			return;
		}
		
		this.choice =
					 SupportAppletElement.addComboControl(app, names, this.keyName, comboRect, false);
		// Posting the initial selection here means the first category message goes out before the
		// legend announcement below.
		action(app, choice, choice.getSelectedItem());
		if(legendEnabled){
			String [][] params = new String [1][2]; 
			// Tells the rest of the group that a group-color legend is available, tagged with this
			// element's id.
			params[0][0] = "GP_COL_LGND";
			params[0][1] = "T";
			HoneycombAppletMessage change = 
				new BlackboardMessage(params);
	
			change.SAEid = SAEid;
			PostOffice.post(change, app.getGroup());
		}
	}
	/** obtain info about the state of this element */
	public FastHashtable getState() {
		// Null labels are stored as empty strings so positions survive the comma join, e.g. labels
		// "lo", null, "hi" become "lo,,hi," with a trailing comma.
		FastHashtable fh = new FastHashtable(7);
		fh.put("param", paramName.toLowerCase());
		fh.put("comboval", choice != null ? choice.getSelectedItem() : null);
		if (controlType == 4){
			fh.put("colorblind", colorBlind ? "true" : "false");
	
			for(int i=0; i<legends.size(); i++) {
	
				if (getImage(choice.getItem(i)) == null) {
	
					ColorBarLegend legend = (ColorBarLegend)legends.elementAt(i);
					fh.put("cbd"+i+"_color_points", legend.dataName);
					StringBuffer labels = new StringBuffer();
					for (int j=0; j<legend.labels.size(); j++) {
						String label = (String)legend.labels.elementAt(j);
						if (label == null)
							label = "";
						labels.append(label);
						labels.append(',');
					}
					fh.put("cbd"+i+"_labels", labels.toString());
				}
			}
		}
	
		return fh;
	}
	

	/** set state for this element */
	public String setState(FastHashtable fh){
		String pn = (String)fh.get("param");
	
	
		// A missing "param" entry also lands here, since equals(null) is false.
		if(!this.paramName.equals(pn)) return "Not Found";
	
		try{
			String cf = (String)fh.get("comboval");
	
			if (choice != null) choice.select(cf);
			// If the stored value is not an item, the selection differs and the exception routes
			// to the error return; a missing "comboval" throws a NullPointerException here and is
			// handled the same way.
			if (!cf.equals(choice.getSelectedItem())) throw new Exception();
	
			String cb = (String)fh.get("colorblind");
			if (cb != null) colorBlind = cb.equals("true");
	
			boolean anyChanged = false;
			if (controlType == 4){
	
				for (int i=0; i<legends.size(); i++) {
	
					if (getImage(choice.getItem(i)) == null) {
	
						ColorBarLegend legend = (ColorBarLegend)legends.elementAt(i);
	
						String cbLnk = (String)fh.get("cbd"+i+"_color_points");
						// Restoring stops at the first legend with no stored color points; later
						// legends keep their current settings.
						if (cbLnk == null)
							break;
						anyChanged = true;
	
						// Edit level above 0 allows replacing the data name, and only above 2 the
						// labels; the label loop assumes the parsed list has at least as many
						// entries as the legend, otherwise it throws into the catch.
						if (editLevel > 0) {
							legend.dataName = cbLnk;
	
							String cbLabels = (String)fh.get("cbd"+i+"_labels");
							String[] labels = Statics.parseStrings(cbLabels, ',');
	
							if(editLevel > 2)
							for (int j=0; j<legend.labels.size(); j++) {
								legend.labels.setElementAt(labels[j], j);
							}
						}
						// The renderer is reinitialized even when the edit level blocked the
						// changes, so a restored colorblind flag still takes effect.
						legend.colorRenderer.init( legend.initArg, legend.dataName, null, legend.noDataColor,
																legend.enumMode );
					}
				}
			}
	
			// Once any legend was restored, the override flag is forced so receivers apply the
			// restored color points.
			if (anyChanged)
				action(hostApplet, choice, cf, true);
			else
				action(hostApplet, choice, cf);
		} catch (Exception e){
			e.printStackTrace();
			return "Couldn't set value for "+pn;
		}
		return null;
	}
	public static SupportAppletElement[] generateControls(SupportApplet app, Object obj, MediaTracker mt){
		// obj must be the int[] width/height of the applet; at most one element is built, and an
		// empty array is returned when "groupcolor" is absent.
		FastVector elements = new FastVector(5,5);
		int [] appSize = (int [])obj;
		String par = app.getParameter("groupcolor");
		if(par!=null) elements.addElement(new SAE_GroupColor(app, mt, "groupcolor", par, appSize));
	
		SupportAppletElement[] elarry = new SupportAppletElement[0];

		if(elements.size()>0){
			elarry = new SupportAppletElement[elements.size()];
			elements.copyInto(elarry);
		}
		return elarry;
	}
	public boolean mouseIn(int xx, int yy){
		// True over the colorblind toggle, or over the legend area when editing is allowed.
		if((colorBlindRect) !=null && colorBlindRect.inside(xx, yy) ||
				(editLevel > 0) && labelRect.inside(xx, yy)) return true;
		return false;
	}

	public boolean usesControl(Object obj){
		if(obj !=null && obj==choice) return true;
		return false;
	}
	public void mouseUp(SupportApplet app, int x, int y){
		// A toggle click flips colorblind mode and re-posts the current selection so receivers
		// recolor.
		if (colorBlindRect != null && colorBlindRect.inside(x,y) ) {
			colorBlind = ! colorBlind;
			action(app, choice, choice.getSelectedItem());
			return;
		} else if (! colorBlind) {
			if (editLevel > 0) {
	
				ColorBarLegend legend =
						(ColorBarLegend)legends.elementAt(choice.getSelectedIndex());
	
				// Enumerated legends open the editor from the edit rectangle, continuous ones from
				// the legend area.
				if (legend != null && (legend.enumMode && editRect.inside(x,y) ||
						(! legend.enumMode) && labelRect.inside(x,y)) ) {
						popupEditor();
				}
			}
		}
	}

	/**
	 * No message is posted when the selected text has no mapped value; the index checks cover
	 * selections past the end of legends, whose entries are null for SUM, WEIGHTED_AVERAGE or
	 * undefined legends.
	 */
	public void action(SupportApplet app,  Object obj, Object command, boolean overrideColorRange){
	
		HoneycombAppletMessage	msg= null;
	
		msg = this.categoryMessage((String)command);
		if (msg != null) {
			((ChangeCategoryMessage)msg).colorblind = colorBlind;
	
			if (choice.getSelectedIndex() < legends.size()) {
				ColorBarLegend legend =
								(ColorBarLegend)legends.elementAt(choice.getSelectedIndex());
				if (legend != null) {
					((ChangeCategoryMessage)msg).enum_ = legend.enumMode;
					((ChangeCategoryMessage)msg).color_pts = legend.dataName;
					if (overrideColorRange || legend.enumMode)
						((ChangeCategoryMessage)msg).override = true;
				}
			}
			if (this.labelRect != null) {
	
				if (choice.getSelectedIndex() < legends.size()) {
					ColorBarLegend legend =
						(ColorBarLegend)legends.elementAt(choice.getSelectedIndex());
					if (legend != null)
						legend.colorRenderer.setColorblind(colorBlind);
				}
				// Only a visible legend area needs a repaint to pick up the new colorblind
				// setting.
				app.repaint();
			}
		}
		if(msg!=null){
			msg.SAEid = SAEid;
			PostOffice.post(msg, app.getGroup());
		}
	}
	public void paint(Graphics g){
		Color savecol = g.getColor();
	
		if(label!=null) drawLabel(g);
		if (labelRect != null && legendEnabled) {
			if(!this.legendApplicable){
				g.setColor(Color.black);
				String legendErr = "Legend not applicable";
				// Baseline sits 3 pixels above the bottom of the legend area.
				g.drawString(legendErr, 
							 this.labelRect.x, 
							 this.labelRect.y + this.labelRect.height - 3);
				return;
			}
			Image image = getImage(choice.getSelectedItem());
	
			if (image != null) {
				g.setColor(savecol);
				// For an image legend the toggle area is blanked and collapsed to zero size, so
				// inside() is false there and clicks no longer toggle colorblind mode.
				g.fillRect(colorBlindRect.x, colorBlindRect.y,
						colorBlindRect.width+1, colorBlindRect.height+1);
				colorBlindRect.setBounds(-1, -1, 0, 0);
				paintItemImage(g, labelRect, image);
				return;
			}
	
			if (legends.size() > 0) {
				if (choice.getSelectedIndex() < legends.size()) {
					ColorBarLegend legend =
							(ColorBarLegend)legends.elementAt(choice.getSelectedIndex());
					if (legend != null) {
						g.setFont(font);
						legend.drawLegend(g, labelRect, editRect, clipRect,
								labelC, colorBlind, colorBlindRect, showLabels, colorBlindColor);
					}
				}
			}
		}
		return;
	}
	public boolean subscribesTo(int code){
		if(code == 67109888) return true;
		return false;
	}
	public boolean receivePOmessage(HoneycombAppletMessage msg) throws Exception{
		if(!legendEnabled) return false;
		NodeInterface hcn;
		// Assumes the message is an HCUpdateMessage, which the single subscribed code delivers.
		hcn = (((HCUpdateMessage)msg).hcdi.getDisplayRoot());
		
		legendApplicable = false;
			//Check to see if any of the current data exists for the current 
			//custom group
			String vals2 = (String)this.values.elementAt(this.choice.getSelectedIndex());
			String groupNCI = null;
			// The group id is the text before the first '^', e.g. "abc^x" gives "abc"; with no '^'
			// or a leading '^' it stays null and the legend is not applicable.
			if(vals2.indexOf('^')>0){
				groupNCI = vals2.substring(0, vals2.indexOf('^'));
			}
			// Walks down the first-child chain of groups, stopping at the first whose group
			// definition has a data type for that id.
			while(hcn.isGroup() && groupNCI!=null){
				DataTypeInterface nodedatatype = 
					((HCUpdateMessage)msg).hcdi.getDataType(groupNCI, hcn.getGroupDefName()); 
				if(nodedatatype!=null){
					legendApplicable = true;
					break;
				}
					
				if(hcn.getChildren().length==0) break;
				hcn = hcn.getChildren()[0];
			}
		
		if(!legendApplicable){
			hostApplet.repaint();
			return false;
		}
						
		((HCUpdateMessage)msg).hcdi.getRoot();
		
		double r[] = ((HCUpdateMessage)msg).hcdi.getGroupColorRange();
		// Negative infinity in either bound means no range is known, so the legend keeps its
		// previous minimum and maximum.
		if(r[0]!=Double.NEGATIVE_INFINITY && r[1] != Double.NEGATIVE_INFINITY){
			ColorBarLegend legend =
				(ColorBarLegend)legends.elementAt(choice.getSelectedIndex());
			if (legend != null) {
				legend.minValue = r[0];
				legend.maxValue = r[1];
				legend.colorRenderer.setDataRange(r, null, null);
			}
		}
		return true;
	}


	
	protected boolean parseColorBarData(Applet app, int[] wh){
	
		try{
			font = new Font("SansSerif", Font.PLAIN, 10);
	
			try {
				String editStr = app.getParameter("groupcolor.edit_level").trim();
				// A missing or non-numeric edit level is ignored and the current value kept.
				editLevel = Integer.parseInt(editStr);
			} catch (Exception e) {}
	
			for (int i=0; i<names.size(); i++) {
				// One legends entry is added per name so legend indexes match combo indexes; SUM
				// and WEIGHTED_AVERAGE get null.
				if (!((String)values.elementAt(i)).equalsIgnoreCase("SUM") &&
						!((String)values.elementAt(i)).equalsIgnoreCase("WEIGHTED_AVERAGE") ){
					String[] nci = parseNCIname((String)values.elementAt(i));
					
					String legStr;
					// Without a second name part the group defaults are used; otherwise
					// "color.legend.<part>" and "color.range.<part>".
					if (nci[1] == null) {
						legStr = FieldApplet.parseVersion(wh, 4.0, "groupcolor.legend.default", new Integer(i), app);
						nci[1] = app.getParameter("groupcolor.range.default");
					} else {
						legStr = FieldApplet.parseVersion(wh, 4.0, "color.legend."+nci[1], new Integer(i), app);
						nci[1] = app.getParameter("color.range."+nci[1]);
					}
	
					if (nci[1] == null || legStr == null) {
						legends.addElement(null);
						if (i>=images.size() || images.elementAt(i) == null)
							System.err.println ("WARNING: no image or legend definition "+
								"specified for '"+values.elementAt(i)+"'");
						continue;
					}
					
					// An image takes precedence, so a legend definition for the same entry is
					// dropped.
					if (i<images.size() && images.elementAt(i) != null) {
						legends.addElement(null);
						System.err.println ("WARNING: image legend specified for '"+
							values.elementAt(i)+"'; legend def will be ignored");
						continue;
					}
	
					legends.addElement( new ColorBarLegend( font, nci, legStr,
						values.elementAt(i)+"^r", app));
				}
				else {
					legends.addElement(null);
				}
			}
		} catch (Exception e) {
			// Any failure disables the legend entirely, resets editing and clears partial legends;
			// the method still returns true.
			System.out.println ("WARNING: can't parse NCI in group colorbar definition; "+
				"assuming there is no legend");
			legendEnabled = false;
			editLevel = 0;
			legends.removeAllElements();
		}
		return true;
	}
	protected boolean parseSpec(Applet app, MediaTracker mt, String spec, int []wh){
		if(spec==null) return false;
		
		// Expects at least four '|'-separated tokens: placement rectangles, tooltip, key name and
		// the name/value list.
		String tk[] = SupportAppletElement.parseTokens(spec, "|");
		if(tk.length < 4) return false;
		int index = 0;
		baseFlags = ChangeCategoryMessage.MESSAGE_TYPE;
		controlType = 16;
		
		String rectStr = tk[index++].trim();		
		String ttipStr = tk[index++];
		
		//Parse the colorblind color from the applet parameters
		try{
			String piece = app.getParameter("groupcolor.colorblind");
			if(piece!=null){
				
				// Hex parameter, e.g. "FF0000" gives red; a bad value leaves the default color.
				colorBlindColor = new Color(Integer.parseInt(piece, 16));
			}						
		}catch(Exception e){/*It's OK; we just won't use it*/}
		keyName = tk[index++].trim();
		if(!this.parseNameValues(tk[index], mt, app)) return false;
		
		//parse the control placement rectangles out of the spec
		Rectangle[] spot = SupportAppletElement.parseRectangles(rectStr);
		if(spot.length==0) return false;
		
		if(!parseColorBarData(app, wh)){
			return false;
		}
	
		//do we still have enough rectangles to make a go of it?
		//the third rectangle, if present, is the edit area
		if(spot.length < 1) return false;
		
		// First rectangle is the combo box, second the legend area (required while the legend is
		// enabled), third the edit area and initial clip.
		comboRect = spot[0];
		labelRect = legendEnabled?spot[1]:null;
		if(labelRect == null && legendEnabled) return false;
		
		if (spot.length == 3) {
			editRect = spot[2];
			clipRect = new Rectangle(editRect);
		}
		if(comboRect==null) return false;
		if(ttipStr.length()>0) this.parseLabel(ttipStr);
		// The clip grows to cover the legend area as well, so legend repaints are not cut off.
		if(this.labelRect!=null){
			if (clipRect.width != 0)
				clipRect.add(this.labelRect);
			else
				clipRect = new Rectangle(labelRect.x, labelRect.y,
					labelRect.width, labelRect.height);
		}
		return true;
	
	}
	
	
	
	protected ChangeCategoryMessage categoryMessage(String data){
		// getValue maps the shown text to its value; a null result makes action post nothing.
		String field = this.getValue(data);
		if(field==null) return null;
		ChangeCategoryMessage msg =
			new ChangeCategoryMessage(null, null, field, null); 
		msg.setMessageCode(1073741840);
		return msg;	
	}
}
