package nl.dorvolio.syrira.pvm.core;

/**
 * Outcome of one pseudomization attempt for a numbered pseudonym. Only the success flag can change
 * after construction.
 */
public class PseudomizationDescription {

	
	
	private int pseudonymNo;
	private String pseudonymName;
	private boolean success;
	
	public String toString(){
		// The output starts with a newline and puts each field on its own indented line.
		StringBuffer retval = new StringBuffer("\nPseudomizationDesc:");
		retval.append("\n    pseudonymNo: " + pseudonymNo);
		retval.append("\n    pseudonymName: " + pseudonymName);
		retval.append("\n    success: " + success);
		
		return retval.toString();
	}
	

	/**
	 * Constructor
	 * 
	 * @param pseudonymNo number of the pseudonym
	 * @param pseudonymName name of the pseudonym
	 * @param success whether the pseudomization succeeded
	 */
	public  PseudomizationDescription (int pseudonymNo, String pseudonymName, boolean success){
		this.pseudonymNo = pseudonymNo;
		this.pseudonymName = pseudonymName;
		this.success = success;
	}
	


	/**
	 * Getter for the pseudonymNo.
	 * 
	 * @return int
	 */
	public int getPseudonymNo() {
		return pseudonymNo;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
