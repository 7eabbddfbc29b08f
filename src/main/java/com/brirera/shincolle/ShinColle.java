package com.brirera.shincolle;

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

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

/** The NeoForge entry point: registers each part of the mod on the mod bus. */
@Mod("shincolle")
public final class ShinColle {
    public ShinColle(IEventBus modBus, ModContainer container) {
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, ShipRuntimeConfig.SPEC, "shincolle-runtime-server.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, ShipAttributeConfig.SPEC, "shincolle-attributes-server.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, ShipConstructionConfig.SPEC, "shincolle-construction-server.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, ShipLifecycleConfig.SPEC, "shincolle-lifecycle-server.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, ShipPresentationConfig.SPEC, "shincolle-presentation-server.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, ShipTaskConfig.SPEC, "shincolle-tasks-server.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, ShipTeamConfig.SPEC, "shincolle-team-server.toml");
        ShinColleConfigs.register(container, ModConfig.Type.CLIENT, ShipVisualConfig.SPEC, "shincolle-visual-client.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, HostileAttributeConfig.SPEC, "shincolle-hostile-server.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, HostileSpawnConfig.SPEC, "shincolle-spawning-server.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, LogisticsConfig.SPEC, "shincolle-logistics-server.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, MarriageRingConfig.SPEC, "shincolle-ring-server.toml");
        ShinColleConfigs.register(container, ModConfig.Type.COMMON, MaterialCompatibilityConfig.SPEC, "shincolle-materials-common.toml");
        ShinColleConfigs.register(container, ModConfig.Type.SERVER, VolcanoCoreConfig.SPEC, "shincolle-volcano-server.toml");
    }
}
