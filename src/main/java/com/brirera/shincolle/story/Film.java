package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.compat.net.ServerPlayNetworking;
import com.brirera.shincolle.utility.SafeTick;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** The film on a player's screen, and the hands that hold them still.
 *
 *  While a player is held, the server pins their position. End the scene
 *  and they walk again. The film itself is a client overlay driven by
 *  network packets; this side only sends what the story commands. */
public final class Film {

    /**
     * Channel id for every film packet; the client must listen on the same id.
     */
    public static final Identifier DATA = Identifier.fromNamespaceAndPath("shincolle", "film");

    /** Commands carried to the client. */
    public static final int ON = 1, OFF = 2, LINE = 3, CARD = 4, EYES = 5;

    /** player -> where they started the scene. */
    private static final Map<UUID, Vec3> HELD = new HashMap<>();

    /** Timed lines: when, for whom, and what to send. */
    private static final java.util.List<Later> LATER = new java.util.ArrayList<>();

    /**
     * at is the server tick count at which the packet becomes due.
     */
    private record Later(java.util.UUID who, long at, net.minecraft.nbt.CompoundTag what) {}

    private Film() {}

    public static void init() {
        // Runs at the end of every server tick: it fires due lines and pins every held player.
        ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("film", () -> hold(server)));
        // leaving the world mid-scene must not strand the film on.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
            HELD.remove(h.player.getUUID());
            LATER.removeIf(l -> l.who().equals(h.player.getUUID()));
        });
        // Invulnerable for the scene's length.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, src, amt) ->
            !(e instanceof ServerPlayer sp) || !HELD.containsKey(sp.getUUID()));
    }

    public static boolean in(ServerPlayer sp) { return HELD.containsKey(sp.getUUID()); }

    /**
     * Calling on again while held moves the anchor to the current position.
     */
    public static void on(ServerPlayer sp) {
        // The anchor is the current position; hold pulls the player back here when they step away.
        HELD.put(sp.getUUID(), sp.position());
        sp.stopUsingItem();
        send(sp, tag(ON, null, null, 0));
    }

    public static void off(ServerPlayer sp) {
        // Pending lines are cleared even when the player was not held.
        LATER.removeIf(l -> l.who().equals(sp.getUUID()));
        // OFF is sent only to a held player, so a second off sends nothing.
        if (HELD.remove(sp.getUUID()) == null) return;
        send(sp, tag(OFF, null, null, 0));
    }

    public static void line(ServerPlayer sp, Component who, Component text, int turns) {
        send(sp, tag(LINE, who, text, turns));
    }

    public static void card(ServerPlayer sp, Component text) { send(sp, tag(CARD, null, text, 0)); }

    /** Schedule a line or card for later — LINE for who-spoke, CARD for
     *  bare text. The tick holds it until the moment. */
    public static void lineLater(ServerPlayer sp, int delay, Component who, Component text, int turns) {
        // Due at current tick plus delay; a delay of 0 is due on this tick's hold pass.
        LATER.add(new Later(sp.getUUID(), sp.level().getServer().getTickCount() + delay,
            tag(LINE, who, text, turns)));
    }

    public static void cardLater(ServerPlayer sp, int delay, Component text) {
        LATER.add(new Later(sp.getUUID(), sp.level().getServer().getTickCount() + delay,
            tag(CARD, null, text, 0)));
    }

    public static void eyes(ServerPlayer sp, boolean open, int ticks, boolean struggle) {
        CompoundTag t = tag(EYES, null, null, ticks);
        t.putBoolean("Open", open);
        t.putBoolean("Struggle", struggle);
        send(sp, t);
    }

    /** Re-anchor a held player — used when the scene itself moves them. */
    public static void moved(ServerPlayer sp) {
        if (in(sp)) HELD.put(sp.getUUID(), sp.position());
    }

    /** Turn a player's head to face a point. */
    public static void look(ServerPlayer sp, double x, double y, double z) {
        double dx = x - sp.getX(), dy = y - sp.getEyeY(), dz = z - sp.getZ();
        // Yaw 0 faces +Z. A point at dx=1, dz=0 gives atan2(-1, 0) = -90°.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Negative pitch looks up: a point above the eyes (dy > 0) gives a pitch below zero.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        // Teleports in place only to set the rotation, then re-anchors so hold does not pull the
        // player back.
        sp.teleportTo(sp.level(), sp.getX(), sp.getY(), sp.getZ(), java.util.Set.of(), yaw, pitch, false);
        moved(sp);
    }

    private static void hold(MinecraftServer s) {
        // Fire timed lines whose moment has come.
        if (!LATER.isEmpty()) {
            long now = s.getTickCount();
            // Due entries are always removed. If the player is offline or no longer held, the
            // packet is dropped rather than kept.
            LATER.removeIf(l -> {
                if (l.at() > now) return false;
                ServerPlayer lp = s.getPlayerList().getPlayer(l.who());
                if (lp != null && HELD.containsKey(l.who())) send(lp, l.what());
                return true;
            });
        }
        if (HELD.isEmpty()) return;
        HELD.entrySet().removeIf(en -> {
            ServerPlayer sp = s.getPlayerList().getPlayer(en.getKey());
            // A player who left or died is released with no OFF packet.
            if (sp == null || !sp.isAlive()) return true;
            Vec3 at = en.getValue();
            // Seated scenes hold by the seat, not by the ground under it.
            if (sp.getVehicle() != null) {
                // The anchor follows the vehicle each tick, so a moving seat is never pulled back.
                en.setValue(sp.position());
                return false;
            }
            // Small drift is forgiven, a step is not.
            double d2 = (sp.getX() - at.x) * (sp.getX() - at.x)
                      + (sp.getZ() - at.z) * (sp.getZ() - at.z);
            // 0.04 is the squared distance, so drift past 0.2 blocks sideways snaps back. Height
            // and facing are left as they are.
            if (d2 > 0.04) sp.teleportTo(sp.level(), at.x, sp.getY(), at.z,
                java.util.Set.of(), sp.getYRot(), sp.getXRot(), false);
            return false;
        });
    }

    /**
     * Ticks is always written, as 0 where it has no use.
     */
    private static CompoundTag tag(int a, Component who, Component text, int turns) {
        CompoundTag t = new CompoundTag();
        t.putInt("Do", a);
        if (who != null) t.putString("Who", StoryHelper.json(who));
        if (text != null) t.putString("Text", StoryHelper.json(text));
        t.putInt("Ticks", turns);
        return t;
    }

    private static void send(ServerPlayer sp, CompoundTag t) {
        FriendlyByteBuf b = PacketByteBufs.create();
        b.writeNbt(t);
        ServerPlayNetworking.send(sp, DATA, b);
    }
}
