// Stand-in for the game API: the kinds of synched values, numbered in order.
package net.minecraft.network.syncher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class EntityDataSerializers {
    private static final List<EntityDataSerializer<?>> SERIALIZERS = new ArrayList<>();
    public static final EntityDataSerializer<Byte> BYTE = add(EntityDataSerializer.forValueType(ByteBufCodecs.BYTE));
    public static final EntityDataSerializer<Integer> INT = add(EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT));
    public static final EntityDataSerializer<Long> LONG = add(EntityDataSerializer.forValueType(ByteBufCodecs.VAR_LONG));
    public static final EntityDataSerializer<Float> FLOAT = add(EntityDataSerializer.forValueType(ByteBufCodecs.FLOAT));
    public static final EntityDataSerializer<String> STRING = add(EntityDataSerializer.forValueType(ByteBufCodecs.STRING_UTF8));
    public static final EntityDataSerializer<Component> COMPONENT = add(EntityDataSerializer.forValueType(ComponentSerialization.TRUSTED_STREAM_CODEC));
    public static final EntityDataSerializer<Optional<Component>> OPTIONAL_COMPONENT = add(EntityDataSerializer.forValueType(ComponentSerialization.OPTIONAL_STREAM_CODEC));
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = add(EntityDataSerializer.forValueType(ItemStack.OPTIONAL_STREAM_CODEC, ItemStack::copy));
    public static final EntityDataSerializer<Boolean> BOOLEAN = add(EntityDataSerializer.forValueType(ByteBufCodecs.BOOL));
    /**
     * From here on the ids differ from the game's, whose list holds rotations before BLOCK_POS and
     * more kinds such as block states further on, so the written type ids do not match.
     */
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = add(EntityDataSerializer.forValueType(BlockPos.STREAM_CODEC));
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = add(EntityDataSerializer.forValueType(ByteBufCodecs.optional(BlockPos.STREAM_CODEC)));
    public static final EntityDataSerializer<Direction> DIRECTION = add(EntityDataSerializer.forValueType(Direction.STREAM_CODEC));
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = add(EntityDataSerializer.forValueType(ByteBufCodecs.optional(ByteBufCodecs.UUID)));
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = add(EntityDataSerializer.forValueType(ByteBufCodecs.COMPOUND_TAG));
    /**
     * An unknown pose index throws here; the game's pose codec maps out-of-range ids to the first
     * pose.
     */
    public static final EntityDataSerializer<Pose> POSE = add(EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT.map(i -> Pose.values()[i], Pose::ordinal)));
    public static final EntityDataSerializer<Vector3fc> VECTOR3 = add(EntityDataSerializer.forValueType(ByteBufCodecs.VECTOR3F.map(v -> v, v -> new Vector3f(v))));
    public static final EntityDataSerializer<Quaternionf> QUATERNION = add(EntityDataSerializer.forValueType(ByteBufCodecs.QUATERNIONF));

    private EntityDataSerializers() {}

    private static <T> EntityDataSerializer<T> add(EntityDataSerializer<T> s) {
        SERIALIZERS.add(s);
        return s;
    }

    public static EntityDataSerializer<?> getSerializer(int id) { return id >= 0 && id < SERIALIZERS.size() ? SERIALIZERS.get(id) : null; }

    public static int getSerializedId(EntityDataSerializer<?> s) { return SERIALIZERS.indexOf(s); }
}
