// Stand-in for the game API: codecs for text components (JSON form).
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import java.util.Optional;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, Component.Serializer.toJsonTree(input)));
        }

        @Override public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            try {
                JsonElement json = ops.convertTo(JsonOps.INSTANCE, input);
                return DataResult.success(Pair.of(Component.Serializer.fromTree(json), ops.empty()));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Not a component: " + e.getMessage());
            }
        }
    };
    /**
     * Same as CODEC here; the game's flat codec stores a component as one JSON string.
     */
    public static final Codec<Component> FLAT_CODEC = CODEC;
    /**
     * Sends the JSON text as a UTF string; the game's stream codecs write components as NBT.
     */
    public static final StreamCodec<ByteBuf, Component> TRUSTED_CONTEXT_FREE_STREAM_CODEC = ByteBufCodecs.STRING_UTF8.map(
        s -> Component.Serializer.fromJson(s, null), c -> Component.Serializer.toJson(c, null));
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = TRUSTED_CONTEXT_FREE_STREAM_CODEC.cast();
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC = ByteBufCodecs.optional(STREAM_CODEC);

    private ComponentSerialization() {}
}
