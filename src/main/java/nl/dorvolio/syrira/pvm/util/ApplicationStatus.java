/*
 * Maps each registration status to a message-style key and looks statuses up by that key.
 */
package nl.dorvolio.syrira.pvm.util;

public enum ApplicationStatus {
	BLOCKED("application.blocked"),
	INACTIVE("application.inactive"),
	REGISTERED("application.registered");
	
	private final String name;

	ApplicationStatus(final String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Exact, case-sensitive key match; an unknown or null key yields null.
	 */
	public static ApplicationStatus getApplicationStatus(final String name){
		for(ApplicationStatus status : values()){
			if( status.getName().equals(name)){
				return status;
			}
		}
		return null;
	}
}
