// Stand-in for the game API: a kind of thing a mob's brain remembers.
package net.minecraft.world.entity.ai.memory;

public final class MemoryModuleType<U> {
    public static final MemoryModuleType<Object> WALK_TARGET = new MemoryModuleType<>("walk_target");

    private final String name;

    private MemoryModuleType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
