/*
 * Places each kind of site from its structure id on ground heights the test supplies, then
 * inspects the single piece placed. placed picks an inland chunk row with inland, runs the
 * placement there and demands exactly one piece. blocks, garrison, loot and opened then scan that
 * piece's bounding box in the shared test level. Each test here uses a different chunk x.
 */
package com.brirera.shincolle.world;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.entity.boss.EntityBoss;
import com.brirera.shincolle.entity.soldier.EntityCampLeader;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.worldgen.CitadelPiece;
import com.brirera.shincolle.worldgen.SitePiece;
import com.brirera.shincolle.worldgen.Territory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import org.junit.jupiter.api.Test;

/** Each kind of site placed from the data's structures into the level, at x 8000-9999, on terrain the test sets. */
class SiteTest {
    /**
     * Level ground at y 70 everywhere. City and camp tests expect their floor to land at this
     * height.
     */
    static final IntBinaryOperator FLAT = (x, z) -> 70;

    /** A chunk at chunkX whose centre is well inside a territory (sites keep 300 blocks off borders). */
    static int inland(int chunkX) {
        // Steps chunk z by 8 chunks (128 blocks) from 0 until the chunk centre is at least 500
        // blocks from a border. For example, a border distance of 420 at z 0 moves the check to
        // chunk z 8. 500 is above the 300 sites keep, so a start here is not refused for its
        // border.
        int cz = 0;
        while (Territory.border(Gen.SEED, chunkX * 16 + 8, cz * 16 + 8) < 500) cz += 8;
        return cz;
    }

    static StructurePiece placed(String id, IntBinaryOperator floor, int chunkX) {
        // Any count other than one fails the test. Callers then cast the piece to the type they
        // expect.
        List<StructurePiece> pieces = Gen.place(Gen.structure(id), Gen.terrain(floor), chunkX, inland(chunkX));
        assertEquals(1, pieces.size(), id + " placed");
        return pieces.get(0);
    }

    static int blocks(StructurePiece p, Block b) { return Gen.count(p.getBoundingBox(), s -> s.is(b)); }

    /**
     * Only entities that carry a tag starting with sc_garrison_ and stand inside the box are
     * counted. Untagged entities in the site are left out.
     */
    static List<Entity> garrison(StructurePiece p, Class<?> type) {
        BoundingBox bb = p.getBoundingBox();
        return Gen.level().getAllEntities().stream().filter(e -> type.isInstance(e) && bb.isInside(e.blockPosition())
                && e.getTags().stream().anyMatch(t -> t.startsWith("sc_garrison_"))).toList();
    }

    @Test void citadelWalledWithHealingCapsuleAndPeople() {
        StructurePiece p = placed("citadel_abyssal", FLAT, 615);
        assertInstanceOf(CitadelPiece.class, p);
        assertTrue(blocks(p, ModBlocks.BlockHealingCapsule) > 0);
        assertFalse(garrison(p, Entity.class).isEmpty());
        String armory = "minecraft:chests/village/village_weaponsmith";
        // Reading the slots through getItem unpacks the chest's loot table. This call must
        // therefore come before the loot check below, which expects the table to be gone.
        assertFalse(opened(p.getBoundingBox(), armory).isEmpty(), "the armory chest holds its loot once read");
        assertFalse(loot(p.getBoundingBox()).contains(armory), "its table is rolled once");
    }

    @Test void cityOnLevelGround() {
        SitePiece p = (SitePiece) placed("city_kanmusu", FLAT, 540);
        // On FLAT ground the city's floor must sit at 70.
        assertEquals(70, p.y0);
        assertTrue(blocks(p, ModBlocks.BlockHealingCapsule) > 0);
        assertFalse(garrison(p, Entity.class).isEmpty());
    }

    /**
     * 568 * 16 + 18 is x 9106: ground is 66 up to that x and sea floor 40 east of it.
     */
    @Test void portOnTheShoreWithFlightStation() {
        // land west of x 9010 at 66, sea floor 40 east of it
        SitePiece p = (SitePiece) placed("port_abyssal", (x, z) -> x <= 568 * 16 + 18 ? 66 : 40, 568);
        // Rotation 3 is expected when the sea lies to the east.
        assertEquals(3, p.rot, "faces the sea to the east");
        assertTrue(blocks(p, ModBlocks.BlockFlightStation) > 0);
    }

    @Test void warshipOnDeepSea() {
        SitePiece p = (SitePiece) placed("warship_kanmusu_2", (x, z) -> 40, 585);
        // With sea floor at 40 everywhere, the warship's floor must be at 63. More than 1000 solid
        // blocks shows a hull was built.
        assertEquals(63, p.y0);
        assertTrue(Gen.count(p.getBoundingBox(), s -> !s.isAir()) > 1000);
        assertFalse(garrison(p, Entity.class).isEmpty());
    }

    @Test void skySiteFloatsAboveTheGround() {
        SitePiece p = (SitePiece) placed("sky_kanmusu", FLAT, 600);
        // The sky site's floor is expected at 135, 65 above FLAT ground. The box spans 89 blocks
        // each way (44 on each side of the origin) from y 100 to 171.
        assertEquals(135, p.y0);
        assertTrue(Gen.count(new BoundingBox(p.x0 - 44, 100, p.z0 - 44, p.x0 + 44, 171, p.z0 + 44), s -> !s.isAir()) > 100);
    }

    @Test void campWithLootBarrels() {
        SitePiece p = (SitePiece) placed("camp_abyssal", FLAT, 500);
        assertEquals(70, p.y0);
        // loot reports tables not yet unpacked, so the camp's barrels must still be unopened here.
        assertTrue(loot(p.getBoundingBox()).contains("shincolle:chests/camp"));
    }

    @Test void campPeopledByItsFaction() {
        SitePiece p = (SitePiece) placed("camp_kanmusu", FLAT, 502);
        List<Entity> people = garrison(p, Entity.class);
        // There must be exactly one camp leader, and every garrison member must carry its site's
        // faction tag and be persistent, so the game does not despawn it.
        assertEquals(1, garrison(p, EntityCampLeader.class).size());
        assertTrue(people.size() > 1);
        assertTrue(people.stream().allMatch(e -> e.getTags().contains("sc_garrison_" + p.faction) && ((Mob) e).isPersistenceRequired()));
    }

    /**
     * Unpacked containers and containers without a table are absent. Identical tables collapse
     * into one entry.
     */
    static Set<String> loot(BoundingBox bb) {
        Set<String> out = new HashSet<>();
        BlockPos.betweenClosedStream(new BlockPos(bb.minX(), bb.minY(), bb.minZ()), new BlockPos(bb.maxX(), bb.maxY(), bb.maxZ())).forEach(pos -> {
            if (Gen.level().getBlockEntity(pos) instanceof RandomizableContainer c && c.getLootTable() != null) out.add(c.getLootTable().location().toString());
        });
        return out;
    }

    /** The stacks of the box's containers given this loot table, read as a hopper or menu would. */
    static List<ItemStack> opened(BoundingBox bb, String table) {
        List<ItemStack> out = new ArrayList<>();
        BlockPos.betweenClosedStream(new BlockPos(bb.minX(), bb.minY(), bb.minZ()), new BlockPos(bb.maxX(), bb.maxY(), bb.maxZ())).forEach(pos -> {
            // Only non-empty slots are added. An empty result means either no container with this
            // table or a table that rolled nothing.
            if (Gen.level().getBlockEntity(pos) instanceof RandomizableContainer c && c.getLootTable() != null && c.getLootTable().location().toString().equals(table))
                for (int i = 0; i < c.getContainerSize(); i++) if (!c.getItem(i).isEmpty()) out.add(c.getItem(i));
        });
        return out;
    }

    @Test void campRefusedOnUnevenGround() {
        // a 12-block step across the camp: the spread is over the camp's 8
        int cz = inland(505);
        // 505 * 16 + 8 is x 8088, the chunk's centre, so the step from 70 to 82 runs through the
        // camp's footprint and no piece may be placed.
        assertTrue(Gen.place(Gen.structure("camp_abyssal"), Gen.terrain((x, z) -> x < 505 * 16 + 8 ? 70 : 82), 505, cz).isEmpty());
    }

    @Test void sitesKeepOffBordersAndTakeTheOwnersFaction() {
        // Walks chunk z up one at a time until the chunk centre is within 100 blocks of a border,
        // far inside the 300 sites keep off.
        int cz = 0;
        while (Territory.border(Gen.SEED, 508 * 16 + 8, cz * 16 + 8) > 100) cz++;
        assertTrue(Gen.place(Gen.structure("camp_abyssal"), Gen.terrain(FLAT), 508, cz).isEmpty(), "near a border");
        SitePiece p = (SitePiece) placed("camp_abyssal", FLAT, 508);
        // The site's faction must match the territory owning its origin.
        assertEquals(Territory.faction(Gen.SEED, p.x0, p.z0), p.faction);
    }

    @Test void labWithResonite() {
        SitePiece p = (SitePiece) placed("lab_kanmusu", FLAT, 510);
        assertTrue(blocks(p, ModBlocks.BlockResonite) > 0);
        assertFalse(garrison(p, Entity.class).isEmpty());
    }

    @Test void weaponsSiteWithDormantMachine() {
        SitePiece p = (SitePiece) placed("weapons_abyssal", FLAT, 525);
        // No garrison tag is required here: any boss entity inside the box passes.
        assertTrue(Gen.level().getAllEntities().stream().anyMatch(e -> e instanceof EntityBoss && p.getBoundingBox().isInside(e.blockPosition())));
    }

    @Test void weaponsGuardsStandInTheOpen() {
        SitePiece p = (SitePiece) placed("weapons_kanmusu", FLAT, 555);
        List<Entity> people = garrison(p, Entity.class);
        assertFalse(people.isEmpty());
        // Each guard's block position must be air, which rules out a guard standing inside a wall
        // block.
        assertTrue(people.stream().allMatch(e -> Gen.level().getBlockState(e.blockPosition()).isAir()), "nobody stands in a wall");
    }
}
