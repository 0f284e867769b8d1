package nl.dorvolio.syrira.pvm.core;

/**
 * Running tally of successful and failed attempts for one pseudonym number. The counters are not
 * guarded against concurrent increments.
 */
public class PseudomizationDescriptionSummary{

	private int pseudonymNo;
	private int successCount;
	private int failureCount;
	
	/**
	 * Default constructor.
	 */
	public PseudomizationDescriptionSummary(){
		this.pseudonymNo = 0;
		this.successCount = 0;
		this.failureCount = 0;
	}

	/**
	 * Constructor.
	 */
	public PseudomizationDescriptionSummary(int pseudonymNo){
		this.pseudonymNo = pseudonymNo;
		this.successCount = 0;
		this.failureCount = 0;
	}
	
	/**
	 * Constructor.
	 */
	public PseudomizationDescriptionSummary(int pseudonymNo, int successCount, int failureCount){
		this.pseudonymNo = pseudonymNo;
		this.successCount = successCount;
		this.failureCount = failureCount;
	}

	/**
	 * Getter for the failureCount.
	 * @return int
	 */
	public int getFailureCount() {
		return this.failureCount;
	}

	/**
	 * Increment the failureCount.
	 */
	public void incrementFailureCount() {
		++this.failureCount;
	}

	/**
	 * Getter for the pseudonymNo.
	 * @return int
	 */
	public int getPseudonymNo() {
		return this.pseudonymNo;
	}

	/**
	 * Getter for the successCount.
	 * @return int
	 */
	public int getSuccessCount() {
		return this.successCount;
	}

	/**
	 * Increment the successCount.
	 */
	public void incrementSuccessCount() {
		++this.successCount;
	}

	/**
	 * Setter for the failureCount.
	 * @param failureCount The failureCount to set
	 */
	public void setFailureCount(int failureCount) {
		this.failureCount = failureCount;
	}

	/**
	 * Setter for the pseudonymNo.
	 * @param pseudonymNo The pseudonymNo to set
	 */
	public void setPseudonymNo(int pseudonymNo) {
		this.pseudonymNo = pseudonymNo;
	}

	/**
	 * Setter for the successCount.
	 * @param successCount The successCount to set
	 */
	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}
	
	/**
	 * Returns the percentage, rounded down, of attempts that have failed.
	 * 
	 * @return double Percentage value.
	 */
	public double getFailurePercentage(){
		final int totalCount = this.successCount + this.failureCount;
		double percentage = 0.0;
		
		// With no attempts the failure rate is 0 percent.
		if(totalCount == 0){
			return percentage;
		} else {
			// Both percentages are rounded down, so together they can total less than 100. With 1
			// success and 2 failures, success is 33 and failure is 66, which sums to 99.
			percentage = java.lang.Math.floor(this.failureCount * 100.0 / totalCount);
		}
				
		return percentage;
	}
	
	/**
	 * Returns the percentage, rounded down, of attempts that have succeeded.
	 * 
	 * @return double Percentage value.
	 */
	public double getSuccessPercentage(){
		final int totalCount = this.successCount + this.failureCount;
		// With no attempts the success rate is 100 percent, so an empty summary reads as fully
		// successful.
		double percentage = 100.00;
		
		if(totalCount == 0){
			return percentage;
		} else {
			percentage = java.lang.Math.floor(this.successCount * 100.0 / totalCount);
		}
				
		return percentage;
	}
}
