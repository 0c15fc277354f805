package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Kerberos configuration, in krb5.conf syntax, read from the file that the system property
 * java.security.krb5.conf names, else from /etc/krb5.conf; a missing file is an empty
 * configuration. Each [section] and each named { } block within one holds name = value lines.
 */
public class Config {

	public static final String FILE_PROPERTY = "java.security.krb5.conf";

	private static Config singleton;

	/** Values by name, by section or block name. */
	private final Map<String, Map<String, List<String>>> sections = new HashMap<>();

	private String defaultRealm;

	private Config() throws KrbException {
		String file = System.getProperty(FILE_PROPERTY, "/etc/krb5.conf");
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
		} catch (NoSuchFileException e) {
			lines = new ArrayList<>();
		} catch (IOException e) {
			throw new KrbException("Cannot read " + file + ": " + e, true);
		}
		parse(lines);
		defaultRealm = getDefault("default_realm", "libdefaults");
	}

	public static synchronized Config getInstance() throws KrbException {
		if (singleton == null) {
			singleton = new Config();
		}
		return singleton;
	}

	/**
	 * Reads the configuration file again.
	 */
	public static synchronized void refresh() throws KrbException {
		singleton = new Config();
	}

	private void parse(List<String> lines) {
		List<String> open = new ArrayList<>();
		for (String raw : lines) {
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				open.clear();
				open.add(line.substring(1, line.length() - 1).trim());
			} else if (line.startsWith("}")) {
				if (open.size() > 1) {
					open.remove(open.size() - 1);
				}
			} else if (line.indexOf('=') > 0 && !open.isEmpty()) {
				String name = line.substring(0, line.indexOf('=')).trim();
				String value = line.substring(line.indexOf('=') + 1).trim();
				if (value.equals("{")) {
					open.add(name);
				} else {
					sections.computeIfAbsent(open.get(open.size() - 1), s -> new HashMap<>())
						.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
				}
			}
		}
	}

	/**
	 * Returns the values of a name in a section or block, separated by spaces, or null.
	 */
	public String getDefault(String name, String section) {
		Map<String, List<String>> values = sections.get(section);
		if (values == null || values.get(name) == null) {
			return null;
		}
		return String.join(" ", values.get(name));
	}

	public String getDefaultRealm() throws KrbException {
		if (defaultRealm == null) {
			throw new KrbException("Cannot locate the default realm", true);
		}
		return defaultRealm;
	}

	public void resetDefaultRealm(String realm) {
		defaultRealm = realm;
	}

	/**
	 * Returns true when [libdefaults] sets noaddresses = false, so that requests carry the
	 * local addresses.
	 */
	public boolean useAddresses() {
		return "false".equalsIgnoreCase(getDefault("noaddresses", "libdefaults"));
	}
}
