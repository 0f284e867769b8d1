package nl.dorvolio.syrira.pvm.core;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for PKCS#12 keystores (.p12 and .pfx); folders stay visible.
 */
public class CertificateFileFilter extends FileFilter {

	private final String description;

	public CertificateFileFilter(String description) {
		this.description = description;
	}

	@Override
	public boolean accept(File file) {
		String name = file.getName().toLowerCase();
		return file.isDirectory() || name.endsWith(".p12") || name.endsWith(".pfx");
	}

	@Override
	public String getDescription() {
		return description;
	}
}
