/*
 * Holds one configuration entry, either a single string value or a list of strings, along with a
 * type letter, a comment and a changed flag. The numeric and boolean getters parse the stored
 * strings on every call, and the setters convert their input to strings and mark the property
 * changed only when the stored content actually differs. Configuration reads and writes the
 * package-private fields directly when loading and saving, and it clears the changed flag after
 * writing.
 */
package com.brirera.shincolle.compat.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the removed Forge {@code Property}: one config value — a string-serialized scalar
 * or string-list — with a type tag.
 */
public class Property {

	/**
	 * The char is the prefix written before ':' in the file, for example "I:count=5".
	 */
	public enum Type {
		STRING('S'),
		INTEGER('I'),
		BOOLEAN('B'),
		DOUBLE('D');

		final char id;

		Type(char id) {
			this.id = id;
		}

		static Type of(char c) {
			// An unknown prefix letter falls back to STRING, so the line is still loaded.
			for (Type t : values()) if (t.id == c) return t;
			return STRING;
		}
	}

	final String name;
	Type type;
	boolean isList;
	String value;
	List<String> values = new ArrayList<>();
	String comment;
	boolean changed;

	Property(String name, Type type, boolean list) {
		this.name = name;
		this.type = type;
		this.isList = list;
	}

	public String getName() {
		return name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String c) {
		this.comment = c;
	}

	public boolean hasChanged() {
		return changed;
	}

	// --- scalar reads ---

	public String getString() {
		return value;
	}

	public int getInt() {
		return getInt(0);
	}

	public int getInt(int def) {
		try {
			// Any failure, including a null value, returns def. For example " 7" gives 7, while
			// "7.5" gives def.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public double getDouble() {
		return getDouble(0d);
	}

	public double getDouble(double def) {
		try {
			return Double.parseDouble(value.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public boolean getBoolean() {
		return getBoolean(false);
	}

	public boolean getBoolean(boolean def) {
		// Matching is case-insensitive and accepts only "true" or "false". Something like "1"
		// returns def.
		if (value == null) return def;
		String v = value.trim();
		if (v.equalsIgnoreCase("true")) return true;
		if (v.equalsIgnoreCase("false")) return false;
		return def;
	}

	// --- scalar writes (mark changed) ---

	public void set(String v) {
		// The first set on a null value always marks the property changed. Setting the same string
		// again does not.
		if (value == null || !value.equals(v)) changed = true;
		this.value = v;
	}

	public void set(int v) {
		set(Integer.toString(v));
	}

	public void set(double v) {
		set(Double.toString(v));
	}

	public void set(boolean v) {
		set(Boolean.toString(v));
	}

	// --- list reads ---

	public String[] getStringList() {
		return values.toArray(new String[0]);
	}

	public int[] getIntList() {
		int[] r = new int[values.size()];
		for (int i = 0; i < r.length; i++) {
			try {
				r[i] = Integer.parseInt(values.get(i).trim());
			} catch (Exception e) {
				// A single unparsable element makes the whole result null rather than a partial
				// array. For example ["1","x"] returns null.
				return null;
			}
		}
		return r;
	}

	public double[] getDoubleList() {
		double[] r = new double[values.size()];
		for (int i = 0; i < r.length; i++) {
			try {
				r[i] = Double.parseDouble(values.get(i).trim());
			} catch (Exception e) {
				return null;
			}
		}
		return r;
	}

	public boolean[] getBooleanList() {
		boolean[] r = new boolean[values.size()];
		for (int i = 0; i < r.length; i++) {
			String v = values.get(i).trim();
			if (v.equalsIgnoreCase("true")) r[i] = true;
			else if (v.equalsIgnoreCase("false")) r[i] = false;
			else return null;
		}
		return r;
	}

	// --- list writes (mark changed) ---

	private void setList(List<String> list) {
		// The comparison is element by element, so writing an identical list leaves changed
		// untouched. Setting a list also forces isList to true.
		if (!list.equals(values)) changed = true;
		this.values = list;
		this.isList = true;
	}

	public void set(String[] v) {
		// The values are copied into an ArrayList so that Configuration.load can append to it.
		// List.of rejects null elements by throwing.
		setList(new ArrayList<>(List.of(v)));
	}

	public void set(int[] v) {
		List<String> l = new ArrayList<>();
		for (int i : v) l.add(Integer.toString(i));
		setList(l);
	}

	public void set(double[] v) {
		List<String> l = new ArrayList<>();
		for (double d : v) l.add(Double.toString(d));
		setList(l);
	}

	public void set(boolean[] v) {
		List<String> l = new ArrayList<>();
		for (boolean b : v) l.add(Boolean.toString(b));
		setList(l);
	}
}
