/*
 * Registers legacy blocks and items straight into the vanilla registries and stores most results
 * in static fields of ModBlocks and ModItems. init runs the whole sequence. reg builds each block
 * through LegacyBlockSetup and registers a BasicItemBlock under the same id, while item registers
 * a BasicItem under its legacy name. Ids are shincolle: plus the lower-cased legacy name, so names
 * must stay unique after lower-casing.
 */
package com.brirera.shincolle.init;

import com.brirera.shincolle.block.BasicItemBlock;
import com.brirera.shincolle.block.BlockCommandPost;
import com.brirera.shincolle.block.BlockFlightStation;
import com.brirera.shincolle.block.BlockFloodlight;
import com.brirera.shincolle.block.BlockHealingCapsule;
import com.brirera.shincolle.block.BlockResonite;
import com.brirera.shincolle.block.BlockStasisCapsule;
import com.brirera.shincolle.block.BlockStasisGlass;
import com.brirera.shincolle.block.BlockTeleporter;
import com.brirera.shincolle.block.BlockTransporter;
import com.brirera.shincolle.compat.LegacyBlockSetup;
import com.brirera.shincolle.compat.LegacyRL;
import com.brirera.shincolle.item.AdmiralCannon;
import com.brirera.shincolle.item.BasicItem;
import com.brirera.shincolle.item.CommanderLog;
import com.brirera.shincolle.item.FactionOrders;
import com.brirera.shincolle.item.HangarPlan;
import com.brirera.shincolle.item.MachineRemote;
import com.brirera.shincolle.item.MovePlan;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Registers the blocks (with their items) and items that only the legacy code has, into the
 * ModBlocks and ModItems fields. The blocks both generations have are ModBlocks' holders.
 */
public final class ModLegacyBlocks {
    private ModLegacyBlocks() {}

    /** Runs once from CommonProxy, before ModTileEntities.init(). */
    public static void init() {
        // Each reg call registers both a block and its item under one id.
        ModBlocks.BlockCommandPost = reg("BlockCommandPost", BlockCommandPost::new);
        ModBlocks.BlockFlightStation = reg("BlockFlightStation", BlockFlightStation::new);
        ModBlocks.BlockFloodlight = reg("BlockFloodlight", BlockFloodlight::new);
        ModBlocks.BlockHealingCapsule = reg("BlockHealingCapsule", BlockHealingCapsule::new);
        // The three resonite variants come from separate factory methods of the same class.
        ModBlocks.BlockResonite = reg("BlockResonite", BlockResonite::storage);
        ModBlocks.BlockResoniteOre = reg("BlockResoniteOre", BlockResonite::ore);
        ModBlocks.BlockDeepslateResoniteOre = reg("BlockDeepslateResoniteOre", BlockResonite::deepslateOre);
        ModBlocks.BlockStasisCapsule = reg("BlockStasisCapsule", () -> new BlockStasisCapsule(false));
        // The gold capsule is registered but not stored in a field, so it can be reached only
        // through the registry; the same holds for the transporter and the faction orders item.
        reg("BlockStasisCapsuleGold", () -> new BlockStasisCapsule(true));
        ModBlocks.BlockStasisGlass = reg("BlockStasisGlass", BlockStasisGlass::new);
        ModBlocks.BlockTeleporter = reg("BlockTeleporter", BlockTeleporter::new);
        reg("BlockTransporter", BlockTransporter::new);

        // Only the crystal gets an explicit name here; passing null leaves the item's own legacy
        // name in place, and that name becomes the registry id.
        ModItems.ResoniteCrystal = item(new BasicItem(), "ResoniteCrystal");
        ModItems.AdmiralCannon = item(new AdmiralCannon(), null);
        ModItems.CommanderLog = item(new CommanderLog(), null);
        ModItems.HangarPlan = item(new HangarPlan(), null);
        ModItems.MachineRemote = item(new MachineRemote(), null);
        ModItems.MovePlan = item(new MovePlan(), null);
        item(new FactionOrders(), null);
    }

    /** id shincolle:<legacy name in lower case>, e.g. shincolle:blockcommandpost */
    private static Identifier id(String name) {
        return LegacyRL.of("shincolle", name.toLowerCase(Locale.ROOT));
    }

    private static Block reg(String name, Supplier<? extends Block> factory) {
        // One id names the block, its translation key block.shincolle.<path>, and its block item.
        Identifier id = id(name);
        Block block = Registry.register(BuiltInRegistries.BLOCK, id,
                LegacyBlockSetup.build(id, "block.shincolle." + id.getPath(), factory));
        // The block item wraps the block instance just registered, so it has to follow the block
        // registration.
        Registry.register(BuiltInRegistries.ITEM, id, new BasicItemBlock(block));
        return block;
    }

    private static Item item(BasicItem item, String name) {
        if (name != null) item.setUnlocalizedName(name);
        // The id is read after the optional rename, so a non-null name decides the registry id.
        return Registry.register(BuiltInRegistries.ITEM, id(item.getLegacyName()), item);
    }
}
