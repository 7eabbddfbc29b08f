/*
 * Checks what the client draws for this mod's entities and block entities, using Frames to render
 * one object and record what the draw asked for. The first test walks the whole entity registry,
 * keeps only types held by ModEntities, and sorts each into missing renderer, NoopRenderer (must
 * record nothing) or ship (must ask for its own texture). The other tests change one piece of
 * state, such as scale level, hook owner, seating or block state, and compare a draw before and
 * after. Every object sits in the x 5000-5199 strip, so these tests stay apart from other classes'
 * spots in the shared level.
 */
package com.brirera.shincolle.client;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.block.SmallShipyardBlock;
import com.brirera.shincolle.entity.BattleshipHimeEntity;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.entity.ShipFishingHookEntity;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.Test;

/** The renderer registered for each type draws it, at its scale. x 5000-5199. */
class RenderTest {
    @Test
    void everyTypeIsDrawnShipsWithTheirTextureMountsNotAtAll() throws IllegalAccessException {
        TestHost.tick(1);
        java.util.Set<Object> neoTypes = new java.util.HashSet<>();
        // Reads each public field of ModEntities without an instance and keeps the value behind
        // each DeferredHolder, giving the set of types this mod registers through NeoForge.
        for (var field : ModEntities.class.getFields()) if (field.get(null) instanceof net.neoforged.neoforge.registries.DeferredHolder<?, ?> holder) neoTypes.add(holder.get());
        List<String> missing = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // The NeoForge generation's types; the legacy ones are drawn by the legacy client.
            if (!neoTypes.contains(type)) continue;
            // create gives null for types it cannot build this way; those are skipped rather than
            // counted as missing.
            Entity entity = type.create(TestHost.level());
            if (entity == null) continue;
            entity.setPos(5000, 64, 0);
            EntityRenderer<? super Entity> renderer = Frames.renderer(entity);
            // Types with no renderer are collected rather than failed at once, so the final
            // assertion lists all of them together.
            if (renderer == null) { missing.add(type.toString()); continue; }
            Frames frames = Frames.draw(entity);
            // A NoopRenderer must record nothing at all; a renderer for a ShipEntity must ask for
            // the path of its own texture; other entities only need to have a renderer.
            if (renderer instanceof NoopRenderer) assertEquals(Map.of(), frames.got, type + " is drawn by its hime");
            else if (entity instanceof ShipEntity) assertTrue(frames.asked(renderer.getTextureLocation(entity).getPath()), type + " " + frames);
        }
        assertEquals(List.of(), missing);
    }

    @Test
    void aDestroyerIsDrawnAtTheSizeOfItsScaleLevel() {
        var destroyer = Frames.spawn(ModEntities.INAZUMA_MOB.get(), 5005, 0);
        // With the default scale level the draw uses 0.4 and never 1.6; after setScaleLevel(3) the
        // next draw must use 1.6.
        List<Float> scales = Frames.scales(destroyer);
        assertTrue(scales.contains(0.4F) && !scales.contains(1.6F), scales.toString());
        destroyer.setScaleLevel(3);
        assertTrue(Frames.scales(destroyer).contains(1.6F));
        destroyer.discard();
    }

    @Test
    void aHookDrawsItsLineOnlyWithAnOwner() {
        ShipFishingHookEntity hook = ModEntities.SHIP_FISHING_HOOK.get().create(TestHost.level());
        hook.setPos(5010, 64, 0);
        // Without an owner there is nothing to draw a line to, so no fishing line is asked for
        // until setOwner gives the hook a ship.
        assertFalse(Frames.draw(hook).asked("shincolle_fishing_line"));
        hook.setOwner(Frames.spawn(ModEntities.INAZUMA.get(), 5012, 0));
        assertTrue(Frames.draw(hook).asked("shincolle_fishing_line"));
        hook.owner().discard();
    }

    @Test
    void aSeatedHimeDrawsItsRigging() {
        BattleshipHimeEntity hime = Frames.spawn(ModEntities.BATTLESHIP_HIME.get(), 5020, 0);
        hime.setOwnerUUID(Frames.admiral(5030, 0).getUUID());
        assertFalse(Frames.draw(hime).asked("entitymountbah.png"));
        // Advances to the next tick count that is a multiple of 128, after which the hime is
        // expected to sit on its mount: at tickCount 5 this runs 123 ticks, and at tickCount 0 a
        // full 128.
        TestHost.tick(128 - hime.tickCount % 128);
        assertTrue(hime.seatedOnHimeMount());
        assertTrue(Frames.draw(hime).asked("entitymountbah.png"));
        hime.discard();
    }

    @Test
    void shipyardsLitByWorkAndDeskAreDrawn() {
        BlockPos pos = new BlockPos(5080, 64, 0);
        TestHost.level().setBlockAndUpdate(pos, ModBlocks.SMALL_SHIPYARD.get().defaultBlockState());
        // The plain block state draws the idle texture and ACTIVE=true draws the lit one, both
        // read back from the same block entity.
        assertTrue(Frames.draw(TestHost.level().getBlockEntity(pos)).asked("small_shipyard.png"));
        TestHost.level().setBlockAndUpdate(pos, TestHost.level().getBlockState(pos).setValue(SmallShipyardBlock.ACTIVE, true));
        assertTrue(Frames.draw(TestHost.level().getBlockEntity(pos)).asked("small_shipyard_on.png"));
        // A lone compressed grudge block three blocks west has a block entity but must record
        // nothing, since no large shipyard has been formed around it.
        TestHost.level().setBlockAndUpdate(pos.west(3), ModBlocks.COMPRESSED_GRUDGE_BLOCK.get().defaultBlockState());
        assertEquals(Map.of(), Frames.draw(TestHost.level().getBlockEntity(pos.west(3))).got, "an unformed large shipyard");
        TestHost.level().setBlockAndUpdate(pos.east(2), ModBlocks.ADMIRAL_DESK.get().defaultBlockState());
        assertFalse(Frames.draw(TestHost.level().getBlockEntity(pos.east(2))).got.isEmpty());
    }
}
