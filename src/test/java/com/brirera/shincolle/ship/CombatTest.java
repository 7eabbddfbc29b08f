/*
 * Calls ships' attack methods directly against zombies spawned near x 2000 and judges the result
 * by target health, the ship's supply counters and the number of projectiles within 40 blocks of
 * X. The owner floats near X through ArmedShips.admiral, so mobs there are not despawned for being
 * far from every player. Several tests also check that a refused attack returns false and spends
 * nothing. After each test, every entity near X except players is discarded.
 */
package com.brirera.shincolle.ship;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.entity.*;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.goal.AntiAirInterceptGoal;
import com.brirera.shincolle.entity.projectile.*;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Ships' guns, aircraft and skills (x 2000). */
class CombatTest {
    private static final double X = 2000;
    /**
     * One owner per test instance, floated at (X, 64, 30) near the fight.
     */
    private final ServerPlayer owner = ArmedShips.admiral("shipbGunner", X);

    @AfterEach
    void clear() { ArmedShips.clear(X); }

    @Test
    void lightGunShotsSpendSuppliesAndLandOrRollAMiss() {
        InazumaEntity ship = ArmedShips.owned(ModEntities.INAZUMA.get(), owner, X, 0);
        Zombie zombie = ArmedShips.zombie(X + 4);
        int grudge = ship.getGrudge(), ammo = ship.getAmmo();
        // A shot can miss, so the loop fires up to 40 times and stops at the first hit. Resetting
        // invulnerableTime after each shot lets the next hit deal damage at once instead of
        // waiting out the damage cooldown.
        for (int i = 0; i < 40 && zombie.getHealth() == zombie.getMaxHealth(); i++) {
            assertTrue(ship.fireLightAttack(zombie));
            zombie.invulnerableTime = 0;
        }
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        // A shot that landed spent grudge and ammo and earned the ship experience.
        assertTrue(ship.getGrudge() < grudge && ship.getAmmo() < ammo && ship.getShipExperience() > 0);
        // No shot at the owner, none without ammo; a refused shot costs nothing.
        assertFalse(ship.fireLightAttack(owner));
        ship.setAmmo(0);
        // Grudge is read again here so that the refused shot below can be shown to cost nothing.
        grudge = ship.getGrudge();
        assertFalse(ship.fireLightAttack(zombie));
        assertEquals(grudge, ship.getGrudge());
    }

    @Test
    void heavyShellFliesWithinItsRangeWindowOnly() {
        KongouEntity ship = ArmedShips.owned(ModEntities.KONGOU.get(), owner, X, 0);
        int heavy = ship.getHeavyAmmo();
        // A zombie 3 blocks away is inside the heavy shell's minimum range, so the shot is
        // refused; one 10 blocks away is accepted.
        assertFalse(ship.fireSpecialAttack(AttackType.HEAVY_SHELL, ArmedShips.zombie(X + 3)), "inside the 6-block minimum");
        assertTrue(ship.fireSpecialAttack(AttackType.HEAVY_SHELL, ArmedShips.zombie(X + 10)));
        assertTrue(ship.getHeavyAmmo() < heavy);
        // Exactly one heavy shell is alive in the 80-block box around X.
        assertEquals(1, ArmedShips.count(HeavyShellEntity.class, X));
        TestHost.tick(20);
        // Within 20 ticks the shell covers the 10 blocks to its target and is removed.
        assertEquals(0, ArmedShips.count(HeavyShellEntity.class, X), "the shell struck and was gone");
    }

    @Test
    void meleeHitHurtsButSparesTheOwner() {
        InazumaEntity ship = ArmedShips.owned(ModEntities.INAZUMA.get(), owner, X, 0);
        Zombie zombie = ArmedShips.zombie(X + 1);
        assertTrue(ship.doHurtTarget(zombie));
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        // A melee hit aimed at the owner is refused.
        assertFalse(ship.doHurtTarget(owner));
    }

    @Test
    void antiAirPicksAHostileCarriersPlane() {
        KongouEntity ship = ArmedShips.owned(ModEntities.KONGOU.get(), owner, X, 0);
        ship.setAntiAirEnabled(true);
        // The plane belongs to an enemy carrier mob 30 blocks away, which is what makes it a
        // target for anti-air.
        CarrierAkagiMobEntity enemy = ArmedShips.spawn(ModEntities.CARRIER_AKAGI_MOB.get(), X + 30, 64, 0);
        CarrierAircraftEntity plane = new CarrierAircraftEntity(TestHost.level(), enemy);
        plane.setPos(X + 6, 70, 0);
        TestHost.level().addFreshEntity(plane);
        // The goal is built fresh for each check, so canUse depends only on the anti-air setting,
        // first on and then off.
        assertTrue(new AntiAirInterceptGoal(ship).canUse());
        ship.setAntiAirEnabled(false);
        assertFalse(new AntiAirInterceptGoal(ship).canUse());
    }

    @Test
    void carrierLaunchesFromItsWingUntilEmpty() {
        CarrierAkagiEntity ship = ArmedShips.owned(ModEntities.CARRIER_AKAGI.get(), owner, X, 0);
        Zombie zombie = ArmedShips.zombie(X + 20);
        int ready = ship.aircraft().ready();
        assertTrue(ship.launchAircraft(zombie));
        // Each launch uses one ready aircraft and puts one plane into the world.
        assertEquals(ready - 1, ship.aircraft().ready());
        assertEquals(1, ArmedShips.count(CarrierAircraftEntity.class, X));
        while (ship.aircraft().ready() > 0) assertTrue(ship.launchAircraft(zombie));
        // Once no aircraft is ready, launching is refused.
        assertFalse(ship.launchAircraft(zombie));
        // a plane a hostile ship downs frees its slot, which feeding polymetal fills again
        CarrierAkagiMobEntity enemy = ArmedShips.spawn(ModEntities.CARRIER_AKAGI_MOB.get(), X + 30, 64, 0);
        // Picks one of the planes already launched, all of which are within 40 blocks of the ship.
        CarrierAircraftEntity plane = TestHost.level().getEntitiesOfClass(CarrierAircraftEntity.class, ship.getBoundingBox().inflate(40)).get(0);
        assertTrue(plane.hurt(enemy.damageSources().mobAttack(enemy), 1));
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.POLYMETAL.get(), 40));
        // Each interaction feeds polymetal from the owner's 40-item stack; up to 40 tries are made
        // until a slot is ready again.
        for (int i = 0; i < 40 && ship.aircraft().ready() == 0; i++) owner.interactOn(ship, InteractionHand.MAIN_HAND);
        // Only one plane was downed, so exactly one slot becomes ready.
        assertEquals(1, ship.aircraft().ready());
    }

    @Test
    void tenryuuChargesHerSkillOnlyForANearEnemy() {
        TenryuuEntity ship = ArmedShips.owned(ModEntities.TENRYUU.get(), owner, X, 0);
        assertFalse(ship.tryStartLegacySkill(ArmedShips.zombie(X + 20)), "beyond 16 blocks");
        assertTrue(ship.tryStartLegacySkill(ArmedShips.zombie(X + 5)));
        // A nonzero skill phase means the charge has begun.
        assertNotEquals(0, ship.skillPhase());
        assertFalse(ship.tryStartLegacySkill(ArmedShips.zombie(X + 4)), "already charging");
    }

    @Test
    void yamatoChargesThenFiresHerBeam() {
        YamatoEntity ship = ArmedShips.owned(ModEntities.YAMATO.get(), owner, X, 0);
        Zombie zombie = ArmedShips.zombie(X + 12);
        // The first call only starts the charge and spawns no beam; the second call fires it, so
        // the two calls must come in this order.
        assertFalse(ship.fireSpecialAttack(AttackType.HEAVY_SHELL, zombie));
        assertEquals(0, ArmedShips.count(YamatoBeamEntity.class, X));
        assertTrue(ship.fireSpecialAttack(AttackType.HEAVY_SHELL, zombie));
        assertEquals(1, ArmedShips.count(YamatoBeamEntity.class, X));
    }

    @Test
    void shimakazeSendsADroneAndAFiveTorpedoFan() {
        ShimakazeEntity ship = ArmedShips.owned(ModEntities.SHIMAKAZE.get(), owner, X, 0);
        assertTrue(ship.fireLightAttack(ArmedShips.zombie(X + 8)));
        // Shimakaze's light attack sends out one rensouhou drone rather than a plain shell.
        assertEquals(1, ArmedShips.count(RensouhouEntity.class, X));
        assertTrue(ship.fireSpecialAttack(AttackType.TORPEDO, ArmedShips.zombie(X + 10)));
        // A single torpedo attack puts five torpedoes into the world at once.
        assertEquals(5, ArmedShips.count(TorpedoEntity.class, X));
    }

    @Test
    void submarineFiresATorpedoAndHidesWithHerRingEffect() {
        SubmarineRo500Entity ship = ArmedShips.owned(ModEntities.SUBMARINE_RO500.get(), owner, X, 0);
        assertTrue(ship.fireLightAttack(ArmedShips.zombie(X + 8)));
        assertEquals(1, ArmedShips.count(TorpedoEntity.class, X));
        ship.setRingEffectEnabled(false);
        // With the ring effect off, applyConcealment returns 0. The count it returns is the number
        // of entities hidden.
        assertEquals(0, ship.applyConcealment());
        ship.setRingEffectEnabled(true);
        assertEquals(1, ship.applyConcealment(), "herself only: not married, owner 30 blocks off");
        assertTrue(ship.hasEffect(MobEffects.INVISIBILITY));
    }
}
