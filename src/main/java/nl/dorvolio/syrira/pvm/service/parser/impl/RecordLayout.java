package nl.dorvolio.syrira.pvm.service.parser.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.core.io.Resource;

/**
 * The fixed-width layout of one message version of the record text file, read from a properties
 * resource:
 * <pre>
 * version=0100
 * &lt;type&gt;.length=80                     length of every record of that type, line end not counted
 * &lt;type&gt;.&lt;n&gt;=name,start,length,check[,use]
 * </pre>
 * with n = 1, 2, ... in field order, start 1-based as in the file, check one of {@link Check}
 * (a trailing "!" makes a failing check fatal) and use "data" for a field that goes to the medical
 * data or an identity role ({@link #IDENTITY_ROLES}); a field without use is only checked.
 */
public class RecordLayout {

	public static final String USE_DATA = "data";

	/** Identity roles a client record field can have. */
	public static final List<String> IDENTITY_ROLES = List.of("bsn", "dateOfBirth", "gender", "surname");

	/**
	 * The checks a field can get.
	 */
	public enum Check {
		text, numeric, date, dateOfBirth, bsn, gender, zorgkantoor, indicatieorgaan, count
	}

	/**
	 * One field of a record type.
	 */
	public static class Field {
		private final String name;
		private final int start;
		private final int length;
		private final Check check;
		private final boolean fatal;
		private final String use;

		Field(String name, int start, int length, Check check, boolean fatal, String use) {
			this.name = name;
			this.start = start;
			this.length = length;
			this.check = check;
			this.fatal = fatal;
			this.use = use;
		}

		public String getName() {
			return name;
		}

		public Check getCheck() {
			return check;
		}

		public boolean isFatal() {
			return fatal;
		}

		public String getUse() {
			return use;
		}

		/**
		 * The field's text in a record of the right length.
		 */
		public String valueOf(String record) {
			return record.substring(start - 1, start - 1 + length);
		}
	}

	private String version;
	private final Map<String, Integer> lengths = new HashMap<>();
	private final Map<String, List<Field>> fields = new HashMap<>();

	public void setLayout(Resource layout) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = layout.getInputStream()) {
			properties.load(in);
		}
		version = properties.getProperty("version");
		for (String key : properties.stringPropertyNames()) {
			if (key.endsWith(".length")) {
				String type = key.substring(0, key.length() - ".length".length());
				lengths.put(type, Integer.valueOf(properties.getProperty(key).trim()));
				List<Field> list = new ArrayList<>();
				for (int n = 1; properties.containsKey(type + "." + n); n++) {
					list.add(parseField(type + "." + n, properties.getProperty(type + "." + n)));
				}
				fields.put(type, list);
			}
		}
	}

	private Field parseField(String key, String definition) {
		String[] parts = definition.split(",");
		if (parts.length < 4) {
			throw new IllegalArgumentException("Field " + key + " needs name,start,length,check: " + definition);
		}
		String check = parts[3].trim();
		boolean fatal = check.endsWith("!");
		return new Field(parts[0].trim(), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()),
				Check.valueOf(fatal ? check.substring(0, check.length() - 1) : check), fatal,
				parts.length > 4 ? parts[4].trim() : null);
	}

	public String getVersion() {
		return version;
	}

	/**
	 * @return the record length of the type, or null for a type the layout does not know
	 */
	public Integer getRecordLength(String type) {
		return lengths.get(type);
	}

	public List<Field> getFields(String type) {
		return fields.get(type);
	}
}
