// Stand-in for the game API: the client. Built by the host for single player: it posts the client registration
// events, bakes the models and renderers, and joins the server's overworld with a local player. It runs one tick and
// frame after each server tick: the screen, the keys, the block entities (their client tickers) and the particles tick;
// a frame poses every entity and block entity through its renderer, with drawing doing nothing.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class Minecraft implements java.util.concurrent.Executor {
    private static Minecraft instance;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final net.minecraft.client.gui.Gui gui = new net.minecraft.client.gui.Gui();
    public final ParticleEngine particleEngine = new ParticleEngine(null);
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    private Entity cameraEntity;
    private final MinecraftServer singleplayerServer;
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final net.minecraft.client.renderer.item.ItemModelResolver itemModelResolver = new net.minecraft.client.renderer.item.ItemModelResolver();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(itemRenderer, entityModels);
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(entityModels);
    /**
     * The GUI size is fixed at 427 by 240 here, where the game takes it from the window and the
     * GUI scale.
     */
    private final int guiWidth = 427;
    private final int guiHeight = 240;
    private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window(guiWidth, guiHeight);

    public Minecraft(MinecraftServer server, IEventBus modBus) {
        instance = this;
        singleplayerServer = server;
        modBus.post(new RegisterParticleProvidersEvent(particleEngine));
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new net.neoforged.neoforge.client.event.RegisterClientExtensionsEvent());
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(entityModels));
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        // The returned future is already complete, so renderers are rebuilt before the constructor
        // goes on, unlike the game, where a reload finishes later.
        reloadResourcePacks();
        joinSingleplayer();
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            if (event.getServer() == singleplayerServer && player != null) runTick(true);
        });
    }

    /** Joins the server's overworld with the local player; its end of the connection is ready before the server places the player, so what is sent at login arrives. */
    public void joinSingleplayer() {
        MinecraftServer server = singleplayerServer;
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        level = new ClientLevel(server.overworld());
        particleEngine.setLevel(level);
        player = new LocalPlayer(level, profile);
        level.addFreshEntity(player);
        cameraEntity = player;
        gameMode = new MultiPlayerGameMode(() -> server.getPlayerList().getPlayer(profile.getId()));
        LocalPlayer local = player;
        NetworkRegistry.clientPlayers = serverPlayer -> serverPlayer.getUUID().equals(local.getUUID()) ? local : null;
        NetworkRegistry.serverPlayer = () -> server.getPlayerList().getPlayer(local.getUUID());
        server.getPlayerList().placeNewPlayer(new ServerPlayer(server, server.overworld(), profile));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    public static Minecraft getInstance() { return instance; }

    public final java.io.File gameDirectory = net.neoforged.fml.loading.FMLPaths.GAMEDIR.get().toFile();
    private final com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget = new com.mojang.blaze3d.pipeline.RenderTarget(guiWidth, guiHeight);

    public com.mojang.blaze3d.pipeline.RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    /** No loading overlay is ever shown by the stand-in. */
    @org.jetbrains.annotations.Nullable public net.minecraft.client.gui.screens.Overlay getOverlay() { return null; }

    /** Closes the game: the integrated server stops with it. */
    public void stop() { singleplayerServer.halt(false); }

    /** Rebuilds the entity and block entity renderers from the registered layers and providers. */
    public java.util.concurrent.CompletableFuture<Void> reloadResourcePacks() {
        entityRenderDispatcher.onResourceManagerReload();
        blockEntityRenderDispatcher.onResourceManagerReload();
        net.fabricmc.fabric.api.resource.ResourceManagerHelper.get(net.minecraft.server.packs.PackType.CLIENT_RESOURCES).reload(getResourceManager());
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    /**
     * A null screen just clears the screen here, while the game opens the title screen when there
     * is no level.
     */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, guiWidth, guiHeight);
        }
    }

    /** One client tick: the tick events around the screen, the level's block entities (their client tickers) and the particles. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        else if (player != null) handleKeybinds();
        // Entities get no client tick here; only block entities do, unlike the game, which also
        // ticks the level's entities.
        if (level != null) level.tickBlockEntities();
        particleEngine.tick();
        soundManager.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One tick and one frame: every entity and block entity in view is posed through its renderer, then the HUD and screen. */
    public void runTick(boolean renderLevel) {
        tick();
        // The partial tick is always 1, so every lerp below yields the entity's current position
        // rather than a point between its last two ticks.
        DeltaTracker delta = DeltaTracker.ONE;
        float partialTick = delta.getGameTimeDeltaPartialTick(true);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(delta));
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate();
        if (renderLevel && level != null && cameraEntity != null) {
            Camera camera = gameRenderer.getMainCamera();
            camera.setup(level, cameraEntity, false, false, partialTick);
            entityRenderDispatcher.prepare(camera, null);
            NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(camera.getFluidInCamera(), 192.0F, 0.0F));
            Vec3 view = camera.getPosition();
            PoseStack pose = new PoseStack();
            for (Entity entity : level.entitiesForRendering()) {
                if (entity == cameraEntity) continue;
                double x = Mth.lerp(partialTick, entity.xOld, entity.getX()) - view.x;
                double y = Mth.lerp(partialTick, entity.yOld, entity.getY()) - view.y;
                double z = Mth.lerp(partialTick, entity.zOld, entity.getZ()) - view.z;
                // Every entity is posed at full brightness, whereas the game passes the light at
                // the entity's position.
                entityRenderDispatcher.render(entity, x, y, z, Mth.lerp(partialTick, entity.yRotO, entity.getYRot()), partialTick, pose, buffers, 0xF000F0);
            }
            for (BlockEntity blockEntity : level.blockEntities()) {
                pose.pushPose();
                pose.translate(blockEntity.getBlockPos().getX() - view.x, blockEntity.getBlockPos().getY() - view.y, blockEntity.getBlockPos().getZ() - view.z);
                blockEntityRenderDispatcher.render(blockEntity, partialTick, pose, buffers);
                pose.popPose();
            }
            net.minecraft.client.renderer.state.level.LevelRenderState levelState = new net.minecraft.client.renderer.state.level.LevelRenderState();
            levelState.cameraRenderState.pos = view;
            levelState.worldPartialTicks = partialTick;
            net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(
                    new net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.LevelRenderContext(levelState, pose, net.minecraft.client.renderer.SubmitNodeCollector.DISCARDING));
        }
        GuiGraphics graphics = new GuiGraphics(this, buffers, guiWidth, guiHeight);
        if (!options.hideGui) {
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, delta));
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, delta));
            net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.render(
                    new net.minecraft.client.gui.GuiGraphicsExtractor(guiWidth, guiHeight, new net.minecraft.client.renderer.state.gui.GuiRenderState()), delta);
        }
        if (screen != null) {
            screen.render(graphics, 0, 0, partialTick);
            screen.extractRenderState(new net.minecraft.client.gui.GuiGraphicsExtractor(guiWidth, guiHeight, new net.minecraft.client.renderer.state.gui.GuiRenderState()), 0, 0, partialTick);
        }
        buffers.endBatch();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(delta));
    }

    /** The vanilla keys: hotbar slots select, attack/use/pick post the interaction event (a cancelled one may swing). */
    private void handleKeybinds() {
        // Only the hotbar, attack, use and pick keys are acted on here; the inventory, drop, chat
        // and other keys are never read, unlike the game.
        for (int i = 0; i < 9; i++) while (options.keyHotbarSlots[i].consumeClick()) player.getInventory().selected = i;
        while (options.keyAttack.consumeClick()) interactionKey(InputEvent.InteractionKeyMappingTriggered.Kind.ATTACK, InteractionHand.MAIN_HAND);
        while (options.keyUse.consumeClick()) {
            for (InteractionHand hand : InteractionHand.values()) if (interactionKey(InputEvent.InteractionKeyMappingTriggered.Kind.USE, hand)) break;
        }
        while (options.keyPickItem.consumeClick()) interactionKey(InputEvent.InteractionKeyMappingTriggered.Kind.PICK_BLOCK, InteractionHand.MAIN_HAND);
    }

    private boolean interactionKey(InputEvent.InteractionKeyMappingTriggered.Kind kind, InteractionHand hand) {
        InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(kind, hand));
        if (event.isCanceled() && event.shouldSwingHand() && kind != InputEvent.InteractionKeyMappingTriggered.Kind.PICK_BLOCK) player.swing(hand);
        return event.isCanceled();
    }

    /** Leaves the world: the logging-out event, then the client's level and player (and the server's player) are gone. */
    public void disconnect() {
        if (player == null) return;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        setScreen(null);
        ServerPlayer serverPlayer = singleplayerServer.getPlayerList().getPlayer(player.getUUID());
        if (serverPlayer != null) singleplayerServer.getPlayerList().remove(serverPlayer);
        particleEngine.setLevel(null);
        level = null;
        player = null;
        cameraEntity = null;
    }

    public boolean isPaused() { return screen != null && screen.isPauseScreen(); }

    public com.mojang.blaze3d.platform.Window getWindow() { return window; }

    public Entity getCameraEntity() { return cameraEntity; }

    public void setCameraEntity(Entity entity) { cameraEntity = entity; }

    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }

    public net.minecraft.client.multiplayer.ClientPacketListener getConnection() { return player == null ? null : player.connection; }

    public boolean isLocalServer() { return singleplayerServer != null; }

    public DeltaTracker getDeltaTracker() { return DeltaTracker.ONE; }

    /**
     * The task always runs at once on the calling thread; the game queues a task from another
     * thread to run on its own thread.
     */
    public void execute(Runnable task) { task.run(); }

    public SoundManager getSoundManager() { return soundManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public EntityModelSet getEntityModels() { return entityModels; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }

    public ItemRenderer getItemRenderer() { return itemRenderer; }

    public net.minecraft.client.renderer.item.ItemModelResolver getItemModelResolver() { return itemModelResolver; }

    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() { return net.minecraft.server.packs.resources.ResourceManager.CLIENT_RESOURCES; }
}
