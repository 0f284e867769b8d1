package nl.dorvolio.syrira.pvm.service.controller.impl;

import java.io.File;
import java.util.List;
import java.util.Map;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.service.controller.PvmFileProcessor;

/**
 * Build on FirstLinePVMFileProcessorDelegator but MA, the mapping agent writes
 * the version on the first line on position 6 by default, that is first line,
 * SUBSTR(line,5,4) = version, at least for record 01(the first record). Make a
 * subclass that is configurable for startPosition and versionLength and wire up
 * the correct implementations in this class.
 */
public class QZ301PvmFileProcesorDelegator extends FirstLinePVMFileProcessorDelegator {

	private int startPosition = 5;
	private int versionLength = 4;

	public QZ301PvmFileProcesorDelegator() {
		// MA seems uses latin-1/ISO-8859-1 as standard charset
		setCharsetName("ISO-8859-1");
		setMatchHeader("^01.*");
	}

	@Override
	protected PvmFileProcessor select(File inputFile, String firstLineOfInput, List<GuardedProcessor> listOfProcessors)
			throws TechErrorException {
		// extract only the version from the first line
		String version = extractVersion(firstLineOfInput, startPosition, versionLength);
		// The delegates are handed only the version, not the whole first line.
		return super.select(inputFile, version, listOfProcessors);
	}

	private String extractVersion(String firstLineOfInput, int start, int length) {
		// A line shorter than start + length gives null. A null version never matches a
		// QZ301Processor.
		if (firstLineOfInput == null || firstLineOfInput.isEmpty()
				|| firstLineOfInput.length() < start + length) {
			return null;
		} else {
			return firstLineOfInput.substring(start, start + length);
		}
	}

	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}

	public void setVersionLength(int versionLength) {
		this.versionLength = versionLength;
	}

	public void setDelegateMap(Map<String, PvmFileProcessor> m) {
		// Each map key becomes a guard that matches exactly that version. The delegates are added
		// in the map's iteration order.
		for (Map.Entry<String, PvmFileProcessor> e : m.entrySet()) {
			QZ301Processor p = new QZ301Processor();
			p.setVersion(e.getKey());
			p.setProcessor(e.getValue());

			addDelegate(p);
		}
	}

	public static class QZ301Processor extends GuardedProcessor {
		String version = "";

		@Override
		public boolean matches(File inputFile, String firstLineOfInput) {
			// This is an exact, case-sensitive comparison, and it is false for null.
			return this.version.equals(firstLineOfInput);
		}

		public void setVersion(String version) {
			this.version = version;
		}
	}
}
