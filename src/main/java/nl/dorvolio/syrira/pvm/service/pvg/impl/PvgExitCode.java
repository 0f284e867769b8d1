/*
 * Maps PVG's numeric exit codes to exceptions: each constant registers itself in CODES from the
 * constructor, and getValue finds it. Its throwExceptionIfApplicable throws nothing for 0,
 * UploadingException for 1, and TechErrorException for 2 and 3.
 */
package nl.dorvolio.syrira.pvm.service.pvg.impl;

import java.util.HashMap;
import java.util.Map;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.UploadingException;

public abstract class PvgExitCode {

    /**
     * Must be declared before the constants, since static fields initialize in textual order and
     * the constructors write into this map.
     */
    public static final Map<Integer, PvgExitCode> CODES = new HashMap<>();

    public static final PvgExitCode EXIT_OK = new PvgExitCode(0) {
        @Override
        public void throwExceptionIfApplicable() throws TechErrorException, UploadingException {
            // no exception needed
        }
    };

    public static final PvgExitCode EXIT_FAIL_SEND = new PvgExitCode(1) {
        @Override
        public void throwExceptionIfApplicable() throws TechErrorException, UploadingException {
            throw new UploadingException();
        }
    };

    public static final PvgExitCode EXIT_INPUT_INVALID = new PvgExitCode(2) {
    	@Override
        public void throwExceptionIfApplicable() throws TechErrorException, UploadingException {
            throw new TechErrorException("PVG rejects input file.");
        }
    };

    public static final PvgExitCode EXIT_TECH_ERROR = new PvgExitCode(3) {
    	@Override
        public void throwExceptionIfApplicable() throws TechErrorException, UploadingException {
            throw new TechErrorException("Unexpected error in PVG");
        }
    };

    public final int exitCode;

    public PvgExitCode(int exitCode) {
        this.exitCode = exitCode;
        // A later instance with the same code replaces the earlier entry.
        PvgExitCode.CODES.put(exitCode, this);
    }

    public static PvgExitCode getValue(int exitCode) throws TechErrorException {
        PvgExitCode code = CODES.get(exitCode);
        // An unregistered code, such as 4, becomes a TechErrorException naming the number.
        if(code == null) {
            throw new TechErrorException("Exit code of PVG unknown. (exit code: " + exitCode + ")");
        }
        return code;
    }

    public abstract void throwExceptionIfApplicable() throws TechErrorException, UploadingException;
}
