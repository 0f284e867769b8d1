/*
 * Builds an HTML string for a warning label from a message and an optional link text, inserting
 * <br> breaks when the text exceeds the configured maximum size.
 */
package nl.dorvolio.syrira.pvm.gui.swing.screen1;

import java.util.ArrayList;
import java.util.List;

/**
 * HtmlMessageWrapper is used to wrap text in HTML <BR> to improve the
 * readability of the text.
 *
 *
 */
public class HtmlMessageWrapper {
	private Integer warningMessageMaxSize;

	/**
	 * If message plus link fit the maximum, both stay on one line; if only the message fits, the
	 * link moves to a second line; otherwise the message is split. The maximum must be set first,
	 * since comparing against a null Integer throws.
	 */
	public String createHtmlWarningMessage(final String message, final String linkMessage) {
		int length = message.length();

		if (linkMessage != null) {
			length += linkMessage.length();
		}

		if (length <= warningMessageMaxSize) {
			final StringBuilder sb = new StringBuilder("<html>");
			sb.append(message);

			if (linkMessage != null) {
				sb.append(linkMessage);
			}

			sb.append("</html>");

			return sb.toString();
		} else if (message.length() <= warningMessageMaxSize) {
			final StringBuilder sb = new StringBuilder("<html>");
			sb.append(message);

			if (linkMessage != null) {
				sb.append("<br>");
				sb.append(linkMessage);
			}

			sb.append("</html>");

			return sb.toString();
		} else {
			return wrapHtmlWarningMessage(message, linkMessage);
		}
	}

	private String wrapHtmlWarningMessage(final String message, final String linkMessage) {
		final List<String> parts = new ArrayList<>();

		int maxLength = 0;

		// Only the first break looks back for a space. With max 10, "hello world foo bar baz"
		// gives "hello", then fixed chunks " world foo" and " bar baz", joined with <br>.
		final String overLong = message.substring(0, warningMessageMaxSize);
		final int lastSpace = overLong.lastIndexOf(' ');

		if (lastSpace > 0) {
			parts.add(message.substring(0, lastSpace));
			maxLength = lastSpace;
		} else {
			parts.add(message.substring(0, warningMessageMaxSize));
			maxLength = warningMessageMaxSize;
		}

		while (maxLength < message.length()) {
			if (maxLength + warningMessageMaxSize >= message.length()) {
				parts.add(message.substring(maxLength));
				break;
			}

			parts.add(message.substring(maxLength, maxLength + warningMessageMaxSize));
			maxLength += warningMessageMaxSize;
		}

		final StringBuilder sb = new StringBuilder("<html>");

		for (int i = 0; i < parts.size() - 1; i++) {
			sb.append(parts.get(i));
			sb.append("<br>");
		}

		sb.append(parts.get(parts.size() - 1));

		if (linkMessage != null) {
			sb.append(linkMessage);
		}

		sb.append("</html>");

		return sb.toString();
	}

	public void setWarningMessageMaxSize(Integer warningMessageMaxSize) {
		this.warningMessageMaxSize = warningMessageMaxSize;
	}
}
