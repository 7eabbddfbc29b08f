/*
 * Spawns the legacy-only mobs, companions, vehicles and bosses at fixed x positions in the shared
 * level, with gravity off. Each case then drives one behaviour through ordinary server calls:
 * damage, interaction, ticking or owner assignment. Where a case changes a static config value, it
 * saves the value first and restores it in a finally block, so a failing check cannot leave the
 * config altered. Some cases end by discarding the entities they made.
 */
package com.brirera.shincolle.legacy;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.capability.SoldierData;
import com.brirera.shincolle.entity.boss.EntityAstralMimic;
import com.brirera.shincolle.entity.boss.EntityBossShell;
import com.brirera.shincolle.entity.boss.EntityCrimsonHare;
import com.brirera.shincolle.entity.companion.EntityBeastCompanion;
import com.brirera.shincolle.entity.other.EntityTransportPlane;
import com.brirera.shincolle.entity.soldier.EntityMaleOriginal;
import com.brirera.shincolle.entity.soldier.EntityResident;
import com.brirera.shincolle.entity.soldier.EntitySoldier;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.init.ModEntity;
import com.brirera.shincolle.net.Net;
import com.brirera.shincolle.utility.EntityHelper;
import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Legacy-only entities spawned, ticked and used. */
class LegacyEntityTest {

    /**
     * Looks up the registered type by its class and spawns the entity at y 64 and z 3 with gravity
     * off, so the positions and search boxes below stay valid.
     */
    static <T extends Entity> T spawn(Class<T> cls, double x) {
        T e = ModEntity.type(cls).create(TestHost.level());
        e.setPos(x, 64, 3);
        e.setNoGravity(true);
        TestHost.level().addFreshEntity(e);
        return e;
    }

    @Test
    void beatenSoldierSurrendersAndJoins() {
        var player = Net.player("Recruiter", 6600);
        FactionHelper.join(player, 1);
        var soldier = spawn(EntitySoldierMob.class, 6601);
        // The surrender chance and recruit base are static config values, so both are saved here
        // and restored in the finally block.
        double[] chance = ConfigHandler.surrenderChance;
        int base = ConfigHandler.recruitBase;
        // A single chance of 100 and a recruit base of 100 make both the surrender and the
        // recruiting certain.
        ConfigHandler.surrenderChance = new double[] {100};
        ConfigHandler.recruitBase = 100;
        try {
            // A hit of 10000 would kill, but with a certain surrender the soldier must be left
            // alive and surrendered instead.
            soldier.hurtServer(TestHost.level(), player.damageSources().playerAttack(player), 10000);
            assertTrue(soldier.isAlive() && soldier.isSurrendered());
            // Once surrendered, the soldier must refuse further damage, so hurtServer returns
            // false.
            assertFalse(soldier.hurtServer(TestHost.level(), player.damageSources().playerAttack(player), 1));
            // Interacting with the surrendered soldier recruits it into the player's faction.
            soldier.interact(player, InteractionHand.MAIN_HAND);
        } finally {
            ConfigHandler.surrenderChance = chance;
            ConfigHandler.recruitBase = base;
        }
        // The mob must be gone, with exactly one EntitySoldier in the box around x 6601 in its
        // place and counted as active for the player.
        assertTrue(soldier.isRemoved());
        var joined = TestHost.level().getEntitiesOfClass(EntitySoldier.class, new AABB(6595, 60, -5, 6610, 70, 10));
        assertEquals(1, joined.size());
        assertEquals(1, SoldierData.get(TestHost.SERVER).countActive(player.getUUID()));
        joined.get(0).discard();
    }

    @Test
    void markedSoldierNeverSurrendersAndNemesisIsHealed() {
        var player = Net.player("Hunter", 6620);
        var mark = spawn(EntitySoldierMob.class, 6621);
        // The sc_mark tag must override even a surrender chance of 100.
        mark.addTag("sc_mark");
        double[] chance = ConfigHandler.surrenderChance;
        ConfigHandler.surrenderChance = new double[] {100};
        try {
            // Becoming a nemesis heals the mark to full health.
            mark.becomeNemesis(150);
            assertTrue(mark.isNemesis());
            assertEquals(mark.getMaxHealth(), mark.getHealth());
            // A hit of 100000 must kill the mark rather than let it surrender.
            mark.hurtServer(TestHost.level(), player.damageSources().playerAttack(player), 100000);
        } finally {
            ConfigHandler.surrenderChance = chance;
        }
        assertFalse(mark.isSurrendered());
        assertTrue(mark.isDeadOrDying());
    }

    @Test
    void woundedSoldierLiesInvulnerable() {
        var player = Net.player("Medic", 6630);
        var soldier = spawn(EntitySoldierMob.class, 6631);
        soldier.wound();
        assertTrue(soldier.isWounded() && soldier.isNoAi());
        // Wounding sets health to 5% of maximum but no lower than 1; a maximum of 20 gives 1.0,
        // and 100 gives 5.0.
        assertEquals(Math.max(1F, soldier.getMaxHealth() * 0.05F), soldier.getHealth());
        // A hit of 100, which would normally kill, must leave the wounded soldier alive.
        soldier.hurtServer(TestHost.level(), player.damageSources().playerAttack(player), 100);
        assertTrue(soldier.isAlive());
        soldier.discard();
    }

    @Test
    void residentDefendsAgainstMonster() {
        var resident = spawn(EntityResident.class, 6640);
        var zombie = EntityType.ZOMBIE.create(TestHost.level());
        zombie.setPos(6641, 64, 3);
        zombie.setNoGravity(true);
        // The zombie has no AI, so it neither moves nor fights back; only the resident can lower
        // its health within the 25 ticks.
        zombie.setNoAi(true);
        TestHost.level().addFreshEntity(zombie);
        TestHost.tick(25);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        resident.discard();
        zombie.discard();
    }

    @Test
    void maleOriginalBuffsOwner() {
        var owner = Net.player("Mikasa", 6660);
        var mikasa = spawn(EntityMaleOriginal.Mikasa.class, 6662);
        EntityHelper.setPetPlayerUUID(owner, mikasa);
        // The owner must have strength after 41 ticks with the pet linked to them.
        TestHost.tick(41);
        assertTrue(owner.hasEffect(MobEffects.STRENGTH));
        mikasa.discard();
    }

    @Test
    void companionCountedInFleet() {
        var owner = Net.player("Beast", 6680);
        var beast = spawn(EntityBeastCompanion.Rensouhou.class, 6681);
        EntityHelper.setPetPlayerUUID(owner, beast);
        // After 33 ticks the companion must be counted in the owner's fleet, and discarding it
        // must drop the count to 0 at once.
        TestHost.tick(33);
        var data = SoldierData.get(TestHost.SERVER);
        assertEquals(1, data.countActive(owner.getUUID()));
        beast.discard();
        assertEquals(0, data.countActive(owner.getUUID()));
    }

    @Test
    void transportPlaneBoardedOnlyByOwner() {
        var owner = Net.player("Pilot", 6700);
        var stranger = Net.player("Stowaway", 6702);
        var plane = spawn(EntityTransportPlane.class, 6700);
        // Start and end are the same point, so after the arrive stage plus 2 ticks the plane
        // should be waiting there.
        plane.setup(owner.getUUID(), 1, new Vec3(6700, 64, 3), new Vec3(6700, 64, 3));
        TestHost.tick(EntityTransportPlane.T_ARRIVE + 2);
        assertEquals(EntityTransportPlane.WAIT, plane.stage());
        // The stranger's interaction must leave them on foot, while the owner's must seat them in
        // the plane.
        plane.interact(stranger, InteractionHand.MAIN_HAND, Vec3.ZERO);
        assertFalse(stranger.isPassenger());
        plane.interact(owner, InteractionHand.MAIN_HAND, Vec3.ZERO);
        assertSame(plane, owner.getVehicle());
        owner.stopRiding();
        plane.discard();
    }

    @Test
    void dormantBossIgnoresHitsUntilActivated() {
        var player = Net.player("Waker", 6800);
        var boss = spawn(EntityCrimsonHare.class, 6810);
        // Placing the boss in a complex leaves it dormant, so the first hit returns false.
        boss.setupInComplex(new BlockPos(6810, 64, 3), 0, 0);
        assertTrue(boss.isDormant());
        assertFalse(boss.hurtServer(TestHost.level(), player.damageSources().playerAttack(player), 5));
        // Activating at 0.5 sets health to half the maximum but at least 40; a maximum of 200
        // gives 100, and 60 gives 40.
        boss.activate(0.5F, true);
        assertFalse(boss.isDormant());
        assertEquals(Math.max(40F, boss.getMaxHealth() * 0.5F), boss.getHealth());
        assertTrue(boss.hurtServer(TestHost.level(), player.damageSources().playerAttack(player), 5));
        // the same hit again inside the hurt cooldown lands nothing, so it raises no shield either
        boss.invulnerableTime = 0;
        boss.hurtServer(TestHost.level(), player.damageSources().playerAttack(player), boss.getMaxHealth() * 0.12F);
        assertFalse(boss.hurtServer(TestHost.level(), player.damageSources().playerAttack(player), boss.getMaxHealth() * 0.12F));
        assertEquals(0F, boss.shield());
        // six hits of a fifth of her health each: the shield forms and soaks, she lives
        boss.setHealth(boss.getMaxHealth());
        for (int i = 0; i < 6; i++) {
            boss.invulnerableTime = 0;
            boss.hurtServer(TestHost.level(), player.damageSources().playerAttack(player), boss.getMaxHealth() * 0.2F);
            // The shield must already be up after the first of these hits.
            if (i == 0) assertTrue(boss.shield() > 0);
        }
        assertTrue(boss.isAlive());
        boss.discard();
    }

    @Test
    void enragedAstralMimicSpreadsItsEightStarOrbs() {
        var player = Net.player("Stargazer", 6850);
        var boss = spawn(EntityAstralMimic.class, 6860);
        // AI is off and health is set to 40%, so only the power shown on demand makes the orbs.
        boss.setNoAi(true);
        boss.setHealth(boss.getMaxHealth() * 0.4F);
        boss.setTarget(player);
        boss.showPower(1);
        var orbs = new java.util.HashMap<Entity, Vec3>();
        // For 24 ticks, each nether-star shell within 10 blocks of the boss is recorded with its
        // offset from the boss when first seen.
        for (int i = 0; i < 24; i++) {
            TestHost.tick(1);
            for (var s : TestHost.level().getEntitiesOfClass(EntityBossShell.class, boss.getBoundingBox().inflate(10)))
                if (s.getItem().is(Items.NETHER_STAR)) orbs.putIfAbsent(s, s.position().subtract(boss.position()));
        }
        assertEquals(8, orbs.size());
        // each orb rises from its own point of the ring: none shares another's spot
        var at = orbs.values().toArray(new Vec3[0]);
        // Every pair of orb offsets must be more than one block apart horizontally.
        for (int a = 0; a < at.length; a++)
            for (int b = a + 1; b < at.length; b++)
                assertTrue(at[a].subtract(at[b]).horizontalDistance() > 1, "orbs " + a + " and " + b + " overlap");
        orbs.keySet().forEach(Entity::discard);
        boss.discard();
    }
}
