package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.compat.net.ServerPlayNetworking;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.BasicEntityShipHostile;
import com.brirera.shincolle.entity.soldier.EntityCampLeader;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.init.MachineSounds;
import com.brirera.shincolle.utility.OriginalsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * periodic radar sweeps: foes near the player are sent to the client as dots, made to glow, and the
 * notable ones are marked apart from the rest.
 */
public final class Radar {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("shincolle", "radar");

    /** ticks between sweeps while several foes are about and nothing is targeted - 35s */
    public static final int EVERY = 700;

    /** ticks between sweeps with a target, or with only a few foes */
    public static final int EVERY_LAST = 400;

    /** how long a swept foe glows, in ticks */
    public static final int SHOW = 80;

    /**
     * 60 ticks, 3 seconds after a new key.
     */
    private static final int FIRST = 60;

    /** player uuid to {key, next sweep} - a new key starts the schedule over */
    private static final Map<UUID, long[]> NEXT = new HashMap<>();

    private Radar() {
    }

    /**
     * sweeps on a schedule while foes are about - the first one a short delay after the key changes
     */
    public static void tick(ServerPlayer p, long key, List<? extends LivingEntity> foes, long now) {
        tick(p, key, foes, now, null);
    }

    /**
     * the same, with a target that is always put first on the sweep and makes the sweeps come quicker
     */
    public static void tick(ServerPlayer p, long key, List<? extends LivingEntity> foes, long now, LivingEntity target) {
        if (foes.isEmpty() && target == null) {
            return;
        }
        long[] n = NEXT.get(p.getUUID());
        // n[1] is only ever set to at most EVERY ahead of the time it was set. A later value means
        // the clock went backward.
        if (n == null || n[0] != key || n[1] > now + EVERY) {
            // new key, or a schedule too far out - start over with a short delay before the first sweep
            NEXT.put(p.getUUID(), new long[]{key, now + FIRST});
            return;
        }
        if (now < n[1]) {
            return;
        }
        // more than three foes with no target waits 700 ticks. Otherwise it waits 400.
        n[1] = now + (target == null && foes.size() > 3 ? EVERY : EVERY_LAST);
        sweep(p, foes, target);
    }

    /** packs two ints into one key for {@link #tick} */
    public static long key(int x, int z) {
        // x fills the upper 32 bits. z is masked so a negative z does not flip them. x 1 and z -1
        // give 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /** one sweep over the given foes, with no target */
    public static void sweep(ServerPlayer p, List<? extends LivingEntity> foes) {
        sweep(p, foes, null);
    }

    /** one sweep: sends the dots, lights them up, plays the sound and says what was found */
    public static void sweep(ServerPlayer p, List<? extends LivingEntity> foes, LivingEntity target) {
        FriendlyByteBuf buf = PacketByteBufs.create();
        // the target first, then the rest, without the target counted twice
        List<LivingEntity> all = new ArrayList<>();
        if (target != null && target.isAlive()) {
            all.add(target);
        }
        for (LivingEntity e : foes) {
            if (e.isAlive() && e != target) {
                all.add(e);
            }
        }
        // the client reads the count, then x, z and a tag byte per foe, in this order. The tag is
        // 1 for the target, 2 for notable and 0 for the rest.
        buf.writeVarInt(all.size());
        for (LivingEntity e : all) {
            boolean it = e == target;
            // with a target, only the target glows
            if (target == null || it) {
                // ambient and particles off.
                e.addEffect(new MobEffectInstance(MobEffects.GLOWING, SHOW, 0, false, false));
            }
            buf.writeDouble(e.getX());
            buf.writeDouble(e.getZ());
            buf.writeByte(it ? 1 : notable(e) ? 2 : 0);
        }
        ServerPlayNetworking.send(p, ID, buf);
        MachineSounds.radar(p);
        // a dead target falls back to the foe count, but the line stays gold because a target was
        // given.
        Component say = target != null && target.isAlive()
            ? Component.translatable("chat.shincolle:radar.target", target.getDisplayName(),
            (int) Math.sqrt(target.distanceToSqr(p)))
            : Component.translatable("chat.shincolle:radar.found", all.size());
        LegacyEntities.displayClientMessage(p, say.copy()
            .withStyle(target != null ? ChatFormatting.GOLD : ChatFormatting.GREEN), true);
    }

    /** camp leaders, nemeses, high ranks, raid captains, captains and original ship classes */
    public static boolean notable(LivingEntity e) {
        if (e instanceof EntityCampLeader) {
            return true;
        }
        if (e instanceof EntitySoldierMob s) {
            return s.isNemesis() || s.rank() >= 3 || s.entityTags().contains("sc_raidcaptain");
        }
        if (e instanceof PlayableShipEntity s) {
            return s.isCaptain() || OriginalsHelper.isOriginal(s.getShipClass());
        }
        return e instanceof BasicEntityShipHostile h && OriginalsHelper.isOriginal(h.getShipClass());
    }

    /** clears the glowing tag, if it's set */
    public static void unglow(LivingEntity e) {
        if (e.hasGlowingTag()) {
            e.setGlowingTag(false);
        }
    }
}
