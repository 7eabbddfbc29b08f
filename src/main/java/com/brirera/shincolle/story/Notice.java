/*
 * Delivers a notice card to a single client. send first reports the title and line to
 * ChatPolicy.noticed. It then packs the title and line as JSON, the entity id and the color into
 * an NBT compound, writes that into a buffer and sends it on the shincolle:notice channel.
 */
package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.LegacyEffects;
import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.compat.net.ServerPlayNetworking;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * 通知卡片：标题行 + 说明文字 + 可选实体 + 颜色，发给客户端显示。
 */
public final class Notice
{
	public static final Identifier ID = Identifier.fromNamespaceAndPath("shincolle", "notice");

	private Notice()
	{
	}

	/** 给该玩家发通知。{@code who} 非空时附上该实体的 id。 */
	public static void send(ServerPlayer p, Component title, Component line,
		Entity who, int color)
	{
		ChatPolicy.noticed(p, title, line);
		CompoundTag t = new CompoundTag();
		t.putString("Title", LegacyEffects.toJson(title));
		t.putString("Line", LegacyEffects.toJson(line));
		// The id is 0 when no entity is given.
		t.putInt("Entity", who == null ? 0 : who.getId());
		t.putInt("Color", color);
		FriendlyByteBuf buf = PacketByteBufs.create();
		buf.writeNbt(t);
		ServerPlayNetworking.send(p, ID, buf);
	}
}
