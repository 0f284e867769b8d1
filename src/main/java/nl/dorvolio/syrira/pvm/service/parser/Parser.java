package nl.dorvolio.syrira.pvm.service.parser;

import java.io.InputStream;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ParserResult;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.core.ValidationFatalErrorException;

/**
 * Callers obtain a result from createParserResult and pass it to parse, which fills it from the
 * stream.
 */
public interface Parser {
    /**
     * Parse the inputStream and add the data to the ParserResult.
     *
     *
     * @param inputStream
     * @param parserResult
     * @param progressTracker
     * @throws TechErrorException on technical errors
     * @throws nl.dorvolio.syrira.pvm.core.ValidationFatalErrorException
     */
    void parse(final InputStream inputStream, final ParserResult parserResult, final ProgressTracker progressTracker) throws ValidationFatalErrorException, TechErrorException;

    /**
     * Gives the empty result that parse expects to fill.
     */
    ParserResult createParserResult();
}
