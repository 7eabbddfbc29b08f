/*
 * Runs once when NeoForge constructs the mod and connects every part of it to the loader. First it
 * gives the mod bus to each registry holder. Then it attaches listeners for capabilities,
 * networking, logistics and the material pack finder, and puts a loot listener on the game-wide
 * bus. Last it registers fourteen config specs: twelve server, one client and one common, each
 * under its own file name. Nothing here runs game logic; the listeners only take effect when their
 * events fire later.
 */
package com.brirera.shincolle;

import com.brirera.shincolle.compat.MaterialCompatibilityPack;
import com.brirera.shincolle.config.HostileAttributeConfig;
import com.brirera.shincolle.config.HostileSpawnConfig;
import com.brirera.shincolle.config.LogisticsConfig;
import com.brirera.shincolle.config.MarriageRingConfig;
import com.brirera.shincolle.config.MaterialCompatibilityConfig;
import com.brirera.shincolle.config.ShinColleConfigs;
import com.brirera.shincolle.config.ShipAttributeConfig;
import com.brirera.shincolle.config.ShipConstructionConfig;
import com.brirera.shincolle.config.ShipLifecycleConfig;
import com.brirera.shincolle.config.ShipPresentationConfig;
import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.config.ShipTaskConfig;
import com.brirera.shincolle.config.ShipTeamConfig;
import com.brirera.shincolle.config.ShipVisualConfig;
import com.brirera.shincolle.config.VolcanoCoreConfig;
import com.brirera.shincolle.entity.task.ShipLogistics;
import com.brirera.shincolle.init.ModBlockEntities;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModCapabilities;
import com.brirera.shincolle.init.ModCreativeTabs;
import com.brirera.shincolle.init.ModDataComponents;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModFeatures;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.init.ModMenus;
import com.brirera.shincolle.init.ModParticles;
import com.brirera.shincolle.init.ModRecipeSerializers;
import com.brirera.shincolle.init.ModSounds;
import com.brirera.shincolle.loot.ShipChestLoot;
import com.brirera.shincolle.network.ShinColleNetwork;
import com.brirera.shincolle.player.AdmiralCapabilities;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

/** The NeoForge entry point: registers each part of the mod on the mod bus. */
@Mod("shincolle")
public final class ShinColle {
    public ShinColle(IEventBus modBus, ModContainer container) {
        // Every holder gets the same mod bus, and each register call finishes here at
        // construction. Later stages only run when the bus fires its events.
        ModDataComponents.register(modBus);
        ModSounds.register(modBus);
        ModBlocks.register(modBus);
        ModItems.register(modBus);
        ModEntities.register(modBus);
        ModFeatures.register(modBus);
        ModBlockEntities.register(modBus);
        ModMenus.register(modBus);
        ModParticles.register(modBus);
        ModRecipeSerializers.register(modBus);
        ModCreativeTabs.register(modBus);
        AdmiralCapabilities.register(modBus);
        // A method reference passed to addListener is called later, when the bus posts an event of
        // the type named by the method's parameter. It is not called now. All four listeners here
        // are on the mod bus.
        modBus.addListener(ModCapabilities::register);
        modBus.addListener(ShinColleNetwork::register);
        modBus.addListener(ShipLogistics::register);
        modBus.addListener(MaterialCompatibilityPack::addPackFinder);
        // This listener goes on NeoForge.EVENT_BUS, the game bus, and not on the mod bus, because
        // loot tables are loaded while the game runs rather than during mod setup.
        NeoForge.EVENT_BUS.addListener(ShipChestLoot::onLootTableLoad);
        // SERVER configs are loaded per world when a server starts and are synced to joining
        // clients, so these values follow the server a player joins.
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, ShipRuntimeConfig.SPEC, "shincolle-runtime-server.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, ShipAttributeConfig.SPEC, "shincolle-attributes-server.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, ShipConstructionConfig.SPEC, "shincolle-construction-server.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, ShipLifecycleConfig.SPEC, "shincolle-lifecycle-server.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, ShipPresentationConfig.SPEC, "shincolle-presentation-server.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, ShipTaskConfig.SPEC, "shincolle-tasks-server.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, ShipTeamConfig.SPEC, "shincolle-team-server.toml");
        // The visual settings are the only CLIENT config, so each player keeps their own copy and
        // no server can override it.
        ShinColleConfigs.register(container, ModConfig.Type.CLIENT, ShipVisualConfig.SPEC, "shincolle-visual-client.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, HostileAttributeConfig.SPEC, "shincolle-hostile-server.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, HostileSpawnConfig.SPEC, "shincolle-spawning-server.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, LogisticsConfig.SPEC, "shincolle-logistics-server.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, MarriageRingConfig.SPEC, "shincolle-ring-server.toml");
        // The material settings are the only COMMON config, loaded on both sides at startup,
        // before any world exists.
        ShinColleConfigs.register(container, ModConfig.Type.COMMON, MaterialCompatibilityConfig.SPEC, "shincolle-materials-common.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, VolcanoCoreConfig.SPEC, "shincolle-volcano-server.toml");
    }
}
