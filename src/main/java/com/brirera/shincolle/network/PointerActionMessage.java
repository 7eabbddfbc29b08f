/*
 * Carries a pointer click to the server: left or right button, sneak and sprint state, and a
 * target that is an entity, a block face or empty air. The factories set the unused target fields
 * to fixed fillers. Encode and decode use a fixed field order, with a flag in front of the
 * optional block.
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.entity.command.PointerCommands;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/** Client -> server pointer click on an entity, a block or the air. */
public record PointerActionMessage(boolean left, boolean sneak, boolean sprint, int entityId,
                                   @Nullable BlockPos block, Direction face, boolean liquid) {
    /**
     * Entity clicks have no block; the face and liquid values are fillers.
     */
    public static PointerActionMessage onEntity(boolean left, boolean sneak, boolean sprint, int entityId) {
        return new PointerActionMessage(left, sneak, sprint, entityId, null, Direction.UP, false);
    }

    public static PointerActionMessage onBlock(boolean left, boolean sneak, boolean sprint, BlockPos block, Direction face, boolean liquid) {
        // An entity id of -1 means no entity was hit.
        return new PointerActionMessage(left, sneak, sprint, -1, block, face, liquid);
    }

    /**
     * An air click has no entity and no block.
     */
    public static PointerActionMessage inAir(boolean left, boolean sneak, boolean sprint) {
        return new PointerActionMessage(left, sneak, sprint, -1, null, Direction.UP, false);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(left);
        buf.writeBoolean(sneak);
        buf.writeBoolean(sprint);
        buf.writeVarInt(entityId);
        // The presence flag comes first because the block may be null, and decode uses it to
        // decide whether to read a position.
        buf.writeBoolean(block != null);
        if (block != null) buf.writeBlockPos(block);
        // The face is always written, even when there is no block.
        buf.writeEnum(face);
        buf.writeBoolean(liquid);
    }

    public static PointerActionMessage decode(FriendlyByteBuf buf) {
        boolean left = buf.readBoolean();
        boolean sneak = buf.readBoolean();
        boolean sprint = buf.readBoolean();
        int entityId = buf.readVarInt();
        BlockPos block = buf.readBoolean() ? buf.readBlockPos() : null;
        // Java evaluates arguments left to right, so the face is read before the liquid flag,
        // matching encode.
        return new PointerActionMessage(left, sneak, sprint, entityId, block,
                buf.readEnum(Direction.class), buf.readBoolean());
    }

    void handle(IPayloadContext ctx) {
        ServerPlayer player = (ServerPlayer) ctx.player();
        if (player != null) PointerCommands.handle(player, this);
    }

    /**
     * Redeclared only to carry the Nullable annotation on the accessor.
     */
    @Nullable
    public BlockPos block() {
        return block;
    }
}
