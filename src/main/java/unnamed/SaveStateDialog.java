/*
 * Builds and runs a dialog for creating, updating, deleting or mailing a saved applet state. The
 * constructor copies the state details, then parseOptions turns the options string into flags and
 * parallel operation arrays. Only after that can buildLayout place the controls, since it reads
 * those flags and arrays, and it returns the bounds the dialog is reshaped to. Pressing OK maps
 * the chosen operation code to saveState or deleteState on the owning SAE_SaveState. OK, Cancel
 * and window closing all dispose the dialog; Cancel and closing always re-enable the owner, while
 * OK does so only when the operation reports success.
 */
package unnamed;

import java.applet.AppletContext;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;

/** save state dialog */
class SaveStateDialog extends PopupDialog
{
    SupportApplet applet;
    SAE_SaveState stateOwner;
    String helpUrl;
    /**
     * True only when the first options token is "?". In that case the share checkbox is shown and
     * its state decides the share flag; otherwise stateFlag decides it.
     */
    boolean shareable = false;
    boolean hasInitialOption = false;
    boolean stateFlag;
    boolean hasMailTo = false;
    boolean hasDelete = false;
    String extraData = "";
    /**
     * Parallel arrays sized to the full operation list but filled from the front. Skipped
     * operations leave null slots at the end, which buildLayout stops at.
     */
    String operationLabels[];
    String operationCodes[];
    Label  mailToLabel;
    TextField mailToField;
    TextField nameField;
    TextArea descriptionArea;
    Checkbox shareCheckbox;
    Checkbox initialCheckbox;
    Choice operationChoice;
    String stateName;
    String stateOwnerName = "";
    String stateTitle = "";
    String stateDescription = "";
    boolean sharedInitially = false;
    boolean initialInitially = false;
    /**
     * -1 means there is no existing state, which hides the DELETE and UPDATE operations.
     */
    int stateIndex = -1;
    /**
     * Set for the auto-save state or the "NONE" entry, so that only the NEW operation is offered.
     */
    boolean readOnly = false;
    boolean noDescription = false;

    public SaveStateDialog(Frame owner, String title, boolean modal,
                           String[] saveStateInformation, boolean sharedInitially, boolean initialInitially,
                           int stateIndex, SupportApplet applet, String optionsString, String helpUrl, SAE_SaveState stateOwner)
        throws Exception
    {
        super(owner, title, modal);
        this.applet = applet;
        this.stateOwner = stateOwner;
        this.helpUrl = helpUrl;

        // Expects at least four entries in the order name, owner name, title, description. When
        // the array is null, stateName stays null and the description area starts empty.
        if (saveStateInformation != null)
        {
            stateName = saveStateInformation[0];
            stateOwnerName = saveStateInformation[1];
            stateTitle = saveStateInformation[2];
            stateDescription = saveStateInformation[3];
            
            if (stateName.equals(stateOwner.autoSaveId) ||
                stateName.equals("NONE"))
                readOnly = true;
        }
        this.sharedInitially = sharedInitially;
        this.initialInitially = initialInitially;
        this.stateIndex = stateIndex;
        // Computed after the copy above, so it is true only when no state information was given.
        noDescription = (stateName == null);
        
        setLayout(null);

        try
        {
            // parseOptions must run before buildLayout, because the layout depends on shareable,
            // hasInitialOption, hasMailTo and operationLabels.
            parseOptions(optionsString, stateOwner);
            Rectangle dialogPosition = buildLayout();
            reshape(dialogPosition.x, dialogPosition.y, dialogPosition.width, dialogPosition.height);
        }
        catch (Exception e)
        {
            // Any failure in parsing or layout, such as a missing token or an operation without a
            // comma, is rethrown with a common prefix, so no half-built dialog is returned.
            throw new Exception("ERROR: creating SaveState dialog: "+e);
        }

        addWindowListener(this);
    }

    private void parseOptions(String options, SupportAppletElement spa)
    {
        String[] tokens;

        /* process the options */
        tokens = SupportAppletElement.parseTokens(options, "|");

        // 't' or 'f' fixes the share flag, '?' lets the user choose //
        shareable = false;
        // A first token other than t, f or ? leaves both shareable and stateFlag false, so the
        // share flag sent is "f".
        if      (tokens[0].equalsIgnoreCase("t"))
            stateFlag = true;
        else if (tokens[0].equalsIgnoreCase("f"))
            stateFlag = false;
        else if (tokens[0].equals("?"))
            shareable = true;

        // store any additional data that came with the state flag //
        if (!tokens[1].equals(""))
            extraData = tokens[1];

        // The initial-state option is read only when there are exactly four tokens; with three it
        // stays false and no checkbox is built.
        if (tokens.length == 4)
            hasInitialOption = tokens[3].equalsIgnoreCase("t");

        // Each operation is "label,CODE", separated by semicolons. For example, "Save
        // new,NEW;Remove,DELETE" gives labels {"Save new","Remove"} and codes {"NEW","DELETE"}.
        String[] operations = SupportAppletElement.parseTokens(tokens[2], ";");

        operationLabels = new String[operations.length];
        operationCodes = new String[operations.length];

        int operationCount = 0;        
        // load the operation arrays with the operation.
        for (int i = 0; i < operations.length; i++)
        {
            String operationLabel = operations[i].substring(0, operations[i].indexOf(','));
            String operationCode = operations[i].substring(operations[i].indexOf(',')+1);

            // For a read-only state, every code except NEW is dropped, MAILTO included.
            if (!readOnly || operationCode.equals("NEW"))
            {
                if (operationCode.equals("MAILTO"))
                    hasMailTo = true;
                
                else if (operationCode.equals("DELETE"))
                {
                    // DELETE is offered only for a state with an empty owner name and a real
                    // index. Skipping it with continue leaves operationCount unchanged, so later
                    // entries shift up.
                    if (stateOwnerName.length() > 0 ||
                        stateIndex == -1)
                        continue;
                    hasDelete = true;
                }
                
                else if (operationCode.equals("UPDATE"))
                {
                    if (stateOwnerName.length() > 0 ||
                        stateIndex == -1)
                        continue;
                }

                operationLabels[operationCount] = operationLabel;
                operationCodes[operationCount++] = operationCode;
            }
        }
    }

    /** handle itemEvents for this dialog */
    public void itemStateChanged(ItemEvent e)
    {
        // mailToLabel exists only when hasMailTo was set, and a MAILTO code is kept only in that
        // case, so the visible branch never meets null fields.
        if (e.getSource() == operationChoice)
        {
            int operationIndex = operationChoice.getSelectedIndex();

            if (operationCodes[operationIndex].equals("MAILTO"))
            {
                mailToLabel.setVisible(true);
                mailToField.setVisible(true);
            }
            else
            {
                if (mailToLabel != null)
                {
                    mailToLabel.setVisible(false);
                    mailToField.setVisible(false);
                }
            }
        }                            
    }

    /** handle actionEvents for this dialog */
    public void actionPerformed(ActionEvent e)
    {
        String actionString = e.getActionCommand();

        if (actionString.equals("OK"))
        {
            /* decode operation*/
            int operationIndex = operationChoice.getSelectedIndex();
            // The Choice was filled from operationLabels in array order, so its selected index
            // points at the matching entry in operationCodes.
            String operation = operationCodes[operationIndex];
            String shareFlag;
            String yesNoInitialFlag;
            String additionalData;

            if (shareable)
            {
                if (shareCheckbox.getState())
                    shareFlag = "t";
                else
                    shareFlag = "f";
            }
            else
            {
                if (stateFlag)
                    shareFlag = "t";
                else
                    shareFlag = "f";
            }

            // Without the initial-state checkbox, the flag is always "f".
            if (initialCheckbox == null)
                yesNoInitialFlag = "f";
            else if (initialCheckbox.getState())
                yesNoInitialFlag = "t";
            else
                yesNoInitialFlag = "f";
            
            // get any additional data required for the user operation.
            if (hasMailTo)
            {
                if (operation.equals("MAILTO"))
                    additionalData = mailToField.getText();
                else
                    additionalData = null;
            }
            else
                additionalData  = extraData;

            // Starts as true, so an operation code outside the four handled ones still re-enables
            // the owner.
            boolean stateSaved = true;

            // if the operation is new or mailto
            // do it. 
            if (operation.equals("NEW") || operation.equals("MAILTO"))
            {
                // A new state gets no existing name and index -1; the owner receives the typed
                // title and description.
                stateSaved = stateOwner.saveState(null, nameField.getText(), descriptionArea.getText(), shareFlag,  additionalData, -1, yesNoInitialFlag);
            }

            // if the operation is update, do it.
            else if (operation.equals("UPDATE"))
            {
                // An update keeps the existing state name and index so that the owner can
                // overwrite that entry.
                stateSaved = stateOwner.saveState(stateName, nameField.getText(), descriptionArea.getText(), shareFlag, additionalData, stateIndex, yesNoInitialFlag);
            }
            // if the operation is delete, do it.
            else if (operation.equals("DELETE"))
            {
                stateSaved = stateOwner.deleteState(stateName, stateIndex);
            }

            // if operation was performed successfully then reinitialize the state popup menu.
            if (stateSaved)
            {
                stateOwner.setEnable(true);
            }

            // The dialog closes even when the operation fails; in that case the owner is not
            // re-enabled here.
            this.dispose();
        }
        else if (actionString.equals("Cancel"))
        {
            /* cancel out and start over */
            stateOwner.setEnable(true);
            this.dispose();
        }
        else if (actionString.equals("Help"))
        {
            /* show the state saving help webpage */
            showHelp();
        }
    }
    
    public void windowClosing(WindowEvent e)
    {
        stateOwner.setEnable(true);
        this.dispose();
    }

    private void showHelp()
    {
        // A help URL starting with '-' turns help off without removing the Help button.
        if (helpUrl.charAt(0) != '-')
        {
            AppletContext context = applet.getAppletContext();
            URL url = null;

            try
            {
                // A relative help URL is resolved against the applet's document base and opened in
                // a window named "HC_EXPORT_HELP".
                url = new URL(applet.getDocumentBase(), helpUrl);
            }
            catch (MalformedURLException e)
            {
                System.err.println("Export data help url is malformed: "+helpUrl);
            }
            if (url != null)
                context.showDocument(url, "HC_EXPORT_HELP");
        }
    }

    /**
     * Lays out rows top-down with a running y. Each row advances by its height plus pad, so an
     * optional row that is left out shifts every row below it upward.
     */
    private Rectangle buildLayout()
    {
        /* locals */
        int y = 20+20;
        int pad = 7;
        int labelLen = 60;
        int itemHgt = 22;

        Label label;

        label = new Label("Name:");
        add(label);
        label.setBounds(pad, y, labelLen, itemHgt);

        nameField = new TextField(stateTitle);
        add(nameField);
        nameField.setBounds(pad+labelLen, y, 215, itemHgt);
        y += (itemHgt+pad);

        label = new Label("Description:");
        add(label);
        label.setBounds(pad, y, labelLen, itemHgt);
        y += itemHgt;
    
        descriptionArea = new TextArea(noDescription? "": stateDescription);
        add(descriptionArea);
        descriptionArea.setBounds(10, y, 272, 50);
        y += 50+pad;

        if (shareable)
        {
            shareCheckbox = new Checkbox("Share this state?", sharedInitially);
            add(shareCheckbox);
            shareCheckbox.setBounds(10, y, 200, itemHgt);
            y += itemHgt+pad;
        }

        if (hasInitialOption)
        {
            initialCheckbox = new Checkbox("Make this the initial state?", initialInitially);
            add(initialCheckbox);
            initialCheckbox.setBounds(10, y, 200, itemHgt);
            y += itemHgt+pad;
        }

        y += 10;
        label = new Label("Operation:");
        add(label);
        label.setBounds(pad, y, labelLen, itemHgt);

        operationChoice = new Choice();
        add(operationChoice);
        operationChoice.setBounds(pad+labelLen, y, 215, itemHgt);
        operationChoice.addItemListener(this);
        y += (itemHgt+pad);

        for (int i = 0; i < operationLabels.length && operationLabels[i] != null; i++)
            operationChoice.add(operationLabels[i]);

        if (hasMailTo)
        {
            mailToLabel = new Label("Mail To:");
            add(mailToLabel);
            mailToLabel.setVisible(false);
            mailToLabel.setBounds(pad, y, labelLen, itemHgt);

            mailToField = new TextField(20);
            add(mailToField);
            mailToField.setVisible(false);
            mailToField.setBounds(pad+labelLen, y, 215, itemHgt);
            y += itemHgt+pad;
        }
        
        int buttonHgt = 28;
        int buttonW = 50;
        int gap = 100;

        Button OKButton = new Button("OK");
        add(OKButton);
        Button CancelButton = new Button("Cancel");
        add(CancelButton);
        // With buttonW 50 and gap 100, xx is 0, so OK sits at x 0, Cancel at 100 and Help at 200.
        int xx = gap/2 - buttonW/2;
        OKButton.setBounds(xx, y, buttonW, buttonHgt);
        CancelButton.setBounds(xx+gap, y, buttonW, buttonHgt);

        OKButton.addActionListener(this);
        CancelButton.addActionListener(this);

        if (helpUrl != null)
        {
            Button HelpButton = new Button("Help");
            add(HelpButton);
            HelpButton.setBounds(xx+gap+gap, y, buttonW, buttonHgt);
            HelpButton.addActionListener(this);
        }        

        // Height is the final y plus the buttons and padding. With no optional rows, y ends at
        // 187, so the dialog is 300 by 222 at 20,20.
        return new Rectangle(20, 20, 300, y+buttonHgt+pad);
    }
}
