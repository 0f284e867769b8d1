package nl.dorvolio.syrira.pvm.service.formulas.impl;

/**
 * Determines whether a BSN is valid according to the Eleven-Proof formula
 */
public interface ElevenProof {
    /**
     * Determines the validity of a BSN according to the Eleven-Proof formula.
     *
     * Eleven Proof: The weighted sum over all digits divisible by 11 without remainder.
     * @param bsn the BSN to validate. Allowed length is 8 or 9 characters
     */
    boolean isValid(String bsn);
}
