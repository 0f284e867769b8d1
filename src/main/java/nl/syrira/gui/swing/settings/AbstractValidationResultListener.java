package nl.syrira.gui.swing.settings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import nl.dorvolio.syrira.pvm.gui.swing.labeledinput.JLabeledInput;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Shows the validation result of a form's inputs in one message area. Register it for the
 * "lastValidationResult" property of each JLabeledInput of the form.
 */
public abstract class AbstractValidationResultListener implements PropertyChangeListener {

	private final ITranslator translator;

	protected AbstractValidationResultListener(ITranslator translator) {
		this.translator = translator;
	}

	/**
	 * Shows the (translated) message; "" clears it.
	 */
	public abstract void setValidationResultText(String text);

	/**
	 * The inputs of the form, in form order.
	 */
	public abstract List<JLabeledInput> getInputs();

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Prefer the message of the input that just changed. If that input is now valid, show the
		// first remaining error so that other errors stay visible.
		String msg = ((JLabeledInput) evt.getSource()).getValidationMessage();
		if (msg == null) {
			msg = findValidationMessageOfFirstInvalidInput();
		}
		// Messages are translation keys. Without a translation the message is shown as is, and
		// null clears the text.
		if (msg != null && translator.isTranslationAvailable(msg)) {
			setValidationResultText(translator.getText(msg));
		} else {
			setValidationResultText(ObjectUtils.defaultIfNull(msg, ""));
		}
	}

	private String findValidationMessageOfFirstInvalidInput() {
		for (JLabeledInput input : getInputs()) {
			if (input.getValidationMessage() != null) {
				return input.getValidationMessage();
			}
		}
		return null;
	}
}
