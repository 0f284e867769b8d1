package nl.dorvolio.syrira.pvm.gui.swing.screen2;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.gui.swing.ScreenPanel;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

/**
 * Component view for screen 2.
 *
 */
public class Screen2FileProcessingPanel extends ScreenPanel {

	/**
	 * Serializable
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Translator used in this panel.
	 */
	private ITranslator translator;

	/**
	 * Progressbar used in this panel.
	 */
	private JProgressBar pbProcessing = null;

	/**
	 * Label used for showing the current progress message
	 */
	private JLabel lblProgressMsg = null;


	/**
	 * Constructor of this Panel
	 * @param translator
	 * @param logoLocation location of the logo image
	 */
	public Screen2FileProcessingPanel(ITranslator translator, String logoLocation) {
		// initialize builds the components first, then postInit fills in the translated header
		// texts.
		super(logoLocation);
		this.translator = translator;
		initialize();
		postInit();
	}


	/**
	 * Initialize this component.
	 * @return Progressbar Progressbar for displaying progress
	 */
	private JProgressBar getPbProcessing() {
		// Created once, on first call. initialize calls this getter from the constructor, so the
		// field is set before updateProgress reads it directly.
		if (pbProcessing == null) {
			pbProcessing = new JProgressBar();
			pbProcessing.setPreferredSize(new Dimension(500,14));
			pbProcessing.setStringPainted(true);
		}
		return pbProcessing;
	}

	/**
	 * Initialize the component
	 */
	private void initialize() {
		lblProgressMsg = new JLabel();
		// Placeholder text until the first progress update replaces it.
		lblProgressMsg.setText("Info");

		setSize(panelWidth, panelHeight);
		setLayout(new BorderLayout());

		setPreferredSize(new Dimension(panelWidth, panelHeight));
		add(createHeaderPanel(), BorderLayout.NORTH);

		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
		// The 105 px strut pushes the label and the bar down inside the center area.
		centerPanel.add(Box.createVerticalStrut(105));
		centerPanel.add(lblProgressMsg);
		centerPanel.add(getPbProcessing());

		JPanel auxPanel = new JPanel();
		// FlowLayout centers the box horizontally and keeps it at its preferred width instead of
		// stretching it.
		auxPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		auxPanel.add(centerPanel);

		add(auxPanel, BorderLayout.CENTER);

		addDebugBorders();
	}

	/**
	 * Apply extra initialization.
	 */
	private void postInit() {
		// The title gets two spaces of indent, the subtitle four.
		String indent = "  ";

		taTitle.setText(indent + translator.getText("wizard.screen2.title"));
		taSubtitle.setText(indent + indent + translator.getText("wizard.screen2.subtitle"));
	}


	/**
	 * Updates what is shown on the progress bar.
	 * 
	 * @param progressTracker
	 */
	public void updateProgress(ProgressTracker progressTracker) {
		// The maximum goes first, so the value is not clamped to the previous maximum.
		pbProcessing.setMaximum(progressTracker.getMaxProgress());
		pbProcessing.setValue(progressTracker.getProgress());

		boolean isDeterministic = progressTracker.isDeterministic();
		// When the tracker has no known total, the bar runs in indeterminate mode without text.
		// The percentage string is painted only in determinate mode.
		pbProcessing.setIndeterminate(!isDeterministic);
		pbProcessing.setStringPainted(isDeterministic);

		// This method is called from ProcessingFileTask on every timer tick.
		lblProgressMsg.setText(progressTracker.getMessage());
	}
}
