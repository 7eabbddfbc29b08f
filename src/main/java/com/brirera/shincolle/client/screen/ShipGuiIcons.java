/*
 * Reads a JSON icon table from the classpath once, when the class initialises, and looks up icons
 * by legacy class id. Keys are the id as a decimal string. Each lookup turns the stored int array
 * into a NameIcon (sheet, u, v) or a TypeIcon (u, v), or returns null for an unknown id. A missing
 * or unreadable table fails class initialisation.
 */
package com.brirera.shincolle.client.screen;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class ShipGuiIcons {
    public record NameIcon(int sheet, int u, int v) {}
    public record TypeIcon(int u, int v) {}
    private record Table(Map<String, int[]> name, Map<String, int[]> type) {}

    /**
     * Loaded during static initialisation, so a failure in load stops the class from loading at
     * all.
     */
    private static final Table TABLE = load();
    private ShipGuiIcons() {}

    private static Table load() {
        try (Reader reader = new InputStreamReader(ShipGuiIcons.class
            .getResourceAsStream("/assets/shincolle/ship_gui_icons.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, new TypeToken<Table>() {}.getType());
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("cannot read the ship GUI icon table", e);
        }
    }

    public static NameIcon name(int legacyClassId) {
        int[] values = TABLE.name().get(Integer.toString(legacyClassId));
        // Expects at least three numbers per name entry and two per type entry.
        return values == null ? null : new NameIcon(values[0], values[1], values[2]);
    }

    public static TypeIcon type(int legacyClassId) {
        int[] values = TABLE.type().get(Integer.toString(legacyClassId));
        return values == null ? null : new TypeIcon(values[0], values[1]);
    }

    // Vertical offset of the name icon, chosen by its sheet.
    public static int nameOffsetY(NameIcon icon) {
        // Sheet 4 gives -10 and the other sheets below 100 give 0. At 100 and above, sheet 6 gives
        // -10 and the rest give 10.
        if (icon.sheet() < 100) return icon.sheet() == 4 ? -10 : 0;
        return icon.sheet() == 6 ? -10 : 10;
    }
}
