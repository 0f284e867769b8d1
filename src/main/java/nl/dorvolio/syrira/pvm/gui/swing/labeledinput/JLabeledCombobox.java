package nl.dorvolio.syrira.pvm.gui.swing.labeledinput;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatter;

import nl.dorvolio.syrira.pvm.gui.swing.images.ImageLoader;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.service.certificate.Model;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Simple combination of a label and a combobox which combo box is used in the property panels.
 * 
 */
public class JLabeledCombobox extends JPanel {

	private final JLabel label = new JLabel();
	/**
	 * Left of each pair is the display text, right is the value that is read and set.
	 */
	private final JComboBox<Pair<String, String>> comboBox = new JComboBox<>();
	private Model model;
	private String selectedValue;

	/**
	 * Only used for Convenience AFAICT.
	 */
	private JLabeledCombobox(final Model model) {
		super();
		this.model = model;
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		final DefaultFormatter f = new DefaultFormatter();
		f.setCommitsOnValidEdit(true);
		f.setOverwriteMode(false);
		this.comboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		this.label.setAlignmentX(Component.LEFT_ALIGNMENT);
		this.label.setHorizontalAlignment(SwingConstants.RIGHT);
		this.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
		this.add(this.label);
		this.add(Box.createRigidArea(new Dimension(10, 0)));
		this.add(this.comboBox);
		this.label.setLabelFor(this.comboBox);
		// The renderer shows only the display text instead of the pair's toString.
		comboBox.setRenderer(renderer());
	}

	/**
	 * Constructor that specifies everything.
	 */
	public JLabeledCombobox(final Model model, final ITranslator translator, final int labelWidth, final String propertyKey) {
		this(model);
		createGui(translator, labelWidth, propertyKey);
	}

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

	private void createGui(final ITranslator translator, final int labelWidth, final String propertyKey) {
		final String translationKey = model.getLabelText();
		this.label.setText(translator.getText(translationKey));
		// The icon is optional
		if (model.getIconPath() != null) {
			final ImageIcon image = ImageLoader.getImage(model.getIconPath());
			this.label.setIcon(image);
		}
		this.label.setToolTipText(getTooltipText(translator));
		this.comboBox.setToolTipText(getTooltipText(translator));
		// a new JTextField is only used to calculate the width of the combo box
		final JTextField textfield = new JTextField();
		textfield.setColumns(model.getColumns());
		final Dimension size = getLabelSize(label, labelWidth);
		this.label.setMaximumSize(size);
		// Preferred and maximum size are equal, so BoxLayout keeps the combo box at the text field
		// width and a fixed 22 px height.
		comboBox.setPreferredSize(new Dimension(textfield.getPreferredSize().width, 22));
		comboBox.setMaximumSize(new Dimension(textfield.getPreferredSize().width, 22));
		addComboSelection(translator, propertyKey);
		this.add(Box.createRigidArea(new Dimension(comboBox.getWidth()+label.getWidth(), 0)));
	}

	/**
	 * Reads properties (e.g. category.combo.1, category.combo.1.text) 
	 * where the {@code propertyKey} is category.combo, until no further option is available.
	 * 
	 * @param translator
	 * @param propertyKey
	 */
	private void addComboSelection(final ITranslator translator, final String propertyKey) {
	    // Options are numbered from 1 and must be consecutive: the first missing
	    // "<propertyKey>.<n>" ends the list, so a gap hides every later option.
	    int counter = 1;
	    while (true) {
	        // Example: for "category.combo" and counter 1 the value key is "category.combo.1" and
	        // the display key "category.combo.1.text".
	        String valueKey =
	                String.format("%s.%d", propertyKey, counter);
	        String textKey = 
	                String.format("%s.%d.text", propertyKey, counter);
	        // Only the value key is checked; the ".text" key is read as if it exists.
	        if (!translator.isTranslationAvailable(valueKey)) {
	            break;
	        } else {
	            comboBox.addItem(Pair.of(translator.getText(textKey), translator.getText(valueKey)));
	            counter++;
	        }
	    }
	}

	private ListCellRenderer renderer() {
		return new DefaultListCellRenderer() {
			 @Override
			    public Component getListCellRendererComponent(final JList list,
			        final Object value, final int index, final boolean isSelected,
			        final boolean cellHasFocus) {
			        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			        // Every item is a Pair, because the combo box only holds the pairs added in
			        // addComboSelection. An empty combo box renders its display cell with null,
			        // which keeps the empty text set above.
			        final Pair<String, String> element = (Pair<String, String>) value;
			        if (element != null) {
			            setText(element.getLeft());
			        }

			        return this;
			    }
		};
	}
	private String getTooltipText(ITranslator translator) {
		if (translator.isTranslationAvailable(model.getTooltip())) {
			return (translator.getText(model.getTooltip()));
		} else {
			return null;
		}
	}

	public Model getModel() {
		return this.model;
	}

	public void setModel(final Model model) {
		this.model = model;
	}

	/**
	 * Return the value of the combo box
	 * 
	 * @return the value of the combo box
	 */
	public String getSelectedValue() {
		// Expects an item to be selected; it returns the value part, not the display text.
		return this.comboBox.getItemAt(this.comboBox.getSelectedIndex()).getRight();
	}

	/**
	 * Set the combobox value.
	 * 
	 * @param selectedValue
	 *            the selected value
	 */
	public void setSelectedValue(final String selectedValue) {
		// Selects the first item whose value equals selectedValue. If none matches, the selection
		// ends on index 0; a null selectedValue never matches; an empty list leaves the selection
		// unchanged.
		final int size = this.comboBox.getModel().getSize();

		for (int i = 0; i < size; i++) {
			final Pair<String, String> element = this.comboBox.getItemAt(i);
			if (element.getRight().equals(selectedValue)) {
				this.comboBox.setSelectedIndex(i);
				break;
			} else {
				this.comboBox.setSelectedIndex(0);
			}
		}
	}
}
