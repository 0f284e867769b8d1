package nl.dorvolio.syrira.pvm.gui.swing.labeledinput;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.Document;

import nl.dorvolio.syrira.pvm.gui.swing.images.ImageLoader;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.service.certificate.Model;
import nl.dorvolio.syrira.pvm.service.validator.TextValidator;
import nl.dorvolio.syrira.pvm.service.validator.TextValidatorException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a 1-line "Form Row" that is created through the {@link Model}.
 * 
 * For holding the "to-be-validated" character sequence a {@link JPasswordField} or a special
 * implementation of {@link JTextField} that can handle a placeholder value is used.
 * 
 * The content is validated in the background while typing; the label is highlighted when the
 * content violates one of the validators of the {@link Model}.
 * 
 */
public class JLabeledInput extends JPanel {
    private static final Logger LOGGER = LoggerFactory.getLogger(JLabeledInput.class);

    private JLabel label = new JLabel();
    private JTextField textfield;
    /**
     * Volatile because it is written on the EDT by finished workers and may be read from other
     * threads.
     */
    private volatile String lastValidationResult = null;
    /**
     * Index 0 is the label's normal colour, captured at construction; index 1 marks a violation.
     */
    private Color[] highlights = { label.getForeground(), Color.red };
    private Model model;
    /**
     * Each edit takes the next id from this counter, and only the worker holding the latest id may
     * update the GUI. Starting at Long.MIN_VALUE makes the first id MIN_VALUE + 1 and leaves the
     * full long range before wrap-around.
     */
    private final AtomicLong counter = new AtomicLong(Long.MIN_VALUE);

    private JLabeledInput(final Model model, final boolean password) {
        super();
        this.model = model;
        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        final DefaultFormatter f = new DefaultFormatter();
        f.setCommitsOnValidEdit(true);
        f.setOverwriteMode(false);

        // A password field gets no placeholder; createGUI only sets one on a PlaceholderTextField.
        if (password) {
            textfield = new JPasswordField();
        } else {
            textfield = new PlaceholderTextField();
        }

        // Every document change, including setText, starts a background validation; results of
        // superseded workers are dropped.
        textfield.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(final DocumentEvent e) {
                validate(e.getDocument());
            }

            @Override
            public void insertUpdate(final DocumentEvent e) {
                validate(e.getDocument());
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                validate(e.getDocument());
            }

            private void validate(Document d) {
                try {
                    // Validates the whole current text; reading from 0 to getLength() always lies
                    // within the document.
                    String newValue = d.getText(0, d.getLength());
                    validateWhileTyping(newValue);
                } catch (BadLocationException e) {
                    // ouch, should NEVER happen
                    throw new IllegalStateException(e);
                }

            }
        });
        textfield.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.label.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.label.setHorizontalAlignment(SwingConstants.RIGHT);
        this.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
        this.add(this.label);
        this.add(Box.createRigidArea(new Dimension(10, 0)));
        this.add(this.textfield);
        this.label.setLabelFor(this.textfield);
    }

    /**
     * Constructor that specifies everything.
     * 
     * @param model
     *            the {@link JLabeledInput} {@link Model}
     * @param translator
     *            the translator to find the label and tooltip text for this input.
     * @param labelWidth
     *            the preferred width of the label displayed before the content.
     */
    public JLabeledInput(final Model model, final ITranslator translator, final int labelWidth) {
        this(model, translator, labelWidth, false);
    }

    public JLabeledInput(final Model model, final ITranslator translator, final int labelWidth, final boolean password) {
        this(model, password);
        createGUI(translator, labelWidth);
    }

    private static Dimension getLabelSize(JLabel label, Integer labelWidth) {
        final Dimension size;
        if (labelWidth != null) {
            size = new Dimension(labelWidth.intValue(), (int) label.getPreferredSize().getHeight());
        } else {
            size = label.getPreferredSize();
        }
        return size;
    }

    private void createGUI(ITranslator translator, int labelWidth) {
        final String translationKey = model.getLabelText();
        this.label.setText(translator.getText(translationKey));
        // The icon is optional
        if (model.getIconPath() != null) {
            final ImageIcon image = ImageLoader.getImage(model.getIconPath());
            this.label.setIcon(image);
            // The label gets a tooltip only when an icon is configured; the text field always gets
            // it.
            this.label.setToolTipText(getTooltipText(translator));
        }
        final Dimension size = getLabelSize(label, labelWidth);
        this.label.setMaximumSize(size);
        this.label.setMinimumSize(size);
        this.textfield.setToolTipText(getTooltipText(translator));
        this.textfield.setColumns(model.getColumns());
        // Fixing minimum and maximum to the preferred size keeps the field at model.getColumns()
        // columns under BoxLayout.
        this.textfield.setMaximumSize(this.textfield.getPreferredSize());
        this.textfield.setMinimumSize(this.textfield.getPreferredSize());
        // Placeholder and tooltip are optional (a route-specific field may have neither).
        if (model.getPlaceholder() != null && translator.isTranslationAvailable(model.getPlaceholder())
            && this.textfield instanceof PlaceholderTextField) {
            ((PlaceholderTextField) this.textfield).setPlaceholder(translator.getText(model.getPlaceholder()));
        }
    }

    private String getTooltipText(ITranslator translator) {
        if (model.getTooltip() != null && translator.isTranslationAvailable(model.getTooltip())) {
            return (translator.getText(model.getTooltip()));
        } else {
            return null;
        }
    }

    /**
     * Add the supplied {@link DocumentListener} to the {@link JTextField} document this
     * {@link JLabeledInput} is made of.
     * 
     * @param listener
     */
    public void addDocumentListenerToInput(final DocumentListener listener) {
        textfield.getDocument().addDocumentListener(listener);
    }

    /**
     * Add the supplied {@link ActionListener} to the {@link JTextField} that this
     * {@link JLabeledInput} is made of.
     * 
     * @param listener
     */
    public void addActionListenerToInput(final ActionListener listener) {
        textfield.addActionListener(listener);
    }

    public Model getModel() {
        return this.model;
    }

    public void setModel(final Model model) {
        this.model = model;
    }

    public String getValidationMessage() {
        return this.lastValidationResult;
    }

    public String getText() {
        return this.textfield.getText();
    }

    public void setText(final String text) {
        this.textfield.setText(text);
    }

    public void setEditable(final boolean editable) {
        textfield.setEditable(editable);
    }

    public boolean isEditable() {
        return textfield.isEditable();
    }

    /**
     * Validators run in list order and the first non-null message wins; null means valid, also
     * when there are no validators. A validator exception becomes the message, and an interrupt is
     * re-flagged on the thread.
     */
    private String getViolationForValue(String value) {
        String violation = null;
        try {
            for (TextValidator v : model.getValidators()) {
                violation = v.validate(value);
                if (violation != null) {
                    break;
                }
            }
        } catch (TextValidatorException | InterruptedException ex) {
            LOGGER.debug(ex.getMessage(), ex);
            violation = ex.getMessage();
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return violation;
    }

    /**
     * 
     * @return true if the content is valid, false if not
     */
    public boolean isInputValid() {
        // Validates synchronously on the caller's thread, independent of the last background
        // result.
        return (getViolationForValue(this.textfield.getText()) == null);
    }

    /**
     * A worker that does the actual validation in a {@link SwingWorker}.
     */
    @SuppressWarnings("synthetic-access")
    protected class WhileTypingWorker extends SwingWorker<String, Void> {
        private final long id;
        private final String newValue;

        WhileTypingWorker(final long id, final String newValue) {
            this.id = id;
            this.newValue = newValue;
        }

        @Override
        protected String doInBackground() {
            // Runs off the EDT, so validators must not touch Swing components.
            return JLabeledInput.this.getViolationForValue(newValue);
        }

        @Override
        protected void done() {
            try {
                // done() runs on the EDT after completion, so get() returns at once.
                validationDone(id, get());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // A failed validation leaves the previous result and label colour as they were.
                JLabeledInput.LOGGER.warn("background validation failed: " + e.getCause().getMessage());
            }
        }

        protected void validationDone(long workerID, String result) {
            // A newer edit has advanced the counter, so the result of an outdated value is
            // ignored.
            if (this.id == counter.get()) {
                updateFromWorker(result);
            }
            else {
                LOGGER.debug("Ignoring worker[" + workerID + "] result " + result + ", counter at " + counter);
            }
        }
    }

    /**
     * Do the validation of the current content.
     * <p>
     * The validation is done in a background {@link WhileTypingWorker}; only the result of the
     * most recently started worker is applied.
     * </p>
     * 
     * @param newValue
     */
    private void validateWhileTyping(final String newValue) {
        if (newValue == null) {
            return;
        }
        // The id is taken before execute so this worker is the latest when it starts.
        final WhileTypingWorker w = new WhileTypingWorker(counter.incrementAndGet(), newValue);
        w.execute();

    }

    private void updateGUIforViolation(String violation) {
        if (violation == null) {
            label.setForeground(highlights[0]);
        } else {
            label.setForeground(highlights[1]);
        }
    }

    /**
     * The worker got a result and wants us to update ourselves. This is called on the EDT
     * from the worker's done(), so the GUI and the property change event are handled there.
     * 
     * @param result
     *            the string
     */
    private void updateFromWorker(String result) {
        String prev = lastValidationResult;
        lastValidationResult = result;
        // Nothing is repainted or fired when both old and new results are null; firePropertyChange
        // itself fires no event when both are equal non-null strings.
        if (lastValidationResult != null || prev != null) {
            updateGUIforViolation(lastValidationResult);
            // Notify listeners of the validation result.
            firePropertyChange("lastValidationResult", prev, lastValidationResult);
        }
    }

}
