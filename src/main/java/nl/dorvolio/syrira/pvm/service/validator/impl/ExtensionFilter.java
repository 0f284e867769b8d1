/*
 * Accepts a file name when its lowercased form ends with one of the configured extensions, so
 * extensions must be given in lowercase to match, e.g. ".p12" matches "CERT.P12". With no list
 * set, every name is accepted.
 */
package nl.dorvolio.syrira.pvm.service.validator.impl;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public class ExtensionFilter implements FilenameFilter
{

	private List<String> extensions;

	@Override
	public boolean accept(File dir, String name)
	{
		if (extensions == null)
		{
			return true;
		}
		String fileName = name.toLowerCase();
		for (String extension : extensions)
		{
			if (fileName.endsWith(extension))
			{
				return true;
			}
		}
		return false;
	}

	public void setExtensions(List<String> extensions)
	{
		this.extensions = extensions;
	}

}
