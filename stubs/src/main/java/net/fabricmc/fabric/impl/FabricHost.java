// Stand-in for the Fabric API's own hooks into the game: fires the Fabric callbacks at the points where the
// host posts the matching NeoForge events (the host calls start once the "main" entry points have run).
package net.fabricmc.fabric.impl;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class FabricHost {
    private static boolean bridged;
    /** The player each respawned player replaced (the clone event comes before the respawn event). */
    private static final Map<Player, ServerPlayer> REPLACED = new WeakHashMap<>();

    private FabricHost() {}

    /** The server is starting: its commands are registered, then the starting and started callbacks run. */
    public static void start(MinecraftServer server) {
        bridge();
        // Always passes DEDICATED, even for an integrated server, unlike the Fabric API, which
        // passes the command selection the server was actually built with.
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(), server.registryAccess()::lookup, Commands.CommandSelection.DEDICATED);
        // SERVER_STARTING and SERVER_STARTED fire back to back here, unlike the Fabric API, where
        // STARTING comes before the worlds load and STARTED only once the server is ready to tick.
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    /** The server has stopped and saved. */
    public static void stopped(MinecraftServer server) { ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server); }

    /** A player broke a block (the host calls this after the block is gone). */
    public static void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, blockEntity);
    }

    private static synchronized void bridge() {
        if (bridged) return;
        bridged = true;
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(e.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(e.getServer()));
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (EntityJoinLevelEvent e) -> {
            if (e.getLevel() instanceof ServerLevel level) ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(e.getEntity(), level);
        });
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent e) -> {
            if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(e.getEntity(), e.getSource(), e.getAmount())) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            // The entity's current health goes in as the damage amount, unlike the Fabric API,
            // which passes the damage that was just dealt.
            if (!ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(e.getEntity(), e.getSource(), e.getEntity().getHealth())) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (LivingDeathEvent e) -> ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(e.getEntity(), e.getSource()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.Clone e) -> {
            if (!(e.getEntity() instanceof ServerPlayer fresh) || !(e.getOriginal() instanceof ServerPlayer old)) return;
            REPLACED.put(fresh, old);
            ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(old, fresh, !e.isWasDeath());
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer fresh) ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(REPLACED.remove(fresh), fresh, e.isEndConquered());
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer player)
                ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, payload -> net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, payload), player.getServer());
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer player) ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, player.getServer());
        });
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent e) -> {
            if (e.getLevel() instanceof Level level && !PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, e.getPlayer(), e.getPos(), e.getState(), level.getBlockEntity(e.getPos()))) e.setCanceled(true);
        });
        // This listener is added only when start first runs, so client ticks before any server
        // start reach no END_CLIENT_TICK listener, unlike the Fabric API, which fires it from the
        // first client tick.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance()));
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            if (e.getPlayer() instanceof LocalPlayer player) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, Minecraft.getInstance());
        });
    }
}
