// Stand-in for the game API: input keys by type and code, and their saved names.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class InputConstants {
    private static final Map<String, Key> NAME_MAP = new ConcurrentHashMap<>();

    private InputConstants() {}

    public enum Type {
        KEYBOARD("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;

        Type(String prefix) { this.prefix = prefix; }

        public Key getOrCreate(int value) { return NAME_MAP.computeIfAbsent(prefix + "." + value, name -> new Key(name, this, value)); }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String getName() { return name; }

        public Type getType() { return type; }

        public int getValue() { return value; }
    }

    /** Whether the keyboard key (GLFW code) is held down in the window. */
    public static boolean isKeyDown(Window window, int key) { return window.heldKeys.contains(key); }

    /** The key with this saved name (made from the type prefix and code). */
    public static Key getKey(String name) {
        Key key = NAME_MAP.get(name);
        if (key != null) return key;
        int dot = name.lastIndexOf('.');
        for (Type type : Type.values()) if (name.substring(0, Math.max(dot, 0)).equals(type.prefix)) return type.getOrCreate(Integer.parseInt(name.substring(dot + 1)));
        throw new IllegalArgumentException("Unknown key name: " + name);
    }
}
