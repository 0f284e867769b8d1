package nl.dorvolio.syrira.pvm.service.formulas.impl;

/**
 * Rules to normalize names before they are used in the crypto-functions that
 * identify patients.
 */
public interface NameNormalisationRules {

	 /**
	  * NameNormalisationRulesImpl returns null when the rules do not settle within its iteration
	  * limit.
	  */
	 String applyNormalisationRules(String inputString, String cgeslacht);
	
}
