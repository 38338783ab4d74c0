/*
 * Shows a form for choosing an export scope and format, with optional mail-to and option rows, and
 * starts the export when OK is pressed. The constructor stores its arguments, places the controls
 * with absolute bounds and sizes the dialog to the height buildLayout returns. The dialog itself
 * is registered as listener for its buttons, text fields and window. OK runs validateData,
 * disposes the dialog and calls exportData, which hands the choices to an ExportData on a new
 * thread with a ProgressDialog. Cancel and closing the window dispose the dialog and re-enable sae
 * instead.
 */
package unnamed;

import java.applet.AppletContext;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.TextEvent;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

class ExportDataDialog extends PopupDialog {
    private SupportApplet applet;
    private Choice scopeChoice;
    private Choice formatChoice;
    private Checkbox mailCheckbox;
    private TextField mailField;
    private Checkbox optCheckbox;
    private TextField optField;
    /**
     * Display names for the scope Choice, in order. scopeValues maps each name to the Integer
     * scope code that ExportData expects.
     */
    FastVector scopeNames;
    FastHashtable scopeValues;
    /**
     * Format names shown in the Choice; formatValues maps each one to the format string sent in
     * the header.
     */
    private FastVector formatNames;
    private FastHashtable formatValues;
    /**
     * These flags decide whether the mail and option rows exist at all. When a flag is false, that
     * row's field and checkbox stay null, and every use of them is guarded by the same flag.
     */
    private boolean mailEnabled;
    private boolean optEnabled;
    private String optLabel;
    private String serverUrl;
    /**
     * Resolved against the applet's document base when Help is pressed.
     */
    private String helpUrl;
    private HCDataInterface dataInterface;
    private int[] hcVersion;
    private Hashtable nameMap;
    private Hashtable hiddenNames;
    /**
     * Enabled again when the dialog is cancelled or closed, and handed to the progress dialog on
     * export.
     */
    private SAE_ExportData sae;
    private String responseKey;
    private String contentType;

    public ExportDataDialog(SupportApplet applet, Frame frame, String title, Rectangle bounds, boolean modal, FastVector scopeNames, FastHashtable scopeValues, FastVector formatNames, FastHashtable formatValues, boolean mailEnabled, boolean optEnabled, String optLabel, String serverUrl, HCDataInterface dataInterface, String helpUrl, int[] hcVersion, Hashtable nameMap, Hashtable hiddenNames, SAE_ExportData sae, String responseKey, String contentType) {
        super(frame, title, modal);
        this.applet = applet;
        this.scopeNames = scopeNames;
        this.scopeValues = scopeValues;
        this.formatNames = formatNames;
        this.formatValues = formatValues;
        this.mailEnabled = mailEnabled;
        this.optEnabled = optEnabled;
        this.optLabel = optLabel;
        this.serverUrl = serverUrl;
        this.dataInterface = dataInterface;
        this.helpUrl = helpUrl;
        this.hcVersion = hcVersion;
        this.nameMap = nameMap;
        this.hiddenNames = hiddenNames;
        this.sae = sae;
        this.responseKey = responseKey;
        this.contentType = contentType;
        // With a null layout, every control is placed with setBounds in buildLayout.
        this.setLayout(null);
        int height = this.buildLayout(bounds.width, bounds.height);
        // The height in bounds is replaced by the height the layout needed.
        this.reshape(bounds.x, bounds.y, bounds.width, height);
        this.addWindowListener(this);
    }

    public void setEnableSAE(boolean enable) {
        this.sae.setEnable(enable);
    }

    public void showHelp() {
        // a help url starting with '-' means no help is available
        if (this.helpUrl.charAt(0) != '-') {
            AppletContext context = this.applet.getAppletContext();
            URL url = null;

            try {
                url = new URL(this.applet.getDocumentBase(), this.helpUrl);
            } catch (MalformedURLException e) {
                System.err.println("Export data help url is malformed: " + this.helpUrl);
            }

            if (url != null) {
                // A named target lets repeated help requests reuse the same browser window.
                context.showDocument(url, "HC_EXPORT_HELP");
            }
        }

    }

    public void textFieldChanged(Object source) {
        // Only the mail and option fields register for text events, so one of the two branches
        // below matches each event that arrives here.
        TextField field = (TextField)source;
        String text = field.getText().trim();
        Checkbox checkbox = null;
        if (field == this.mailField) {
            checkbox = this.mailCheckbox;
        } else if (field == this.optField) {
            checkbox = this.optCheckbox;
        }

        // Typing ticks the row's checkbox and clearing the text unticks it; because of the trim,
        // whitespace alone counts as empty.
        checkbox.setState(text.length() != 0);
    }

    public boolean validateData() {
        // A ticked row with blank text fails: focus moves to that field and the dialog stays open,
        // since actionPerformed disposes only on success. Unticked rows are not checked.
        if (this.mailEnabled) {
            boolean mailChecked = this.mailCheckbox.getState();
            if (mailChecked) {
                int mailLength = this.mailField.getText().trim().length();
                if (mailLength == 0) {
                    this.mailField.requestFocus();
                    return false;
                }
            }
        }

        if (this.optEnabled) {
            boolean optChecked = this.optCheckbox.getState();
            if (optChecked) {
                int optLength = this.optField.getText().trim().length();
                if (optLength == 0) {
                    this.optField.requestFocus();
                    return false;
                }
            }
        }

        return true;
    }

    public void exportData() {
        String scopeItem = this.scopeChoice.getSelectedItem();
        // The scope code is passed as text and parsed back by ExportData.run. A display name
        // missing from scopeValues would throw NullPointerException here.
        String scope = ((Integer)this.scopeValues.get(scopeItem)).toString();
        String formatItem = this.formatChoice.getSelectedItem();
        String format = (String)this.formatValues.get(formatItem);
        String mailTo = null;
        String optionString = null;
        if (this.mailEnabled) {
            boolean mailChecked = this.mailCheckbox.getState();
            if (mailChecked) {
                // An unticked row, or a ticked one with blank text, yields null, and headerXml
                // then omits that element.
                mailTo = this.mailField.getText().trim();
                if (mailTo.length() == 0) {
                    mailTo = null;
                }
            }
        }

        if (this.optEnabled) {
            boolean optChecked = this.optCheckbox.getState();
            if (optChecked) {
                optionString = this.optField.getText().trim();
                if (optionString.length() == 0) {
                    optionString = null;
                }
            }
        }

        ProgressDialog progress = new ProgressDialog(new Frame(), "Exporting Data", true, new Rectangle(200, 200, 300, 200), "Sending data to the server", this.sae);
        // Uses the constructor without a subtree, so the Group scope has no root when started from
        // this dialog.
        ExportData export = new ExportData(scope, format, mailTo, optionString, this.hcVersion, this.dataInterface, this.serverUrl, progress, this.nameMap, this.hiddenNames, this.applet, this.responseKey, this.contentType);
        Thread thread = new Thread(export);
        // The progress dialog is told about the thread before it starts. Starting the thread
        // before show means the export is already running when the progress dialog appears.
        progress.noteProcessingThread(thread);
        thread.start();
        progress.show();
    }

    // Lays out the controls and returns the resulting dialog height.
    private int buildLayout(int width, int height) {
        // Rows start at y = 40, and each one advances by 22 plus the gap of 7. Controls sit right
        // of a 100-wide label column, at x = 107, and are 195 wide.
        int left = 7;
        int y = left + 33;
        int gap = 7;
        int labelWidth = 100;
        int rowHeight = 22;
        Label exportLabel = new Label("Export:");
        this.add(exportLabel);
        exportLabel.setBounds(left, y, labelWidth, rowHeight);
        this.scopeChoice = new Choice();

        int count;
        for(count = 0; count < this.scopeNames.size(); ++count) {
            this.scopeChoice.add((String)this.scopeNames.elementAt(count));
        }

        // An empty list leaves the Choice disabled.
        this.scopeChoice.setEnabled(count != 0);
        this.add(this.scopeChoice);
        this.scopeChoice.setBounds(left + labelWidth, y, 195, rowHeight);
        y += rowHeight + gap;
        labelWidth = 100;
        Label formatLabel = new Label("Export Format:");
        this.add(formatLabel);
        formatLabel.setBounds(left, y, labelWidth, rowHeight);
        this.formatChoice = new Choice();

        for(count = 0; count < this.formatNames.size(); ++count) {
            this.formatChoice.add((String)this.formatNames.elementAt(count));
        }

        this.formatChoice.setEnabled(count != 0);
        this.add(this.formatChoice);
        this.formatChoice.setBounds(left + labelWidth, y, 195, rowHeight);
        y += rowHeight + gap;
        if (this.mailEnabled) {
            this.mailCheckbox = new Checkbox("Mail To:");
            this.add(this.mailCheckbox);
            this.mailCheckbox.setBounds(left, y, 100, rowHeight);
            this.mailField = new TextField("", 20);
            this.add(this.mailField);
            this.mailField.setBounds(left + labelWidth, y, 195, rowHeight);
            y += rowHeight + gap;
            this.mailField.addTextListener(this);
        }

        if (this.optEnabled) {
            this.optCheckbox = new Checkbox(this.optLabel);
            this.add(this.optCheckbox);
            this.optCheckbox.setBounds(left, y, 100, rowHeight);
            this.optField = new TextField("", 20);
            this.add(this.optField);
            this.optField.setBounds(left + labelWidth, y, 195, rowHeight);
            // The larger gap after the option row also sets the space below the buttons. With both
            // rows: scope 40, format 69, mail 98, option 127, buttons 164, height 207. With
            // neither row: buttons at 98 and height 133.
            gap = 15;
            y += rowHeight + gap;
            this.optField.addTextListener(this);
        }

        int buttonHeight = 28;
        int buttonWidth = 50;
        Button okButton = new Button("OK");
        this.add(okButton);
        Button cancelButton = new Button("Cancel");
        this.add(cancelButton);
        Button helpButton = new Button("Help");
        this.add(helpButton);
        // Buttons are centered in thirds of the width; for a width of 300 they start at x = 25,
        // 125 and 225.
        int columnWidth = width / 3;
        int buttonX = columnWidth / 2 - buttonWidth / 2;
        okButton.setBounds(buttonX, y, buttonWidth, buttonHeight);
        cancelButton.setBounds(buttonX + columnWidth, y, buttonWidth, buttonHeight);
        helpButton.setBounds(buttonX + columnWidth + columnWidth, y, buttonWidth, buttonHeight);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
        y += buttonHeight + gap;
        return y;
    }

    public void textValueChanged(TextEvent event) {
        this.textFieldChanged(event.getSource());
    }

    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        // The commands match the button labels, which AWT uses as the default action command.
        if (command.equals("OK")) {
            boolean valid = this.validateData();
            if (valid) {
                // Disposed before the export starts, so the form is gone while the progress dialog
                // shows.
                this.dispose();
                this.exportData();
            }
        } else if (command.equals("Cancel")) {
            this.dispose();
            this.setEnableSAE(true);
        } else if (command.equals("Help")) {
            this.showHelp();
        }

    }

    public void windowClosing(WindowEvent event) {
        this.dispose();
        // Closing the window behaves like Cancel.
        this.setEnableSAE(true);
    }
}
