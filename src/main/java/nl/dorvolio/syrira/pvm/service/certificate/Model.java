package nl.dorvolio.syrira.pvm.service.certificate;

import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.syrira.pvm.service.validator.TextValidator;

/**
 * One input field of the certificate request form: its kind, the field name it fills, the
 * translation keys of its label, placeholder and tooltip, its width and its validators.
 */
public class Model {

	private ModelType type;
	private String fieldName;
	private String labelText;
	private String placeholder;
	private String tooltip;
	private String iconPath;
	private int columns = 20;
	private List<TextValidator> validators = new ArrayList<>();

	public ModelType getType() {
		return type;
	}

	public void setType(ModelType type) {
		this.type = type;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getLabelText() {
		return labelText;
	}

	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	/**
	 * May be null: route-specific fields need not have a placeholder.
	 */
	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	/**
	 * Location of an optional icon before the label (ImageLoader); null for none.
	 */
	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public int getColumns() {
		return columns;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public List<TextValidator> getValidators() {
		return validators;
	}

	public void setValidators(List<TextValidator> validators) {
		this.validators = validators;
	}

	public void addValidator(TextValidator validator) {
		validators.add(validator);
	}
}
