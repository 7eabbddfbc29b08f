// Stand-in for the game API: what a mob remembers, by memory type.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain<E> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    @SuppressWarnings("unchecked")

    public <U> void eraseMemory(MemoryModuleType<U> type) { memories.remove(type); }
}
