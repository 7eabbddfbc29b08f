/*
 * Resolves skill requests from a player riding their own hime-mounted ship, and pushes the ship's
 * riding state back to that player. handle checks the rider through host, then checks the skill
 * bit from mask and the cooldown. It then traces the aim, fires, starts the cooldown and syncs.
 * tick advances the cooldowns and resyncs every second tick while the same rider still passes
 * host, so a rider who dismounts, dies or becomes a spectator stops receiving state and cannot
 * trigger skills.
 */
package com.brirera.shincolle.entity.combat;

import com.brirera.shincolle.entity.CarrierHimeEntity;
import com.brirera.shincolle.entity.CarrierShipEntity;
import com.brirera.shincolle.entity.CarrierWDEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.network.RidingSkillMessage;
import com.brirera.shincolle.network.RidingStateMessage;
import com.brirera.shincolle.network.ShinColleNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server-side resolution for the mounted-player extended skills and sync. */
public final class RidingSkills {
    private RidingSkills() {}

    /**
     * Returns the ship only if every check passes: the player is alive and not a spectator, and
     * the vehicle is a PlayableShipEntity with hime rigging that sits on a hime mount, is alive
     * and has this player's UUID as owner. Any failed check, including a null player, yields null.
     */
    public static PlayableShipEntity host(Player player) {
        return player != null && player.isAlive() && !player.isSpectator()
                && player.getVehicle() instanceof PlayableShipEntity ship
                && ship.himeRigging() != null && ship.seatedOnHimeMount()
                && ship.isAlive() && player.getUUID().equals(ship.getOwnerUUID()) ? ship : null;
    }

    /**
     * Bit n set means skill n is offered, matching the case numbers in handle. Without rigging
     * nothing is offered. CarrierHimeEntity gets skills 2 and 3, CarrierWDEntity gets 0, 2 and 3,
     * any other CarrierShipEntity gets all four, and remaining ships get 0 and 1; the two specific
     * types are tested before CarrierShipEntity.
     */
    public static int mask(PlayableShipEntity ship) {
        if (ship.himeRigging() == null) return 0;
        if (ship instanceof CarrierHimeEntity) return 0b1100;
        if (ship instanceof CarrierWDEntity) return 0b1101;
        return ship instanceof CarrierShipEntity ? 0b1111 : 0b0011;
    }

    public static void handle(ServerPlayer player, RidingSkillMessage message) {
        PlayableShipEntity ship = host(player);
        if (ship == null) return;
        // Skill -1 opens the ship's inventory instead of attacking, with no cooldown and no sync.
        if (message.skill() == -1) {
            ship.openCustomInventoryScreen(player);
            return;
        }
        int skill = message.skill();
        // Rejected requests are dropped silently. For example, a CarrierWDEntity asking for skill
        // 1 gives 0b1101 & 0b0010 = 0, so nothing happens.
        if (skill < 0 || skill > 3 || (mask(ship) & (1 << skill)) == 0 || !ship.ridingCooldowns().ready(skill)) return;
        double range = ship.attributesSnapshot().hitRange();
        HitResult hit = RidingAim.trace(player, ship, range, RidingAim.throughLiquid(ship), message.shipView());
        if (hit instanceof EntityHitResult entityHit) {
            Entity target = entityHit.getEntity();
            // Range is measured from the ship, not the player, using squared distances. With
            // hitRange 16, a target 17 blocks away gives 289 > 256 and is ignored.
            if (ship.isFriendlyTarget(target) || target.distanceToSqr(ship) > range * range) return;
            switch (skill) {
                // Morale is spent only when the fire call reports success, but the cooldown below
                // still starts.
                case 0 -> { if (ship.fireRidingLightAttack(target)) ship.spendMorale(4); }
                case 1 -> { if (ship.fireRidingHeavyAttack(target.getEyePosition(), target)) ship.spendMorale(6); }
                // This cast relies on mask setting bits 2 and 3 only for the carrier types; skill
                // 3 asks for the heavy aircraft.
                case 2, 3 -> ((CarrierShipEntity) ship).launchRidingAircraft(target, skill == 3);
                default -> { }
            }
        } else if (skill == 1 && hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            if (ship.position().distanceToSqr(Vec3.atCenterOf(blockHit.getBlockPos())) > range * range) return;
            if (ship.fireRidingHeavyAttack(blockHit.getLocation(), null)) ship.spendMorale(6);
        } else return;
        // Cooldown length comes from legacyAttackSpeed. Syncing at once lets the client see the
        // new cooldown without waiting for the next even tick.
        ship.ridingCooldowns().start(skill, ship.legacyAttackSpeed());
        sync(ship, player);
    }

    public static void tick(PlayableShipEntity ship) {
        ship.ridingCooldowns().tick();
        // Every second tick, and only while the controlling passenger is a ServerPlayer whom host
        // still accepts for this ship.
        if (ship.tickCount % 2 == 0 && ship.getControllingPassenger() instanceof ServerPlayer rider && host(rider) == ship)
            sync(ship, rider);
    }

    /**
     * Sends a single message to this rider only: ship id, mask, hit range, liquid flag, and
     * cooldown remaining and maximum. For carriers it adds the ready light and heavy aircraft
     * counts; other ships send zero for both.
     */
    public static void sync(PlayableShipEntity ship, ServerPlayer rider) {
        CarrierShipEntity carrier = ship instanceof CarrierShipEntity cv ? cv : null;
        ShinColleNetwork.sendTo(rider, new RidingStateMessage(ship.getId(), mask(ship),
                ship.attributesSnapshot().hitRange(), RidingAim.throughLiquid(ship), ship.ridingCooldowns().remaining(),
                ship.ridingCooldowns().maximum(), carrier == null ? 0 : carrier.aircraft().ready(),
                carrier == null ? 0 : carrier.heavyAircraft().ready()));
    }
}
