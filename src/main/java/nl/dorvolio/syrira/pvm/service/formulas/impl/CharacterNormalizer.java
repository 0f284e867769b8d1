package nl.dorvolio.syrira.pvm.service.formulas.impl;

/**
 * Callers read the normalized text back from the input array itself.
 */
public interface CharacterNormalizer {
    /**
     * Throws out all invalid characters, replaces valid ones and spaces out the end.
     * For example: a#bc would become "ABC ".
     * @param input An input byte array.
     * @return byte array containing all the disallowed characters
     */
    byte[] normalize(byte[] input);
}
