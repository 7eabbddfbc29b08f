/*
 * Parses a text resource of model visibility tables once, at class initialization, into an
 * immutable map keyed by model name. Each model has a mask and, for each controlled part, a string
 * of '0'/'1' characters indexed by the masked display state. visible reads that string to say
 * whether a part shows for a state. A missing resource or any malformed row throws, which fails
 * class initialization.
 */
package com.brirera.shincolle.entity.state;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class ShipModelVisibilityTable {
	public record Model(int mask, Map<String, String> parts) {
		public boolean visible(String part, int state) {
			String table = parts.get(part);
			if (table == null) throw new IllegalArgumentException("Unknown controlled model part: " + part);
			// Since the mask is non-negative, state & mask never exceeds it, and load checks that
			// each string is mask + 1 long; for example mask 3 with state 6 reads index 2.
			return table.charAt(state & mask) == '1';
		}
	}

	private static final Map<String, Model> MODELS = load();

	private static Map<String, Model> load() {
		HashMap<String, Model> result = new HashMap<>();
		InputStream in = ShipModelVisibilityTable.class.getResourceAsStream("/assets/shincolle/legacy_models/model-states.txt");
		if (in == null) throw new IllegalStateException("Missing legacy model states");
		try (var reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			Model current = null;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.isBlank() || line.startsWith("#")) continue;
				String[] t = line.split(" ");
				if (t[0].equals("model")) {
					current = new Model(Integer.parseInt(t[2]), new HashMap<>());
					if (current.mask() < 0 || current.mask() > 0xFFFF || result.put(t[1], current) != null) throw new IllegalStateException("Invalid model state header: " + line);
				} else if (t[0].equals("part") && current != null) {
					if (t[2].length() != current.mask() + 1 || !t[2].matches("[01]+") || current.parts().put(t[1], t[2]) != null) throw new IllegalStateException("Invalid model state part: " + line);
				} else {
					throw new IllegalStateException("Unknown model state row: " + line);
				}
			}
		} catch (IOException e) { throw new UncheckedIOException(e); }
		// The parts maps were filled in place while reading; this replaces each with an immutable
		// copy.
		result.replaceAll((name, model) -> new Model(model.mask(), Map.copyOf(model.parts())));
		return Map.copyOf(result);
	}

	/**
	 * Returns null for an unknown name.
	 */
	public static Model model(String name) { return MODELS.get(name); }
	public static Map<String, Model> models() { return MODELS; }

	private ShipModelVisibilityTable() {}
}
