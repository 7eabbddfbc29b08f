/*
 * Swaps the test level's biome for a tagged ocean and lays a water plane inside the SEA box before
 * each test. It then checks three things: the patrol spawner on a forced 128th tick, the
 * HostileSpawnPolicy gates with an injected roll, and the boss fleet spawn with its cooldown.
 * Hostiles are counted as Enemy ships inside SEA. After each test the biome and spawn chance
 * config are restored and those hostiles discarded.
 */
package com.brirera.shincolle.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.config.HostileSpawnConfig;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.spawn.HostileSpawnPolicy;
import com.brirera.shincolle.spawn.HostileSpawnPolicy.Decision;
import com.brirera.shincolle.spawn.HostileSpawnPolicy.Request;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Hostile patrols and boss fleets near ring holders at sea; the spawn rules. */
class SpawnTest {
    /**
     * Box around the water plane and the sailor; only Enemy ships inside it are counted or cleaned
     * up.
     */
    private static final AABB SEA = new AABB(4500, 0, -100, 4700, 200, 100);
    private Holder<Biome> before;
    private int chance;

    @BeforeEach
    void putTheSeaHere() {
        before = TestHost.level().getBiome(BlockPos.ZERO);
        chance = HostileSpawnConfig.SPAWN_CHANCE_PERCENT.get();
        Holder.Reference<Biome> ocean = new Holder.Reference<>(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("ocean")), new Biome());
        ocean.addTag(BiomeTags.IS_OCEAN);
        TestHost.level().setBiome(ocean);
        // Flag 2 sends each change to clients without neighbour updates; the plane at y 62 spans x
        // 4530 to 4670 and z -70 to 70.
        for (int x = 4530; x <= 4670; x++)
            for (int z = -70; z <= 70; z++) TestHost.level().setBlock(new BlockPos(x, 62, z), Blocks.WATER.defaultBlockState(), 2);
    }

    @AfterEach
    void restore() {
        TestHost.level().setBiome(before);
        HostileSpawnConfig.SPAWN_CHANCE_PERCENT.set(chance);
        hostiles().forEach(ShipEntity::discard);
    }

    private static List<ShipEntity> hostiles() {
        return TestHost.level().getEntitiesOfClass(ShipEntity.class, SEA, ship -> ship instanceof Enemy);
    }

    private static ServerPlayer sailor(String name) {
        ServerPlayer player = Net.player(name, 4600);
        // Placed at y 63, just above the water, with gravity off so it stays there across ticks.
        player.setPos(4600, 63, 0);
        player.setNoGravity(true);
        return player;
    }

    /** Runs the player's 128th tick, when the patrol spawner looks around. */
    private static int patrolTick(ServerPlayer player) {
        int before = hostiles().size();
        // The result is how many hostiles that one tick added.
        player.tickCount = 127;
        Net.tick(1);
        return hostiles().size() - before;
    }

    @Test
    void patrolsSpawnOnlyForRingHoldersWhenTheChanceAllows() {
        ServerPlayer player = sailor("Patrol");
        HostileSpawnConfig.SPAWN_CHANCE_PERCENT.set(100);
        // Chance 100 without a ring spawns nothing; with a ring in hotbar slot 8 one patrol ship
        // appears; chance 0 stops it even with the ring.
        assertEquals(0, patrolTick(player));
        player.getInventory().setItem(8, new ItemStack(ModItems.MARRIAGE_RING.get()));
        assertEquals(1, patrolTick(player));
        HostileSpawnConfig.SPAWN_CHANCE_PERCENT.set(0);
        assertEquals(0, patrolTick(player));
        player.getInventory().setItem(8, ItemStack.EMPTY);
    }

    @Test
    void policyChecksGatesInOrderAndRollsTheSeededChance() {
        // Each request differs in its flags or counts from the allowed request used below, and the
        // expected decision names the gate that stops it.
        assertEquals(Decision.RING_REQUIRED, HostileSpawnPolicy.evaluate(new Request(false, true, false, true, 0, 50, 100, true), () -> 0));
        assertEquals(Decision.HOSTILE_LIMIT_REACHED, HostileSpawnPolicy.evaluate(new Request(false, false, false, true, 50, 50, 100, true), () -> 0));
        assertEquals(Decision.WRONG_BIOME, HostileSpawnPolicy.evaluate(new Request(false, true, true, false, 50, 50, 100, true), () -> 0));
        // Both generators share seed 42, so replay gives the same rolls the policy draws: a roll
        // below 30, the chance in the request, means ALLOWED, otherwise RANDOM_REJECTED.
        Random seeded = new Random(42);
        Random replay = new Random(42);
        for (int i = 0; i < 50; i++) {
            Decision decision = HostileSpawnPolicy.evaluate(new Request(false, true, true, true, 3, 50, 30, true), () -> seeded.nextInt(100));
            assertEquals(replay.nextInt(100) < 30 ? Decision.ALLOWED : Decision.RANDOM_REJECTED, decision);
        }
    }

    @Test
    void bossFleetHuntsARingHolderAtSeaAndIsAnnounced() {
        ServerPlayer player = sailor("Hunted");
        var data = AdmiralCapabilities.get(player).orElseThrow();
        data.setBossCooldown(5);
        // Without a ring the cooldown stays at 5 after a tick.
        Net.tick(1);
        assertEquals(5, data.bossCooldown());
        player.getInventory().setItem(8, new ItemStack(ModItems.MARRIAGE_RING.get()));
        // The level random is seeded so the run repeats, and the cooldown is set to 1 before each
        // tick until hostiles appear, for at most 40 ticks.
        TestHost.level().random.setSeed(7);
        for (int i = 0; i < 40 && hostiles().isEmpty(); i++) {
            data.setBossCooldown(1);
            Net.tick(1);
        }
        // A boss spawn resets the cooldown to the configured length, brings six hostiles, two of
        // them bosses, and sends a boss_spawn message.
        assertEquals(HostileSpawnConfig.bossCooldownTicks(), data.bossCooldown());
        assertEquals(2, hostiles().stream().filter(ShipEntity::isBoss).count());
        assertEquals(6, hostiles().size());
        assertTrue(Net.keys(player).stream().anyMatch(key -> key.startsWith("message.shincolle.boss_spawn.")));
        player.getInventory().setItem(8, ItemStack.EMPTY);
    }
}
