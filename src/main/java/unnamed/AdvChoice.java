package unnamed;

import java.awt.FontMetrics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.ScrollPane;

/**
	An advanced Choice component with a popup list, keyboard search
	and an optional editable mode.
 */
public class AdvChoice extends java.awt.Canvas implements java.awt.event.MouseListener, java.awt.event.MouseMotionListener, java.awt.event.KeyListener, java.awt.ItemSelectable, java.awt.event.FocusListener
{
	/**
	 * items holds every entry and selectedIndex indexes it, with -1 meaning no selection.
	 */
	java.awt.Container parent;
	FastVector itemListeners = new FastVector(10, 10);
	FastVector items = new FastVector(20, -1);
	/**
	 * visibleItems is the same vector the popup list displays, so refilling it changes the popup's
	 * contents.
	 */
	FastVector visibleItems = new FastVector(20, -1);
	int selectedIndex = -1;
	/**
	 * In editable mode this is the displayed text. Otherwise it only collects typed keys for
	 * searching.
	 */
	String searchString = "";
	int caretPos;
	/**
	 * -1 means no text selection. Otherwise the selection runs between the anchor and caretPos, in
	 * either order.
	 */
	int selectionAnchor = -1;
	/**
	 * This is cached by the first paint that has a selection, and placeCaretAt measures text with
	 * it.
	 */
	FontMetrics fontMetrics;
	boolean editable = false;
	boolean menuOpen = false;
	boolean focused = false;
	boolean caretVisible = true;
	TimerThread blinkTimer;

	// the drop-down arrow is painted as a polygon
	int[] arrowXs = { 0, 2, 5 };
	int[] arrowYs = { 0, 3, 0 };
	Polygon arrowShape = new Polygon(arrowXs, arrowYs, 3);
	Rectangle arrowBounds = new Rectangle(0, 0, 17, 19);

	static final java.awt.Color BUTTON_FACE = new java.awt.Color(212, 208, 200);
	static final java.awt.Font LABEL_FONT = new java.awt.Font("SansSerif", 0, 12);
	static final java.awt.Color SELECTION_COLOR = new java.awt.Color(10, 36, 106);

	long lastKeyTime;
	final static int SEARCH_TIMEOUT_MS = 3000;
	final static int BLINK_INTERVAL_MS = 500;
	final static int CURSOR_TIMER_ID = 0;
	final static int NO_SELECTION = -1;
	ScrollPane scrollPane;
	ChoiceList choiceList;

	/** creates a new AdvChoice with its popup list and adds the list's scroll pane to the parent */
	public AdvChoice(java.awt.Container parent)
	{
		this.parent = parent;
		scrollPane = new ScrollPane();
		scrollPane.setVisible(false);
		parent.add(scrollPane);
		choiceList = new ChoiceList(scrollPane, this);
		scrollPane.add(choiceList);
		choiceList.setItems(visibleItems);
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
		addFocusListener(this);
	}

	/** set whether this component is editable or not (default is false) */
	public void setEditable(boolean b)
	{
		editable = b;
		if (editable && selectedIndex != NO_SELECTION)
			setSearchString((String)items.elementAt(selectedIndex));
	}

 	/** set the bounds of this component within its parent; also moves the arrow and the popup list */
	public void reshape(int x, int y, int w, int h)
	{
		// Polygon.translate is relative, so the arrow is first moved back to its origin. Without
		// this, repeated reshapes would accumulate offsets.
		arrowShape.translate(-arrowShape.xpoints[0], -arrowShape.ypoints[0]);
		arrowShape.translate(w - 13, 9);
		arrowBounds.translate(-arrowBounds.x, 0);
 		arrowBounds.translate(w - 17, 0);
   		// The field is always 19 pixels high, and the rest of h goes to the popup below it. For
   		// example, h=119 gives a 100-pixel list at y+19.
   		super.reshape(x, y, w, 19);
        scrollPane.reshape(x, y + 19, w, h - 19);
        choiceList.reshape(0, 0, w, h - 19);
	}

	/** moves the menu as well */
	public void move(int x, int y)
	{
		Rectangle bounds = getBounds();
		super.reshape(x, y, bounds.width, bounds.height);
		// This keeps the popup directly under the field.
		scrollPane.move(x, y + 19);
	}

	public void paint(java.awt.Graphics g)
	{
		// update paints every pixel of the field itself, so paint reuses it without clearing
		// first.
		update(g);
	}

	/**
		Updates this component's appearance.  The state of the component
		determines whether the component will be painted with focus etc.
	 */
	public void update(java.awt.Graphics g)
	{
		Rectangle bounds = getBounds();
		g.setColor(java.awt.Color.darkGray);
		g.drawLine(0, 0, 0, bounds.height - 1);
		g.drawLine(0, 0, bounds.width - 2, 0);
		g.setColor(BUTTON_FACE);
		g.drawLine(1, 17, bounds.width - 2, 17);
		g.drawLine(bounds.width - 2, 1, bounds.width - 2, 17);
		g.setColor(java.awt.Color.gray);
		g.drawLine(1, 1, 1, 16);
		g.drawLine(1, 1, bounds.width - 3, 1);
		if (focused && !editable && !menuOpen) {
			g.setColor(SELECTION_COLOR);
		} else g.setColor(java.awt.Color.white);
		g.fillRect(2, 2, bounds.width - 5, 15);

		g.setColor(java.awt.Color.white);
		g.drawLine(0, 18, bounds.width - 1, 18);
		g.drawLine(bounds.width - 1, 0, bounds.width - 1, 18);
		g.fillRect(bounds.width - 17, 3, 13, 14);
		g.setColor(BUTTON_FACE);
		if (menuOpen) {
			g.fillRect(bounds.width - 17, 3, 13, 12);
			g.setColor(java.awt.Color.gray);
		} else g.fillRect(bounds.width - 16, 4, 12, 11);
		g.drawLine(bounds.width - 18, 2, bounds.width - 4, 2);
		g.drawLine(bounds.width - 18, 3, bounds.width - 18, 15);
		if (!menuOpen) g.setColor(java.awt.Color.darkGray);
		g.drawLine(bounds.width - 18, 16, bounds.width - 3, 16);
		g.drawLine(bounds.width - 3, 2, bounds.width - 3, 16);
		if (menuOpen) {
			g.setColor(BUTTON_FACE);
		} else g.setColor(java.awt.Color.gray);
		g.drawLine(bounds.width - 17, 15, bounds.width - 4, 15);
		g.drawLine(bounds.width - 4, 3, bounds.width - 4, 15);
		g.setColor(java.awt.Color.black);

		if (menuOpen) {
			// The arrow is drawn one pixel down and right to look pressed, then restored so the
			// next paint starts from the reshape position.
			arrowShape.translate(1, 1);
			g.fillPolygon(arrowShape);
			arrowShape.translate(-1, -1);
		} else g.fillPolygon(arrowShape);
		if (selectedIndex != NO_SELECTION) {
			// The label area starts at x=5, the same origin placeCaretAt uses to map clicks to
			// characters.
			java.awt.Graphics labelGraphics = g.create(5, 3, bounds.width - 22, 13);
			labelGraphics.setColor(java.awt.Color.black);
			labelGraphics.setFont(LABEL_FONT);
			if (fontMetrics == null)
				fontMetrics = labelGraphics.getFontMetrics();
			if (editable) {
				if (selectionAnchor == -1)
					labelGraphics.drawString(searchString, 0, 11);
				else {
					labelGraphics.setColor(SELECTION_COLOR);
					String selecting = searchString.substring(0, Math.min(selectionAnchor, caretPos));
					String selected = searchString.substring(Math.min(selectionAnchor, caretPos), Math.max(selectionAnchor, caretPos));
					int selectorLength = fontMetrics.stringWidth(selecting);
					labelGraphics.fillRect(selectorLength, 0, fontMetrics.stringWidth(selected), 13);
					labelGraphics.setColor(java.awt.Color.black);
					// The whole text is drawn in black, then the selected part is drawn again in
					// white over the highlight.
					labelGraphics.drawString(searchString, 0, 11);
					labelGraphics.setColor(java.awt.Color.white);
					labelGraphics.drawString(selected, selectorLength, 11);
				}
				if (caretVisible && (focused || menuOpen)) {
					int l = fontMetrics.stringWidth(searchString.substring(0, caretPos));
					labelGraphics.setColor(java.awt.Color.black);
					labelGraphics.drawLine(l, 0, l, 12);
				}
			} else { // not editable
				if (focused && !menuOpen)
					labelGraphics.setColor(java.awt.Color.white);
				labelGraphics.drawString((String)items.elementAt(selectedIndex), 0, 11);
			}
			labelGraphics.dispose();
		}
	}

	// called from the menu to set the selection
	public void selectItem(String item)
	{
		// When the typed text is not yet an item, it is appended unsorted and chosen instead of
		// the clicked entry.
		if (editable && !searchString.equals(item) && items.indexOf(searchString) == -1) {
			items.addElement(searchString);
			item = searchString;
		}
		setItem(item);
		setSearchString(item);
		closeMenu(true);
	}

	/** set the current selection to the item argument */
	public void setItem(String item)
	{
		selectionAnchor = -1;
		// An item not in the list leaves selectedIndex at -1.
		selectedIndex = items.indexOf(item);
		repaint();
		if (selectedIndex != NO_SELECTION)
			fireItemEvent();
	}

	/** hides the menu component and resets variable state */
	public synchronized void closeMenu(boolean pullFocus)
	{
		menuOpen = false;
		scrollPane.setVisible(false);
		// A null match restores the full list for the next opening.
		updateMenu(null);
		choiceList.setSelectedIndex(selectedIndex);
		if (pullFocus)
			requestFocus();
		repaint();
	}

	/** triggered when the menu state changes, updates items in the view to be only those that match the parameter */
	public void updateMenu(String matchString)
	{
		if (matchString != null)
			matchString = matchString.toLowerCase();
		visibleItems.removeAllElements();
		boolean selectionFound = false;
		for (int i = 0; i < items.size(); i++) {
			String matchTest = ((String)items.elementAt(i)).toLowerCase();
			// Matching is a case-insensitive prefix test. The first match becomes the selection,
			// and selectedIndex stays an index into items.
			if (matchString == null || matchTest.startsWith(matchString)) {
				if (matchString != null && !selectionFound) {
					selectedIndex = i;
					selectionFound = true;
				}
				visibleItems.addElement((String)items.elementAt(i));
			} else if (!editable)
				visibleItems.addElement((String)items.elementAt(i));
		}
		choiceList.setSelectedIndex(selectedIndex == NO_SELECTION ? NO_SELECTION : visibleItems.indexOf(items.elementAt(selectedIndex)));
	}

    /** add method for this AdvChoice object */
	public void add(String item) { addItem(item); }

    /** addItem method for this AdvChoice object */
	public synchronized boolean addItem(String item)
	{
		if (items.indexOf(item) != -1)
			return false;
		// Editable lists append at the end, while the others keep sorted order.
		if (editable)
			insert(item, items.size());
		else insert(item, -1);
		return true;
	}

	public synchronized void addItemListener(java.awt.event.ItemListener listener) { itemListeners.addElement(listener); }

	/** returns the String at the given index position */
	public String getItem(int position) { return (String)items.elementAt(position); }

	/** returns the number of items in this component */
	public int getItemCount() { return items.size(); }

	/** returns the list */
	public String getItemList()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			sb.append(items.elementAt(i));
			sb.append(',');
		}
		String s = sb.toString();
		// This drops the trailing comma, so [a, b] gives "a,b".
		return s.length() == 0 ? s : s.substring(0, s.length() - 1);
	}

	/** returns the current selection index */
	public int getSelectedIndex() { return selectedIndex; }

	/** returns the current selection */
	public synchronized String getSelectedItem() { return selectedIndex == NO_SELECTION ? null : (String)items.elementAt(selectedIndex); }

	/** ItemSelectable interface */
	public synchronized Object[] getSelectedObjects()
	{
		if (selectedIndex == NO_SELECTION)
			return null;
		Object[] retval = new Object[1]; // length 1 for this application
		retval[0] = items.elementAt(selectedIndex);
		return retval;
	}

	/** adds item at given position */
	public synchronized void insert(String item, int position)
	{
		if (items.indexOf(item) != -1) return;
		// A position of -1 means insert before the first greater string by String.compareTo, or at
		// the end.
		if (position == -1) {
			for (int i = 0; i < items.size(); i++)
				if (item.compareTo((String)items.elementAt(i)) < 0) {
					position = i;
					break;
				}
			if (position == -1)
				position = items.size();
		}
		items.insertElementAt(item, position);
		// This keeps the same item selected after the shift, or selects index 0 when nothing was
		// selected. For example, in [a, c] with "c" selected, inserting "b" moves the selection to
		// 2.
		if (selectedIndex == -1 || selectedIndex >= position) {
			selectedIndex++;
			setSearchString((String)items.elementAt(selectedIndex));
		}
		closeMenu(false);
	}

	/** removes item at given position */
	public synchronized void remove(int position)
	{
		items.removeElementAt(position);
		// Removing the selected item selects the one before it.
		if (selectedIndex >= position) {
			selectedIndex--;
			setSearchString(selectedIndex == NO_SELECTION ? "" : (String)items.elementAt(selectedIndex));
		}
		closeMenu(false);
	}

	/** removes item of given name */
	public synchronized void remove(String item) { remove(items.indexOf(item)); }

	/** remove method for this AdvChoice object */
	public synchronized void removeAll()
	{
		items.removeAllElements();
		selectedIndex = NO_SELECTION;
		setSearchString("");
		closeMenu(false);
	}

	/** removes the given ItemListener from this object's list */
	public synchronized void removeItemListener(java.awt.event.ItemListener listener) { itemListeners.removeElement(listener); }

	/** makes item at given position the selection */
	public void select(int position)
	{
		// An out-of-range position is ignored.
		if (position >= 0 && position < items.size()) {
			selectedIndex = position;
			setSearchString((String)items.elementAt(selectedIndex));
			closeMenu(false);
		}
	}

	/** makes item of given name the selection */
	public synchronized void select(String item) { select(items.indexOf(item)); }

	/** sends a message to listeners when set is executed */
	private void fireItemEvent()
	{
		// send the AdvChoice-specific event
		java.awt.event.ItemEvent ie = new java.awt.event.ItemEvent(this, java.awt.event.ItemEvent.ITEM_STATE_CHANGED, items.elementAt(selectedIndex), java.awt.event.ItemEvent.SELECTED);
		// Item listeners are notified first, then the parent gets an old-style ACTION_EVENT
		// carrying the item.
		for (int i = 0; i < itemListeners.size(); i++)
			((java.awt.event.ItemListener)itemListeners.elementAt(i)).itemStateChanged(ie);
		// send the java.awt.Event
		parent.handleEvent(new java.awt.Event(this, java.awt.Event.ACTION_EVENT, items.elementAt(selectedIndex)));
	}

	/** sets the string being searched for*/
	public synchronized void setSearchString(String matchstring)
	{
		// A non-editable choice always starts from an empty search, and the caret goes to the end.
		searchString = editable ? matchstring : "";
		caretPos = searchString.length();
	}

	/** Applies key events. If the key has a Unicode representative use character c (keycode -1), otherwise use keycode */
	private synchronized void applyKey(char c, int keycode)
	{
		if (keycode == java.awt.event.KeyEvent.VK_BACK_SPACE) {
			if (selectionAnchor != -1) {
				searchString = searchString.substring(0, Math.min(selectionAnchor, caretPos)) +
					searchString.substring(Math.max(selectionAnchor, caretPos), searchString.length());
				// One is added here because caretPos is decremented below, leaving the caret at
				// the start of the removed selection.
				caretPos = Math.min(selectionAnchor, caretPos) + 1;
			} else if (caretPos == searchString.length())
				searchString = searchString.substring(0, searchString.length() - 1);
			else {
				// Backspace at position 0 changes nothing and keeps the selection anchor.
				if (caretPos <= 0) return;
				searchString = searchString.substring(0, caretPos - 1) + searchString.substring(caretPos, searchString.length());
			}
			caretPos--;
		} else if (editable && keycode == java.awt.event.KeyEvent.VK_DELETE) {
			if (selectionAnchor != -1) {
				searchString = searchString.substring(0, Math.min(selectionAnchor, caretPos)) +
					searchString.substring(Math.max(selectionAnchor, caretPos), searchString.length());
				caretPos = Math.min(selectionAnchor, caretPos);
			} else if (caretPos < searchString.length())
				searchString = searchString.substring(0, caretPos) + searchString.substring(caretPos+1, searchString.length());
		} else if (editable && keycode == java.awt.event.KeyEvent.VK_LEFT) {
			if (caretPos > 0)
				caretPos--;
		} else if (editable && keycode == java.awt.event.KeyEvent.VK_RIGHT) {
			if (caretPos < searchString.length())
				caretPos++;
		} else if (keycode == -1) {
			if (selectionAnchor != -1) {
				searchString = searchString.substring(0, Math.min(selectionAnchor, caretPos)) +
					searchString.substring(Math.max(selectionAnchor, caretPos), searchString.length());
				caretPos = Math.min(selectionAnchor, caretPos);
			}
			if (caretPos == searchString.length())
				searchString += c;
			else searchString = searchString.substring(0, caretPos) + c + searchString.substring(caretPos);
			caretPos++;
		}
		// Any key clears the text selection.
		selectionAnchor = -1;
	}

	/** scans along this area to find the index of the nearest character */
	private synchronized void placeCaretAt(int x)
	{
		// Widths are summed from 5, the label's left offset, until x is passed. Then the nearer
		// character boundary is chosen.
		int index = 5;
		int lastIndex = index;
		int i = 0;
		while (index < x && i < searchString.length()) {
			lastIndex = index;
			index += fontMetrics.stringWidth(searchString.substring(i, i + 1));
			i++;
		}
		// the position of the caret is now either where we broke out, or one index before if that worked too
		if (i > 0 && x - lastIndex < index - x)
			i--;
		caretPos = i;
	}

	/** uses the alarm messages for the blinking cursor */
	public void timerMessage(int who)
	{
		switch (who) {
		case CURSOR_TIMER_ID:
			caretVisible = !caretVisible;
			repaint();
		}
	}

	/** called when the focus is applied to the component */
	public void focusGained(java.awt.event.FocusEvent e)
	{
		focused = true;
		// One blink timer runs per focus period. focusLost stops it and drops it, so the next
		// focus starts a new one.
		if (blinkTimer == null) {
			blinkTimer = new TimerThread(this, BLINK_INTERVAL_MS, CURSOR_TIMER_ID, true);
			blinkTimer.start();
		}
		repaint();
	}

	/** called when the focus is removed from the component */
	public void focusLost(java.awt.event.FocusEvent e)
	{
		focused = false;
		blinkTimer.repeating = false;
		blinkTimer.stopped = true;
		blinkTimer = null;
		if (menuOpen) closeMenu(false);
		repaint();
	}

	/** Pops open menu, handles arrow click and text placement */
	public void mousePressed(java.awt.event.MouseEvent e)
	{
		if (!menuOpen) {
			menuOpen = true;
			updateMenu(null);
			scrollPane.setVisible(true);
			scrollPane.doLayout();
		} else if (!editable || arrowBounds.contains(e.getPoint()))
			closeMenu(true);
		selectionAnchor = -1;
		if (editable && !arrowBounds.contains(e.getPoint()))
			placeCaretAt(e.getX());
		repaint();
	}

	/** extends the text selection while dragging */
	public void mouseDragged(java.awt.event.MouseEvent e)
	{
		if (!editable) return;
		// The anchor is fixed at the caret where dragging began.
		if (selectionAnchor == -1)
			selectionAnchor = caretPos;
		placeCaretAt(e.getX());
		repaint();
	}

	/** for key-presses handled over the component (not jumps in the list) */
	public void search(java.awt.event.KeyEvent e)
	{
		char theChar = e.getKeyChar();
		long currentTime = System.currentTimeMillis();
		// A pause longer than SEARCH_TIMEOUT_MS starts a new search in non-editable mode.
		if (!editable && currentTime - lastKeyTime > SEARCH_TIMEOUT_MS)
			setSearchString("");
		lastKeyTime = currentTime;
		// if the key was alphanumeric or space, apply it
		if (Character.isLetterOrDigit(theChar) || theChar == ' ')
			applyKey(theChar, -1);
		// if it wasn't, check to see if the search string is of zero length, if so return
		else if (searchString.length() > 0)
			applyKey(theChar, e.getKeyCode());
		else return;
		// the search string changed, so update the menu and repaint
		updateMenu(searchString);
		repaint();
	}

    /** passes key presses on to the popup list */
	public void keyPressed(java.awt.event.KeyEvent e) { choiceList.keyPressed(e); }
	public void keyTyped(java.awt.event.KeyEvent e) {}
	public void keyReleased(java.awt.event.KeyEvent e) {}

	public void mouseMoved(java.awt.event.MouseEvent e) {}
	public void mouseEntered(java.awt.event.MouseEvent e) {}
	public void mouseExited(java.awt.event.MouseEvent e) {}
	public void mouseClicked(java.awt.event.MouseEvent e) {}
	public void mouseReleased(java.awt.event.MouseEvent e) {}
}
