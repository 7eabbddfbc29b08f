// Stand-in for the game API: the level and named values a loot roll sees.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;
    private final float luck;

    LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, float luck) {
        this.level = level;
        this.params = params;
        this.luck = luck;
    }

    public ServerLevel getLevel() { return level; }

    @SuppressWarnings("unchecked")

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) { this.level = level; }

        public <T> Builder withParameter(LootContextParam<T> param, T value) { params.put(param, value); return this; }

        public Builder withLuck(float luck) { this.luck = luck; return this; }

        /** Checks that every parameter the set requires is given. */
        public LootParams create(LootContextParamSet set) {
            // Only missing required parameters are rejected; the game also throws when a given
            // parameter is not allowed by the set.
            for (LootContextParam<?> required : set.getRequired())
                if (!params.containsKey(required)) throw new IllegalArgumentException("Missing required parameter " + required);
            return new LootParams(level, Map.copyOf(params), luck);
        }
    }
}
