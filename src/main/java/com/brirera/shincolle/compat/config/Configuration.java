/*
 * Keeps a category-to-property map that mirrors a brace-and-prefix text file, and reads and writes
 * it as a whole. The constructor loads the file at once. Callers then ask for values through the
 * get and getX methods, which fetch an existing property or create it with a default. Finally save
 * rewrites the entire file from the map. Category names are lowercased everywhere, while property
 * keys keep their case. Changes are tracked both on this object and on each Property, and
 * hasChanged combines the two so callers can save only when needed.
 */
package com.brirera.shincolle.compat.config;

import com.brirera.shincolle.utility.LogHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the removed Forge {@code net.minecraftforge.common.config.Configuration}. The file
 * uses the Forge text format (category {@code name {} ... {@code }} blocks, {@code I:key=value}
 * scalars, {@code S:name <} ... {@code >} lists). Comments are skipped on load and rewritten on
 * save; only values are read back.
 */
public class Configuration {

	private final File file;
	/**
	 * Insertion order is kept because save writes categories and their properties in the same
	 * order they were first loaded or requested.
	 */
	private final Map<String, Map<String, Property>> categories = new LinkedHashMap<>();
	/**
	 * Keyed by lowercased category name. load does not clear this map, so comments added before a
	 * reload survive it.
	 */
	private final Map<String, String> categoryComments = new LinkedHashMap<>();
	/**
	 * Set only when getOrCreate creates or replaces a property. Value edits are tracked by each
	 * Property's own flag.
	 */
	private boolean changed;

	public Configuration(File file) {
		this.file = file;
		load();
	}

	public File getConfigFile() {
		return file;
	}

	public void load() {
		// The map is cleared first so that a reload drops anything not present in the file. If the
		// file is missing, the configuration simply stays empty until save creates it.
		categories.clear();
		if (!file.exists()) return;
		try (BufferedReader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			String line;
			String cat = null;
			// This is non-null while inside a "<" ... ">" block. Each non-empty, non-"#" line in
			// between is trimmed and added as one list value.
			Property list = null;
			while ((line = r.readLine()) != null) {
				String t = line.trim();
				if (t.isEmpty() || t.startsWith("#")) continue;
				if (list != null) {
					if (t.equals(">")) list = null;
					else list.values.add(t);
					continue;
				}
				if (t.endsWith("{")) {
					// A line such as "\"General\" {" opens category "general". Nested braces are
					// not tracked; any "}" closes the current category.
					cat = unquote(t.substring(0, t.length() - 1).trim()).toLowerCase();
					categories.computeIfAbsent(cat, k -> new LinkedHashMap<>());
					continue;
				}
				if (t.equals("}")) {
					cat = null;
					continue;
				}
				// Lines outside a category, or lines whose second character is not ':', are
				// ignored. For "I:count=5" the type letter is 'I' and rest is "count=5".
				if (cat == null || t.length() < 3 || t.charAt(1) != ':') continue;
				Property.Type type = Property.Type.of(t.charAt(0));
				String rest = t.substring(2);
				if (rest.endsWith("<")) {
					String name = unquote(rest.substring(0, rest.length() - 1).trim());
					Property p = new Property(name, type, true);
					categories.get(cat).put(name, p);
					list = p;
					continue;
				}
				int eq = rest.indexOf('=');
				if (eq < 0) continue;
				String name = unquote(rest.substring(0, eq).trim());
				Property p = new Property(name, type, false);
				// Everything after the first '=' is kept untrimmed, so "I:count= 5" stores " 5",
				// which getInt trims back to 5. Because the property is built directly rather than
				// through set, loaded values do not count as changes.
				p.value = rest.substring(eq + 1);
				categories.get(cat).put(name, p);
			}
		} catch (IOException e) {
			LogHelper.info("EXCEPTION: config load fail: " + file + " " + e);
		}
	}

	private static String unquote(String s) {
		// Strips one pair of surrounding double quotes, so "\"my key\"" becomes "my key". A lone
		// quote character is left as is.
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) return s.substring(1, s.length() - 1);
		return s;
	}

	/**
	 * Quotes a name that contains any character other than letters, digits, '_', '-' or '.'. For
	 * example "my key" is written with quotes, which load's unquote removes again.
	 */
	private static String quoteIfNeeded(String s) {
		for (char ch : s.toCharArray()) {
			if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '-' && ch != '.') return "\"" + s + "\"";
		}
		return s;
	}

	public void save() {
		try {
			if (file.getParentFile() != null) file.getParentFile().mkdirs();
			try (BufferedWriter w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
				w.write("# Configuration file\n\n");
				for (Map.Entry<String, Map<String, Property>> c : categories.entrySet()) {
					String cc = categoryComments.get(c.getKey());
					// The banner is written only for categories that were given a comment through
					// addCustomCategoryComment. Like every "#" line, it is skipped on load.
					if (cc != null) {
						w.write("##########################################################################################################\n");
						w.write("# " + c.getKey() + "\n");
						w.write("#--------------------------------------------------------------------------------------------------------#\n");
						w.write("# " + cc + "\n");
						w.write("##########################################################################################################\n\n");
					}
					w.write(quoteIfNeeded(c.getKey()) + " {\n");
					for (Property p : c.getValue().values()) {
						if (p.comment != null) {
							// A multi-line comment becomes one "#" line per line of text.
							for (String cl : p.comment.split("\n")) {
								w.write("    # " + cl + "\n");
							}
						}
						if (p.isList) {
							w.write("    " + p.type.id + ":" + quoteIfNeeded(p.name) + " <\n");
							for (String v : p.values) {
								// List values are written unquoted, and load trims each one when
								// reading it back.
								w.write("        " + v + "\n");
							}
							w.write("     >\n\n");
						} else {
							// A null value is written as nothing after '=', so it loads back as an
							// empty string rather than null.
							w.write("    " + p.type.id + ":" + quoteIfNeeded(p.name) + "="
									+ (p.value == null ? "" : p.value) + "\n\n");
						}
						// Per-property flags are cleared as each property is written, and the
						// object's own flag is cleared only after the whole file has been written
						// without an IOException.
						p.changed = false;
					}
					w.write("}\n\n\n");
				}
			}
			changed = false;
		} catch (IOException e) {
			LogHelper.info("EXCEPTION: config save fail: " + file + " " + e);
		}
	}

	/** Whether any property was created or changed since the last load/save. */
	public boolean hasChanged() {
		if (changed) return true;
		for (Map<String, Property> c : categories.values()) {
			for (Property p : c.values()) if (p.changed) return true;
		}
		return false;
	}

	public void addCustomCategoryComment(String category, String comment) {
		categoryComments.put(category.toLowerCase(), comment);
		// Creating the category here means save writes it, with its banner, even if it has no
		// properties.
		categories.computeIfAbsent(category.toLowerCase(), k -> new LinkedHashMap<>());
	}

	public boolean hasCategory(String category) {
		return categories.containsKey(category.toLowerCase());
	}

	public boolean hasKey(String category, String key) {
		Map<String, Property> c = categories.get(category.toLowerCase());
		return c != null && c.containsKey(key);
	}

	/**
	 * An existing property is reused only if its list-ness matches the request. Otherwise it is
	 * replaced, and its loaded value is lost. The type and comment are overwritten on every call,
	 * so the next save reflects the most recent caller.
	 */
	private Property getOrCreate(String category, String key, Property.Type type, boolean list, String comment) {
		Map<String, Property> c = categories.computeIfAbsent(category.toLowerCase(), k -> new LinkedHashMap<>());
		Property p = c.get(key);
		if (p == null || p.isList != list) {
			p = new Property(key, type, list);
			c.put(key, p);
			changed = true;
		}
		p.type = type;
		p.comment = comment;
		return p;
	}

	public Property get(String category, String key, String def, String comment) {
		Property p = getOrCreate(category, key, Property.Type.STRING, false, comment);
		// The default is applied only while the value is null, that is, to a newly created
		// property. A loaded value is kept even if it cannot be parsed.
		if (p.value == null) p.set(def);
		return p;
	}

	public Property get(String category, String key, int def, String comment) {
		Property p = getOrCreate(category, key, Property.Type.INTEGER, false, comment);
		if (p.value == null) p.set(def);
		return p;
	}

	public Property get(String category, String key, double def, String comment) {
		Property p = getOrCreate(category, key, Property.Type.DOUBLE, false, comment);
		if (p.value == null) p.set(def);
		return p;
	}

	public Property get(String category, String key, boolean def, String comment) {
		Property p = getOrCreate(category, key, Property.Type.BOOLEAN, false, comment);
		if (p.value == null) p.set(def);
		return p;
	}

	public Property get(String category, String key, String[] def, String comment) {
		Property p = getOrCreate(category, key, Property.Type.STRING, true, comment);
		// For lists the default is applied whenever the list is empty, so a list block that was
		// saved empty gets the default again on the next request.
		if (p.values.isEmpty()) p.set(def);
		return p;
	}

	public Property get(String category, String key, int[] def, String comment) {
		Property p = getOrCreate(category, key, Property.Type.INTEGER, true, comment);
		if (p.values.isEmpty()) p.set(def);
		return p;
	}

	public Property get(String category, String key, double[] def, String comment) {
		Property p = getOrCreate(category, key, Property.Type.DOUBLE, true, comment);
		if (p.values.isEmpty()) p.set(def);
		return p;
	}

	public Property get(String category, String key, boolean[] def, String comment) {
		Property p = getOrCreate(category, key, Property.Type.BOOLEAN, true, comment);
		if (p.values.isEmpty()) p.set(def);
		return p;
	}

	// Forge bounded variants: the bounds are ignored and these delegate to the unbounded get.
	public Property get(String category, String key, boolean[] def, String comment, boolean fixedLength, int maxLength) {
		return get(category, key, def, comment);
	}

	public Property get(String category, String key, int[] def, String comment, int min, int max) {
		return get(category, key, def, comment);
	}

	public Property get(String category, String key, double[] def, String comment, double min, double max) {
		return get(category, key, def, comment);
	}

	// --- range-clamp wrappers ---

	public boolean getBoolean(String name, String category, boolean def, String comment) {
		// The default is appended to the saved comment so that users can see it in the file.
		return get(category, name, def, comment + " [default: " + def + "]").getBoolean(def);
	}

	public int getInt(String name, String category, int def, int min, int max, String comment) {
		Property p = get(category, name, def, comment + " [range: " + min + " ~ " + max + ", default: " + def + "]");
		int v = p.getInt(def);
		// The clamp affects only the returned value, not the stored one. For example, a stored 250
		// with a range of 0 to 100 returns 100 but stays 250 in the file. An unparsable value
		// falls back to def before clamping.
		return v < min ? min : (v > max ? max : v);
	}

	public float getFloat(String name, String category, float def, float min, float max, String comment) {
		// Floats are stored as STRING properties holding Float.toString(def) and are parsed here
		// instead of through Property.
		Property p = get(category, name, Float.toString(def), comment + " [range: " + min + " ~ " + max + ", default: " + def + "]");
		float v;
		try {
			v = Float.parseFloat(p.getString().trim());
		} catch (Exception e) {
			v = def;
		}
		return Math.max(min, Math.min(max, v));
	}

	public String getString(String name, String category, String def, String comment) {
		return get(category, name, def, comment + " [default: " + def + "]").getString();
	}

	public String[] getStringList(String name, String category, String[] def, String comment) {
		return get(category, name, def, comment).getStringList();
	}

	/** All category names. */
	public List<String> getCategoryNames() {
		// Returns a copy, so changing the returned list does not affect the categories.
		return new ArrayList<>(categories.keySet());
	}
}
