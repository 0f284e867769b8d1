/*
 * Sleeps for the number of milliseconds given as the validator parameter, logs that, and returns
 * null, so it never reports an error.
 */
package nl.dorvolio.syrira.pvm.service.validator.impl;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wastes a certain amount of time (parameter, in milliseconds) and then returns.
 */
public class WasteTimeValidatorImpl extends AbstractTextValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(WasteTimeValidatorImpl.class);

    private long wasteTime;

    public String validate(String input) throws InterruptedException {
        Thread.sleep(wasteTime);
        LOGGER.info(String.format("We have waste %s time", wasteTime));
        return null;
    }

    @Override
    protected void onParameterSet() {
        // Example: "1500" makes validate sleep 1.5 s; non-numeric text throws
        // NumberFormatException.
        wasteTime = Long.valueOf(getParameter());
    }
}
