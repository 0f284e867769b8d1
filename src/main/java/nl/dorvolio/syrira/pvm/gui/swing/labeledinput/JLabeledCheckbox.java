/*
 * Builds one horizontal row for a property panel: a right-aligned label, a 10-pixel gap, then a
 * checkbox. The label text, an optional icon and the tooltip come from a Model through an
 * ITranslator. The public constructor first lays out the components, then createGUI translates the
 * texts, fixes the label width and appends a filler after the checkbox. The selection state is
 * kept only in the checkbox.
 */
package nl.dorvolio.syrira.pvm.gui.swing.labeledinput;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatter;

import nl.dorvolio.syrira.pvm.gui.swing.images.ImageLoader;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.service.certificate.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple combination of a label and a checkbox that can be used in the property panels.
 * 
 */
public class JLabeledCheckbox extends JPanel {
	private static final Logger LOGGER = LoggerFactory.getLogger(JLabeledCheckbox.class);

	private JLabel label = new JLabel();
	private JCheckBox checkBox = new JCheckBox();
	private Model model = new Model();

	/**
	 * Only used for Convenience AFAICT.
	 */
	private JLabeledCheckbox(final Model model) {
		super();
		this.model = model;
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		final DefaultFormatter f = new DefaultFormatter();
		f.setCommitsOnValidEdit(true);
		f.setOverwriteMode(false);
		this.checkBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		this.label.setAlignmentX(Component.LEFT_ALIGNMENT);
		this.label.setHorizontalAlignment(SwingConstants.RIGHT);
		this.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
		this.add(this.label);
		this.add(Box.createRigidArea(new Dimension(10, 0)));
		this.add(this.checkBox);
		this.label.setLabelFor(this.checkBox);
	}

	/**
	 * Constructor that specifies everything.
	 */
	public JLabeledCheckbox(final Model model, final ITranslator translator, final int labelWidth) {
		// The layout must exist first, because createGUI fills the label and appends the filler
		// after the checkbox.
		this(model);
		createGUI(translator, labelWidth);
	}

	/**
	 * When a width is given, only the width is overridden: a labelWidth of 150 with a preferred
	 * size of 120x16 gives 150x16.
	 */
	private static Dimension getLabelSize(JLabel label, Integer labelWidth) {
		final Dimension size;
		if (labelWidth != null) {
			size = new Dimension(labelWidth.intValue(), (int) label.getPreferredSize()
					.getHeight());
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
			// getImage returns null when the resource is missing, which leaves the label without
			// an icon.
			final ImageIcon image = ImageLoader.getImage(model.getIconPath());
			this.label.setIcon(image);
		}
		this.label.setToolTipText(getTooltipText(translator));
		this.checkBox.setToolTipText(getTooltipText(translator));
		final Dimension size = getLabelSize(label, labelWidth);
		// Setting the maximum and minimum to the same size pins the label width in the BoxLayout,
		// so labels line up across rows.
		this.label.setMaximumSize(size);
		this.label.setMinimumSize(size);
		// force a new JTextField to calc, but add some space for checkbox:
		final JTextField textfield = new JTextField();
		textfield.setColumns(model.getColumns());
		// The filler widens the row to the width a text field with the model's column count would
		// take, minus the checkbox width: for example, 200 minus 21 gives 179 pixels.
		this.add(Box.createRigidArea(new Dimension(textfield.getPreferredSize().width - this.checkBox
				.getPreferredSize().width, 0)));
	}

	private String getTooltipText(ITranslator translator) {
		// Returns null when the key has no translation, so no tooltip is shown.
		if (translator.isTranslationAvailable(model.getTooltip())) {
			return (translator.getText(model.getTooltip()));
		} else {
			return null;
		}
	}

	public Model getModel() {
		return this.model;
	}

	/**
	 * Only swaps the reference; the label text, icon and tooltip already built are not refreshed.
	 */
	public void setModel(Model model) {
		this.model = model;
	}

	/**
	 * Return the state of the {@link JCheckBox}
	 * 
	 * @return true if the checkbox is selected
	 */
	public boolean isSelected() {
		return this.checkBox.isSelected();
	}

	public void setSelected(boolean selected) {
		this.checkBox.setSelected(selected);
	}
}
