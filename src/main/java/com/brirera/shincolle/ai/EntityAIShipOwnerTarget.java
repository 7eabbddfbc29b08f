/*
 * A one-shot goal that picks a target from the owner's recent combat and hands it to the ship. It
 * runs every other tick while the ship is not sitting, passes its state check, has an owner UID,
 * and that owner is in the same level within 48 blocks. canUse checks whoever last hurt the owner
 * first, then, unless defendOnly is set, whoever the owner last hurt; start passes the stored pick
 * to setEntityTarget and clears it.
 */
package com.brirera.shincolle.ai;

import com.brirera.shincolle.compat.LegacyGoals;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.utility.EntityHelper;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Auto-targets whatever the player's last-attacks-dealt or last-attacks-taken
 * were, subject to distance and PvP rules.
 */
public class EntityAIShipOwnerTarget extends Goal {

    /**
     * Squared 48-block radius, compared with distanceToSqr for both the owner and the target.
     */
    private static final double RANGE_SQ = 48.0 * 48.0;

    private final PlayableShipEntity host;
    private final boolean defendOnly;
    /**
     * Timestamps already handled, so each hit on or by the owner triggers at most one retarget.
     */
    private int hurtByStamp, hurtStamp;
    private LivingEntity pick;

    public EntityAIShipOwnerTarget(PlayableShipEntity host, boolean defendOnly) {
        this.host = host;
        this.defendOnly = defendOnly;
        LegacyGoals.setMutexBits(this, 1);
    }

    @Override
    public boolean canUse() {
        if (host.getIsSitting() || host.getStateMinor(43) > 0) return false;
        if (host.getPlayerUID() <= 0) return false;
        if (host.tickCount % 2 != 0) return false;  // run every other tick

        Player owner = EntityHelper.getEntityPlayerByUID(host.getPlayerUID());
        if (owner == null || owner.level() != host.level()
                || owner.distanceToSqr(host) > RANGE_SQ) return false;

        // what harmed the owner — revenge always
        LivingEntity attacker = owner.getLastHurtByMob();
        int stamp = owner.getLastHurtByMobTimestamp();
        // The stamp is stored before validation, so a rejected attacker is not rechecked until a
        // new hit.
        if (attacker != null && stamp != hurtByStamp) {
            hurtByStamp = stamp;
            if (isValid(attacker, owner, true)) { pick = attacker; return true; }
        }
        if (defendOnly) return false;

        // what the owner last hurt
        LivingEntity target = owner.getLastHurtMob();
        stamp = owner.getLastHurtMobTimestamp();
        if (target != null && stamp != hurtStamp) {
            hurtStamp = stamp;
            if (isValid(target, owner, false)) { pick = target; return true; }
        }
        return false;
    }

    private boolean isValid(LivingEntity target, Player owner, boolean avoid) {
        if (!target.isAlive() || target == host || target == owner) return false;
        // Players are valid only as revenge targets, and never in creative or spectator mode.
        if (target instanceof Player p && (!avoid || p.isCreative() || p.isSpectator())) return false;  // PvP
        // Ships sharing the host's owner UID and pets owned by the owner are skipped.
        if (target instanceof PlayableShipEntity s && s.getPlayerUID() == host.getPlayerUID()) return false;
        if (target instanceof TamableAnimal t && t.isOwnedBy(owner)) return false;
        return target.distanceToSqr(host) <= RANGE_SQ;
    }

    @Override public void start() {
        if (pick != null) host.setEntityTarget(pick);
        pick = null;
    }
    /**
     * Ends the goal right after start.
     */
    @Override public boolean canContinueToUse() { return false; }
}
