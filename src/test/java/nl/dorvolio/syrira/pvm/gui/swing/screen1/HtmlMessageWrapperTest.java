/*
 * Checks that with a maximum size of 20, createHtmlWarningMessage wraps a longer warning in html
 * tags and inserts a br at the last space before character 20. "Het certificaat" is 15 characters
 * and the next space comes at index 24, so the break falls after index 15 and that space starts
 * the second line.
 */
package nl.dorvolio.syrira.pvm.gui.swing.screen1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HtmlMessageWrapperTest {

    @Test
    void longWarningIsCutAtTheLastSpaceBeforeTheMaximum() {
        HtmlMessageWrapper wrapper = new HtmlMessageWrapper();
        wrapper.setWarningMessageMaxSize(20);

        assertEquals("<html>Het certificaat<br> verloopt binnenkort</html>",
                wrapper.createHtmlWarningMessage("Het certificaat verloopt binnenkort", null));
    }
}
