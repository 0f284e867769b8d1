/*
 * Checks a number with the eleven test. calculateBSNElevenProofTotal trims the value, left-pads an
 * 8-character value with one zero, weights the digits 9 down to 2 and the last digit by -1, and
 * isValid accepts a total divisible by 11.
 */
package nl.dorvolio.syrira.pvm.service.formulas.impl;

/**
 * BSN Elevenproof calculation
 */
public class ElevenProofImpl implements  ElevenProof {
    public final int[] MULTIPLIER = {9, 8, 7, 6, 5, 4, 3, 2, -1};

    public int calculateBSNElevenProofTotal(String bsn) {
        String adjustedBSN = bsn.trim();
        if (adjustedBSN.length() == 8) {
            adjustedBSN = "0" + adjustedBSN;
        } else if (adjustedBSN.length() != 9) {
            // -1 is never a multiple of 11, so any other length fails isValid.
            return -1;
        }

        int sum = 0;
        for (int i = 0; i < 9; i++)
        {
            int c = adjustedBSN.charAt(i); // convert char to byte
            c -= '0'; // convert byte '0'..'9' to integer 0..9
            sum += (c * MULTIPLIER[i]);
        }
        return sum;
    }

    @Override
    public boolean isValid(String bsn) {
        return calculateBSNElevenProofTotal(bsn) % 11 == 0;
    }
}
