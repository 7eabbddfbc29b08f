package com.brirera.shincolle.utility;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.soldier.ISoldier;
import com.brirera.shincolle.story.Battle;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Who may be targeted: fallen units, garrisons and the sides of admirals.
 */
public final class TargetHelper {
    private TargetHelper() {}

    /** A surrendered soldier or a downed ship: out of the fight. */
    public static boolean fallen(Entity e) {
        return (e instanceof ISoldier s && s.isSurrendered()) || (e instanceof PlayableShipEntity ship && ship.isDowned());
    }

    /** A fallen unit or a faction envoy, which nothing may attack. */
    public static boolean isInvulnerableTo(Entity e) {
        return fallen(e) || e.entityTags().contains("sc_envoy");
    }

    /** The faction whose garrison the entity belongs to, or -1. */
    public static int garrisonOf(Entity e) {
        for (int f = 0; f < 2; f++) if (e.entityTags().contains(Battle.garrisonTag(f))) return f;
        return -1;
    }

    /** One of the two is a garrison and both stand on the same faction's side. */
    public static boolean isGarrisonFriend(Entity attacker, Entity target) {
        if (garrisonOf(attacker) < 0 && garrisonOf(target) < 0) return false;
        int side = sideOf(attacker);
        return side >= 0 && side == sideOf(target);
    }

    /** Owned by the same admiral as self, or on the faction side of self's admiral. */
    public static boolean isAdmiralFriend(Entity self, Entity e) {
        UUID admiral = EntityHelper.ownerOf(self);
        if (admiral == null) return false;
        if (admiral.equals(EntityHelper.ownerOf(e))) return true;
        int side = sideOf(self);
        return side >= 0 && side == sideOf(e);
    }

    /** Garrison faction, else the faction of the player or of the online owner; -1 for none. */
    private static int sideOf(Entity e) {
        int g = garrisonOf(e);
        if (g >= 0) return g;
        MinecraftServer server = e.level().getServer();
        UUID owner = EntityHelper.ownerOf(e);
        if (server == null || owner == null) return -1;
        ServerPlayer p = e instanceof ServerPlayer sp ? sp : server.getPlayerList().getPlayer(owner);
        return p == null ? -1 : FactionHelper.faction(p);
    }
}
