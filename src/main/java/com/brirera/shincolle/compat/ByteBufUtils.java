/*
 * Adapts plain Netty buffers to FriendlyByteBuf or RegistryFriendlyByteBuf for strings, NBT,
 * varints and item stacks. Each method wraps the buffer on demand and reuses it unchanged when it
 * already has the needed type, so reads and writes land on the caller's buffer.
 */
package com.brirera.shincolle.compat;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/**
 * ByteBufUtils shim over FriendlyByteBuf (FriendlyByteBuf extends ByteBuf,
 * so read/write still work).
 *
 * NOTE: ItemStack encoding uses the registry-aware OPTIONAL codec; decode
 * always yields a (possibly EMPTY) stack and never null.
 */
public final class ByteBufUtils {
    private ByteBufUtils() {}

    private static FriendlyByteBuf wrap(ByteBuf buf) {
        return buf instanceof FriendlyByteBuf f ? f : new FriendlyByteBuf(buf);
    }

    private static RegistryFriendlyByteBuf wrapRegistry(ByteBuf buf) {
        // A plain buffer gets the registries from LegacyNbt, which the item stack codec needs.
        return buf instanceof RegistryFriendlyByteBuf r ? r
                : new RegistryFriendlyByteBuf(buf, LegacyNbt.registries());
    }

    public static void writeUTF8String(ByteBuf buf, String s) {
        // A null string is written as an empty one, so the reader gets "" rather than null.
        wrap(buf).writeUtf(s == null ? "" : s);
    }

    public static String readUTF8String(ByteBuf buf) {
        return wrap(buf).readUtf();
    }

    public static void writeItemStack(ByteBuf buf, ItemStack stack) {
        // A null stack is encoded as EMPTY, which keeps writes and reads symmetric.
        ItemStack.OPTIONAL_STREAM_CODEC.encode(wrapRegistry(buf),
                stack == null ? ItemStack.EMPTY : stack);
    }

    public static ItemStack readItemStack(ByteBuf buf) {
        return ItemStack.OPTIONAL_STREAM_CODEC.decode(wrapRegistry(buf));
    }

    public static void writeTag(ByteBuf buf, CompoundTag tag) {
        wrap(buf).writeNbt(tag);
    }

    public static CompoundTag readTag(ByteBuf buf) {
        return wrap(buf).readNbt();
    }

    public static void writeVarInt(ByteBuf buf, int value, int maxSize) {
        wrap(buf).writeVarInt(value);
    }

    public static int readVarInt(ByteBuf buf, int maxSize) {
        return wrap(buf).readVarInt();
    }
}
