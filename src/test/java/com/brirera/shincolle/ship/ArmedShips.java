package com.brirera.shincolle.ship;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.entity.PlayableShipEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;

/** Spawns the entities of the tests at x 2000-2999 in the shared level. */
final class ArmedShips {
    private ArmedShips() {}

    static <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z) {
        T entity = type.create(TestHost.level());
        entity.moveTo(x, y, z, 0.0F, 0.0F);
        TestHost.level().addFreshEntity(entity);
        return entity;
    }

    /** A zombie held where it is put, at (x, 64, 0). */
    static Zombie zombie(double x) {
        Zombie zombie = spawn(EntityType.ZOMBIE, x, 64, 0);
        zombie.setNoGravity(true);
        return zombie;
    }

    /** A player standing (without ground: floating) near x, so mobs there are not despawned as far from every player. */
    static ServerPlayer admiral(String name, double x) {
        ServerPlayer player = TestHost.player(name);
        player.setNoGravity(true);
        player.teleportTo(x, 64, 30);
        return player;
    }

    /** The client's player, respawned (the stand-in world has no ground, so it falls out of it) and set floating at x. */
    static ServerPlayer clientPlayer(double x) {
        var players = TestHost.SERVER.getPlayerList();
        ServerPlayer player = players.respawn(players.getPlayer(net.minecraft.client.Minecraft.getInstance().player.getUUID()), false);
        player.setNoGravity(true);
        player.teleportTo(x, 64, 5);
        return player;
    }

    /** Puts a player back at the world spawn. */
    static void home(ServerPlayer player) {
        var spawn = TestHost.level().getSharedSpawnPos();
        player.stopRiding();
        player.teleportTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
    }

    /** An owned ship with fuel and ammo. */
    static <T extends PlayableShipEntity> T owned(EntityType<T> type, ServerPlayer owner, double x, double z) {
        T ship = spawn(type, x, 64, z);
        ship.setOwnerUUID(owner.getUUID());
        ship.setGrudge(10_000);
        ship.setAmmo(1_000);
        ship.setHeavyAmmo(1_000);
        return ship;
    }

    /** Live entities of a class within 40 blocks of x. */
    static <T extends Entity> int count(Class<T> type, double x) {
        return TestHost.level().getEntitiesOfClass(type, new AABB(x - 40, 0, -40, x + 40, 128, 40), Entity::isAlive).size();
    }

    /** Removes every entity within 40 blocks of x (players aside). */
    static void clear(double x) {
        for (Entity e : TestHost.level().getEntitiesOfClass(Entity.class, new AABB(x - 40, 0, -40, x + 40, 128, 40), e -> !(e instanceof ServerPlayer))) e.discard();
    }
}
