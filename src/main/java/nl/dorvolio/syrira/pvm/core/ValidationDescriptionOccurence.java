package nl.dorvolio.syrira.pvm.core;

public class ValidationDescriptionOccurence {

	private ValidationDescription validationDescription;
	private int occurence = 0;
	
	
	/**
	 * Leaves the description null and the count at 0 until the setters fill them.
	 */
	public ValidationDescriptionOccurence() {
	}
	
	/**
	 * Creating from a description counts it as seen once, so the count starts at 1.
	 */
	public ValidationDescriptionOccurence(ValidationDescription vld) {
		validationDescription = vld;
		occurence = 1;
	}
	
	public void incrementOccurence() {
		occurence++;
	}

	public int getOccurence() {
		return occurence;
	}

	public ValidationDescription getValidationDescription() {
		return validationDescription;
	}

	public void setOccurence(int occurence) {
		this.occurence = occurence;
	}

	public void setValidationDescription(
			ValidationDescription validationDescription) {
		this.validationDescription = validationDescription;
	}
	

}
