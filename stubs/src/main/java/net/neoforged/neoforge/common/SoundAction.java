// Stand-in for the NeoForge API: a named occasion for a sound (e.g. filling a bucket).
package net.neoforged.neoforge.common;

public record SoundAction(String name) {
    public static SoundAction get(String name) { return new SoundAction(name); }
}
