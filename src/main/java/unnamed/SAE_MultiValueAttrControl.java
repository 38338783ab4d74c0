/*
 * Offers a choice among named values, either as a drop-down or as a snapping slider, and writes
 * the chosen value to the blackboard under 'MVA_' plus a key from the spec. parseSpec fills the
 * parallel lists choices, values and numericValues from 'name,value' pairs. The slider is built
 * during parsing; the constructor builds the combo and posts the starting value. Later selections
 * come through action or AdvSliderChanged, and both end in postValue, which maps a number or an
 * index back to a value string.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.text.SimpleDateFormat;

import postoffice.BlackboardMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.PostOffice;

public class SAE_MultiValueAttrControl extends SupportAppletElement
        implements AdvSliderListener {
    int mask;
	SupportApplet supportApplet;
    AdvSlider slider;
    Choice combo;
	int controlType;
	public static final int MVA_COMBO = 0;
	public static final int MVA_SLIDER = 1;
	FastVector choices = new FastVector(15, 10);
	FastVector values = new FastVector(15, 10);
	FastVector numericValues = new FastVector(15, 10);	// if they're
                                                        // all numeric
	AdvSliderEvent pendingEvent;
	/**
	 * This is the least gap in milliseconds between posts while the slider is dragged. A value of
	 * -1 in the spec becomes Long.MAX_VALUE, so only the release posts.
	 */
	long throttleMillis = 250;
	long lastUpdate;
	String caption;
	Color color;
	String blackboardKey;
	Rectangle bounds;
	Rectangle hitArea;

    public SAE_MultiValueAttrControl(SupportApplet applet, MediaTracker mt,
            String param, String spec) {
        super();
		if (applet == null || spec == null) return;
		
        SAEid = getSAEid();
        paramName = param;
		supportApplet = applet;
		if (!parseSpec(applet, mt, spec)) {
            System.err.println("ERROR: SupportApplet: can't parse '" + spec + "'");
			return;
		}
		
        Component control;
        if (controlType == MVA_COMBO)
			control = combo = addComboControl(applet, choices, caption, bounds, false);
		else
			control = slider;
		
		// initialize values
		action(applet, control, null);
    }
	
    public FastHashtable getState() {
		FastHashtable ret = new FastHashtable(7);
        ret.put("param", paramName.toLowerCase());
        ret.put("comboval", (combo != null) ? combo.getSelectedItem() : null);
		return ret;
	}

    public String setState(FastHashtable state) {
		String p = (String)state.get("param");
        String cv;
		
		if (!paramName.equals(p)) return "Not Found";
		try {
            cv = (String)state.get("comboval");
            if (cv != null)
                combo.select(cv);
            // Each of these throws here or above and ends in the error string: a null comboval, an
            // item the combo lacks, or a slider control, where combo is null.
            if (!cv.equals(combo.getSelectedItem())) throw new Exception();
			action(supportApplet, combo, null);
		} catch (Exception e) {
			return "Couldn't set value for " + p;
		}
		
		return null;
    }
	
    public static SupportAppletElement[] generateControls(SupportApplet fa, Object params, MediaTracker mt) {
        FastVector nextGen = new FastVector(5, 5);
		String param, spec;
        int i = 1;
		
        while (true) {
			// Parameters are read as MVAcontrol1, MVAcontrol2 and so on, stopping at the first
			// missing number. An element is added even when its spec fails to parse.
			param = "MVAcontrol" + i;
			spec = fa.getParameter(param);
			if (spec == null) break;
            nextGen.addElement(new SAE_MultiValueAttrControl(fa, mt, param, spec));
			i++;
		}
		
		SupportAppletElement[] ret;
        if (nextGen.size() > 0) {
            ret = new SupportAppletElement[nextGen.size()];
            nextGen.copyInto(ret);
        } else {
            ret = new SupportAppletElement[0];
        }
        return ret;
    }
    
	public boolean usesControl(Object o) {
        if (o != null && (o == combo || o == slider)) return true;
        return false;
    }
	
    public Component getPrimaryControl() {
        return (controlType == MVA_COMBO) ? (Component)combo : (Component)slider;
    }
		
    public void action(SupportApplet applet, Object event, Object arg) {
        if (event == combo) {
			int idx = combo.getSelectedIndex();
			// With numeric values, the selected item's number is posted; otherwise its index is.
			// For example, picking the third of several non-numeric choices posts 2.0.
			postValue((numericValues != null && idx >= 0) ?
					((Double)numericValues.elementAt(idx)).doubleValue() : idx);
		} else if (event == slider) {
			postValue(slider.getLeft());
		}
    }
	
    public void AdvSliderChanged(AdvSliderEvent event) {
		// During a drag, the first event only starts the clock, and later ones post only once
		// throttleMillis has passed since the last post; the release always posts. For example,
		// with 250 ms, events at 0, 100 and 300 ms post only the one at 300.
		if (event.isAdjusting) {
			if (pendingEvent == null) {
				lastUpdate = System.currentTimeMillis();
				pendingEvent = event;
				return;
			} else if ((System.currentTimeMillis() - lastUpdate) < throttleMillis) return;
		} else {
			pendingEvent = null;
		}
		lastUpdate = System.currentTimeMillis();
		postValue(event.leftValue);
    }

	private void postValue(double val) {
        HoneycombAppletMessage message = null;
		
        // Without numeric values, val is a choice index. For example, 1.0 over the values x,y
        // posts y, and an index out of range posts nothing.
        if (numericValues == null && val >= 0 && val < values.size()) {
			String[][] bbd = new String[1][2];
			bbd[0][0] = "MVA_" + blackboardKey;
			bbd[0][1] = (String)values.elementAt((int)val);
            message = new BlackboardMessage(bbd);
		} else if (numericValues != null) {
			String[][] bbd = new String[1][2];
			bbd[0][0] = "MVA_" + blackboardKey;
			// The loop has no break, so the last exact match wins. When nothing matches, the value
			// stays null and the message is still posted.
			for (int i = 0; i < numericValues.size(); i++) {
				if (val != ((Double)numericValues.elementAt(i)).doubleValue()) continue;
				bbd[0][1] = (String)values.elementAt(i);
			}
            message = new BlackboardMessage(bbd);
		}

        if (message != null) {
            message.SAEid = SAEid;
            PostOffice.post(message, supportApplet.getGroup());
        }
	}
    private boolean parseSpec(Applet a, MediaTracker mt, String spec) {
		String[] tokens;
		Rectangle[] rects;
        String cs, caption;
		int i;
        
		try {
			if (spec == null) return false;
			controlType = MVA_COMBO;

			tokens = parseTokens(spec, "|", true);          
			// The first field picks the kind: any word but 'slider', in any case, means combo. A
			// combo spec needs exactly six fields and a slider spec eleven.
			if (tokens[0].toLowerCase().equals("slider")) controlType = MVA_SLIDER;
			if ((controlType == MVA_COMBO && tokens.length != 6) ||
				(controlType == MVA_SLIDER && tokens.length != 11)) return false;
            
			i = 1;
            cs = tokens[i++];
            // Here caption is a local used only for the label. The combo's caption field is set in
            // parseComboSpec.
            caption = tokens[i++];
			rects = parseRectangles(cs);
			if (rects.length == 0 || rects[0] == null) return false;
			blackboardKey = tokens[i++];

			if (controlType == MVA_COMBO) {
				parseComboSpec(rects, tokens, i);
			} else {
				parseSliderSpec(rects, tokens, i);
			}
			if (caption.length() > 0)
				parseLabel(caption);
		} catch (Exception e) {
			return false;
		}
		
		// finished
        return true;
    }

	private void parseComboSpec(Rectangle[] rects, String[] tokens, int i) throws Exception {
        // Field 4 is the combo caption and field 5 the choice list. No starting name is passed, so
        // choiceInd stays 0.
        caption = tokens[i++].trim();
		if (parseChoices(tokens[i++], null, null) == null) throw new Exception();
		bounds = rects[0];
	}
	private void parseSliderSpec(Rectangle[] rects, String[] tokens, int i) throws Exception {
		// The slider fields come in this order: pointer label color, throttle, starting value (1
		// if unparsable), date pattern, spacing, starting choice name and choice list.
		Color color = parseColor(tokens[i++]);
		String ci = tokens[i++];
		double startingVal = 1;

		double[] s;

		try {
			startingVal = new Double(tokens[i++]).doubleValue();
		} catch (Exception e) {}
		SimpleDateFormat fmt = null;
		if (tokens[i++].length() > 0) fmt = new SimpleDateFormat(tokens[i - 1]);
		String customGlyph = tokens[i++];
		String sv = tokens[i++];
		Object initVal = null;
		if ((s = parseChoices(tokens[i++], fmt, sv)) == null) throw new Exception();

		// The slider receives the first, last and starting-choice values that parseChoices
		// returns.
		slider = new AdvSlider(startingVal, false, s[0], s[1], s[2], Double.POSITIVE_INFINITY);
		// a date slider reports its values unrounded, so they match the dates of the choices
		if (fmt != null) slider.setDateFormat(fmt.toPattern());
		slider.setFill(false);
		slider.setSnapTo(true);
		slider.setSigDigits(0);
		slider.setPivotLabelOverride(true);
		slider.setSubTicks(0);
		setSliderLabels(slider);

		if (color != null)
			slider.setPointerLabelColor(color);
		try {
			slider.setXSpacing(Integer.parseInt(customGlyph));
		} catch (Exception e) {}
		try {
			throttleMillis = Integer.parseInt(ci);
			if (throttleMillis == -1)
				throttleMillis = Long.MAX_VALUE;
		} catch (Exception e) {}
		supportApplet.add(slider);
		slider.setBounds(rects[0]);
		slider.addAdvSliderListener(this);
	}

	private double[] parseChoices(String cs, SimpleDateFormat fmt, String sv) {
		FastStringTokenizer tokenizer = new FastStringTokenizer(cs, ";");
		String string, nextVal;
		double nextMeasure;
		int i, choiceInd = 0;
		boolean isReal = true;
		double[] s = new double[3];

		while (tokenizer.hasMoreTokens()) {
			string = tokenizer.nextToken().trim();
			// Each entry needs a comma, and an entry without one fails the whole list. For
			// example, 'Low,1;Mid,5;High,9' with sv 'Mid' gives s = {1, 9, 5}. If any value is not
			// a number, s is {0, 2, 1} instead: the indexes of the first, last and starting
			// choices.
			i = string.indexOf(',');
			if (i == -1) return null;
			if (string.substring(0, i).trim().equals(sv))
				choiceInd = choices.size();
			choices.addElement(string.substring(0, i).trim());
			nextVal = string.substring(i + 1).trim();
			if (isReal) {
				try {
					nextMeasure = (fmt == null) ? new Double(nextVal).doubleValue() : Statics.toJulianDate(fmt.parse(nextVal));
					numericValues.addElement(new Double(nextMeasure));
					s[(values.size() == 0) ? 0 : 1] = nextMeasure;
					// choiceInd equals values.size() at the first entry and again at the entry
					// named sv, so s[2] ends up holding that entry's number.
					if (choiceInd == values.size()) s[2] = nextMeasure;
				} catch (Exception e) {
					isReal = false;
					// Dropping numericValues switches postValue and the slider labels to index
					// mode, and the numbers already collected are lost with it.
					numericValues = null;
				}
			}
			values.addElement(nextVal);
		}
		if (!isReal) {
			s[0] = 0;
			s[1] = choices.size() - 1;
			s[2] = choiceInd;
		}
        
		return s;
	}
	
	private void setSliderLabels(AdvSlider s) throws Exception {
		FastHashtable labels = new FastHashtable(31);
		for (int i = 0; i < choices.size(); i++) {
			// The label keys match the slider's values: the number of each choice, or its index as
			// a double.
			labels.put((numericValues == null) ? new Double(i) :
					(Double)numericValues.elementAt(i),
					choices.elementAt(i));
		}
		s.setLabels(labels);
	}
}
