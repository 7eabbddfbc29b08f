/*
 * Fabric entry point shared by both sides. It loads settings, sets up the legacy registries, opens
 * four legacy packet channels, and wires the story, NPC and helper systems into server events and
 * commands. All of this happens once in onInitialize, in a fixed order. The channels it creates
 * are static, so other code can send through them afterwards. Ship death and load events feed
 * OriginalsHelper and CaptainHelper, and the /ship* commands are registered whenever the command
 * callback fires.
 */
package com.brirera.shincolle.proxy;

import com.brirera.shincolle.capability.CapaTeitoku;
import com.brirera.shincolle.capability.IPlayerTeitoku;
import com.brirera.shincolle.command.ShipCmdCommander;
import com.brirera.shincolle.command.ShipCmdGallery;
import com.brirera.shincolle.command.ShipCmdOriginal;
import com.brirera.shincolle.command.ShipCmdRaid;
import com.brirera.shincolle.command.ShipCmdStructure;
import com.brirera.shincolle.compat.ForgeChunkManager;
import com.brirera.shincolle.compat.LegacyRL;
import com.brirera.shincolle.compat.ServerHolder;
import com.brirera.shincolle.compat.Side;
import com.brirera.shincolle.compat.net.SimpleNetworkWrapper;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.handler.GuiHandler;
import com.brirera.shincolle.init.MachineSounds;
import com.brirera.shincolle.init.MaleVoices;
import com.brirera.shincolle.init.ModEntity;
import com.brirera.shincolle.init.ModLegacyBlocks;
import com.brirera.shincolle.init.ModNpcs;
import com.brirera.shincolle.init.ModTileEntities;
import com.brirera.shincolle.network.CommanderPanelPackets;
import com.brirera.shincolle.network.S2CEntitySync;
import com.brirera.shincolle.network.S2CGUIPackets;
import com.brirera.shincolle.network.S2CReactPackets;
import com.brirera.shincolle.network.S2CSpawnParticle;
import com.brirera.shincolle.npc.CaptainHelper;
import com.brirera.shincolle.npc.NpcDialog;
import com.brirera.shincolle.npc.QuestHelper;
import com.brirera.shincolle.story.StoryHelper;
import com.brirera.shincolle.utility.CommanderHelper;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.OriginalsHelper;
import com.brirera.shincolle.utility.RaidHelper;
import com.brirera.shincolle.utility.SafeTick;
import com.brirera.shincolle.utility.TransporterHelper;
import com.brirera.shincolle.worldgen.ModStructures;
import com.brirera.shincolle.worldgen.Territory;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Fabric common entry point: settings, the legacy registries, the legacy packet channels and
 * receivers, the story and helper hooks and the legacy /ship* commands.
 */
public class CommonProxy implements ModInitializer {

    /** Legacy channels: entity sync, particles, GUI data and reactions. */
    public static SimpleNetworkWrapper channelE, channelP, channelG, channelI;

    @Override
    public void onInitialize() {
        ServerHolder.init();
        // Settings come from shincolle.cfg in the loader's config directory. They are loaded
        // before any of the registries below are initialised.
        ConfigHandler.init(FMLPaths.CONFIGDIR.get().resolve("shincolle.cfg").toFile());
        ModEntity.init();
        ModNpcs.init();
        ModLegacyBlocks.init();
        ModTileEntities.init();
        MachineSounds.init();
        MaleVoices.init();
        ForgeChunkManager.init();
        ModStructures.init();
        GuiHandler.init();

        // Each channel is named in the shincolle namespace after its purpose: entity, particle,
        // gui and react. The static fields stay null until this method runs, so nothing can send
        // on them earlier.
        channelE = new SimpleNetworkWrapper(LegacyRL.of("shincolle", "entity"));
        channelP = new SimpleNetworkWrapper(LegacyRL.of("shincolle", "particle"));
        channelG = new SimpleNetworkWrapper(LegacyRL.of("shincolle", "gui"));
        channelI = new SimpleNetworkWrapper(LegacyRL.of("shincolle", "react"));
        // Each channel carries a single message type, so discriminator 0 is reused on all four.
        // Every message is registered for the client side, which is the side that receives it.
        channelE.registerMessage(null, S2CEntitySync.class, S2CEntitySync::new, 0, Side.CLIENT);
        channelP.registerMessage(null, S2CSpawnParticle.class, S2CSpawnParticle::new, 0, Side.CLIENT);
        channelG.registerMessage(null, S2CGUIPackets.class, S2CGUIPackets::new, 0, Side.CLIENT);
        channelI.registerMessage(null, S2CReactPackets.class, S2CReactPackets::new, 0, Side.CLIENT);

        // Server-side receivers and helper hooks are set up only after the channels exist.
        CommanderPanelPackets.initServer();
        NpcDialog.initServer();
        TransporterHelper.initServer();
        QuestHelper.init();
        CaptainHelper.init();
        FactionHelper.init();
        CommanderHelper.init();
        RaidHelper.init();
        StoryHelper.init();
        // OriginalsHelper.tick runs at the end of every server tick, passed through SafeTick under
        // the name originals.
        ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("originals", () -> OriginalsHelper.tick(server)));
        // Every entity loaded into a server level is checked here, and only playable ships reach
        // OriginalsHelper.
        ServerEntityEvents.ENTITY_LOAD.register((e, level) -> { if (e instanceof PlayableShipEntity s) OriginalsHelper.onShipLoaded(s); });
        // Returning false cancels the death. Non-ships always die normally. For a ship, goDown is
        // asked, and a true answer keeps the ship alive; goDown is never called for other
        // entities.
        ServerLivingEntityEvents.ALLOW_DEATH.register((e, src, amount) -> !(e instanceof PlayableShipEntity s) || !OriginalsHelper.goDown(s, src));
        // After a ship dies, OriginalsHelper is told first. CaptainHelper.onDefeated follows only
        // when that ship was a captain.
        ServerLivingEntityEvents.AFTER_DEATH.register((e, src) -> { if (e instanceof PlayableShipEntity s) { OriginalsHelper.onShipFallen(s); if (s.isCaptain()) CaptainHelper.onDefeated(s); } });
        // Territory starts while the server is starting, before its first tick.
        ServerLifecycleEvents.SERVER_STARTING.register(Territory::start);
        // The commander record goes with the player into the respawned body.
        ServerPlayerEvents.COPY_FROM.register((from, to, alive) -> ((IPlayerTeitoku) to).shincolle$setCapa(CapaTeitoku.getTeitokuCapability(from)));
        // Runs each time the callback fires and registers all five commands on that dispatcher.
        // ShipCmdStructure uses a static register method, while the other four register through
        // new instances.
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> {
            new ShipCmdCommander().register(dispatcher);
            new ShipCmdGallery().register(dispatcher);
            new ShipCmdOriginal().register(dispatcher);
            new ShipCmdRaid().register(dispatcher);
            ShipCmdStructure.register(dispatcher);
        });
    }
}
