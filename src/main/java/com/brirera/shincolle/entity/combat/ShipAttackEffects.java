/*
 * Turns ship attacks into visual effect messages for players within 64 blocks, sending nothing
 * unless the entity is in a ServerLevel. lightMuzzle picks the effect by shooter kind and hull id:
 * cruiser-skill ships get a sword sweep, three specific hulls get a snow muzzle or a laser, other
 * ships get one burst per muzzle layout, and non-ship shooters get a plain muzzle. Impact methods
 * send one burst at the struck entity with zero direction. Bursts go out around their own origin,
 * while sweeps, cruiser skills and lasers go out around the ship and carry entity ids and UUIDs.
 */
package com.brirera.shincolle.entity.combat;

import com.brirera.shincolle.entity.CruiserSkillShipEntity;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.network.CruiserSkillEffectMessage;
import com.brirera.shincolle.network.LightGunEffectMessage;
import com.brirera.shincolle.network.ShinColleNetwork;
import com.brirera.shincolle.network.ShipLaserMessage;
import com.brirera.shincolle.network.SwordSweepMessage;
import com.brirera.shincolle.particle.CruiserSkillVisuals;
import com.brirera.shincolle.particle.GunMuzzleLayout;
import com.brirera.shincolle.particle.LightGunBurst;
import com.brirera.shincolle.particle.ShipLaser;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;

/** Server-side fan-out for ship attack and impact effects. */
public final class ShipAttackEffects {
    private ShipAttackEffects() {}

    public static void lightMuzzle(Entity shooter, Entity target) {
        // Any CruiserSkillShipEntity takes the sweep branch before the ShipEntity checks, as a
        // non-melee swing.
        if (shooter instanceof CruiserSkillShipEntity cruiser) swordSweep(cruiser, false);
        else if (shooter instanceof ShipEntity ship) {
            if (ship.definition().id().equals("northern_hime")) {
                send(ship, new LightGunEffectMessage(LightGunBurst.Effect.SNOW_MUZZLE, ship.position(),
                        LightGunBurst.direction(ship.position(), target.position())));
            } else if (ship.definition().id().equals("battleship_re") || ship.definition().id().equals("carrier_wd")) {
                laser(ship, target);
            } else for (GunMuzzleLayout.Layout layout : GunMuzzleLayout.forHull(ship.definition().id(),
                        ship instanceof Enemy, ship.scaleLevel())) {
                send(shooter, new LightGunEffectMessage(layout.effect(),
                        shooter.position().add(0, layout.heightOffset(), 0),
                        LightGunBurst.direction(shooter.position(), target.position()), layout.dimensions(), ship.yBodyRot));
            }
        }
        else send(shooter, new LightGunEffectMessage(LightGunBurst.Effect.MUZZLE, shooter.position(),
                LightGunBurst.direction(shooter.position(), target.position())));
    }

    /**
     * A null shooter fails the instanceof test, so this form always uses the plain impact effect.
     */
    public static void lightImpact(Entity target) { lightImpact(null, target); }

    public static void lightImpact(Entity shooter, Entity target) {
        LightGunBurst.Effect effect = shooter instanceof ShipEntity ship && ship.definition().id().equals("northern_hime")
                ? LightGunBurst.Effect.SNOW_IMPACT : LightGunBurst.Effect.IMPACT;
        // The origin is the target's position, so players near the hit see it even when the
        // shooter is far away.
        send(target, new LightGunEffectMessage(effect, target.position(), Vec3.ZERO));
    }

    public static void missileImpact(Entity missile) {
        send(missile, new LightGunEffectMessage(LightGunBurst.Effect.MISSILE_IMPACT, missile.position(), Vec3.ZERO));
    }

    public static void meleeImpact(Entity target) {
        send(target, new LightGunEffectMessage(LightGunBurst.Effect.MELEE_IMPACT, target.position(), Vec3.ZERO));
    }

    /**
     * The message flag is true only for the "tatsuta" hull id, and is sent alongside the melee
     * flag.
     */
    public static void swordSweep(CruiserSkillShipEntity ship, boolean melee) {
        if (ship.level() instanceof ServerLevel level) ShinColleNetwork.sendNear(level, ship.getX(), ship.getY(),
                ship.getZ(), 64.0, new SwordSweepMessage(ship.getId(), ship.getUUID(),
                        ship.definition().id().equals("tatsuta"), melee));
    }

    /**
     * Origin and direction travel in the message, but the 64-block radius is centred on the ship,
     * not on origin.
     */
    public static void cruiserSkill(CruiserSkillShipEntity ship, CruiserSkillVisuals.Effect effect, Vec3 origin, Vec3 direction) {
        if (ship.level() instanceof ServerLevel level) ShinColleNetwork.sendNear(level, ship.getX(), ship.getY(), ship.getZ(),
                64.0, new CruiserSkillEffectMessage(effect, ship.getId(), ship.getUUID(), origin, direction));
    }

    private static void laser(ShipEntity ship, Entity target) {
        if (!(ship.level() instanceof ServerLevel level)) return;
        boolean red = ship.definition().id().equals("carrier_wd");
        // The beam height depends on the hull and where it sits. carrier_wd uses 0.8 on a hime
        // mount and 1.85 otherwise; battleship_re uses 1.45 as a passenger and 1.7 otherwise.
        double height = red ? ship.seatedOnHimeMount() ? 0.8 : 1.85 : ship.isPassenger() ? 1.45 : 1.7;
        ShinColleNetwork.sendNear(level, ship.getX(), ship.getY(), ship.getZ(), 64.0, new ShipLaserMessage(
                red ? ShipLaser.Kind.TWIN_RED : ShipLaser.Kind.PURPLE,
                ship.getId(), ship.getUUID(), target.getId(), target.getUUID(), height));
    }

    /**
     * The level comes from source, but the radius is centred on the message origin, which for
     * layout bursts already includes the height offset.
     */
    private static void send(Entity source, LightGunEffectMessage message) {
        if (!(source.level() instanceof ServerLevel level)) return;
        var origin = message.origin();
        ShinColleNetwork.sendNear(level, origin.x, origin.y, origin.z, 64.0, message);
    }
}
