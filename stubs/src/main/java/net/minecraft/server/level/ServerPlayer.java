// Stand-in for the game API: a player connected to the server, in one of its levels.
// Also does what the project's mixin ServerPlayerFriendlyMixin injects at the head of its hurt: a friendly hit ends there.
// What it rides its client's player rides too, in the same tick (the game's passenger packet).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;
import io.netty.buffer.Unpooled;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerPlayer extends Player implements CommandSource, com.brirera.shincolle.compat.inject.ServerPlayerExt {
    public final MinecraftServer server;
    /** The system messages this player was sent (its chat), oldest first. */
    public final List<Component> messages = new ArrayList<>();
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private int containerCounter;

    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) { this(server, level, profile); }

    public MinecraftServer getServer() { return server; }

    public boolean setGameMode(GameType gameMode) { return this.gameMode.changeGameModeForPlayer(gameMode); }

    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    /** Moves the player, into another level if given one (the changed-dimension event follows then). */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        if (level != from) {
            from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            setLevel(level);
            moveTo(x, y, z, yRot, xRot);
            level.addFreshEntity(this);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
        } else {
            moveTo(x, y, z, yRot, xRot);
        }
    }

    public ServerLevel serverLevel() { return level(); }

    /** Newer shape: the player's game mode. */
    public GameType gameMode() { return gameMode.getGameModeForPlayer(); }

    private final java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.item.crafting.Recipe<?>>> knownRecipes = new java.util.HashSet<>();

    /** Unlocks the recipes in the recipe book; the number newly known. */
    public int awardRecipesByKey(java.util.List<net.minecraft.resources.ResourceKey<net.minecraft.world.item.crafting.Recipe<?>>> keys) {
        int added = 0;
        for (var key : keys) if (knownRecipes.add(key)) added++;
        return added;
    }

    /** Newer shape: the player moves (it is not remade in another level). */
    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, java.util.Set<net.minecraft.world.entity.Relative> relatives, float yRot, float xRot, boolean setCamera) {
        if (relatives.contains(net.minecraft.world.entity.Relative.X)) x += getX();
        if (relatives.contains(net.minecraft.world.entity.Relative.Y)) y += getY();
        if (relatives.contains(net.minecraft.world.entity.Relative.Z)) z += getZ();
        if (relatives.contains(net.minecraft.world.entity.Relative.Y_ROT)) yRot += getYRot();
        if (relatives.contains(net.minecraft.world.entity.Relative.X_ROT)) xRot += getXRot();
        teleportTo(level, x, y, z, yRot, xRot);
        return true;
    }

    @Override
    public boolean startRiding(net.minecraft.world.entity.Entity vehicle, boolean force) {
        if (!super.startRiding(vehicle, force)) return false;
        Player client = NetworkRegistry.clientPlayers.apply(this);
        if (client != null) client.startRiding(vehicle, true);
        return true;
    }

    @Override
    public void removeVehicle() {
        net.minecraft.world.entity.Entity vehicle = getVehicle();
        super.removeVehicle();
        Player client = NetworkRegistry.clientPlayers.apply(this);
        if (client != null && vehicle != null && client.getVehicle() == vehicle) client.stopRiding();
    }

    /** ServerPlayerFriendlyMixin (at hurtServer's head; hurtServer reaches hurt here): a hit FactionHelper calls friendly does nothing. */
    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (com.brirera.shincolle.utility.FactionHelper.friendlyHit(this, source)) return false;
        return super.hurt(source, amount);
    }

    /** A server player is always in a server level (the newer game gives it that type). */
    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    /** The player's tick, between the pre and post player tick events. */
    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    @Override
    public boolean hasPermissions(int level) { return server.getProfilePermissions(getGameProfile()) >= level; }

    @Override
    public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, data -> {}); }

    /** Opens the provider's menu; the extra data goes with it to the client, which makes its menu from it. */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), level().registryAccess());
        extraDataWriter.accept(data);
        containerMenu = menu;
        NetworkRegistry.openMenuOnClient(this, menu, data, provider.getDisplayName());
        return OptionalInt.of(containerCounter);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), server.getProfilePermissions(getGameProfile()),
                getName().getString(), getDisplayName(), server, this);
    }

    @Override public void sendSystemMessage(Component message) { messages.add(message); }

    public void sendSystemMessage(Component message, boolean overlay) { messages.add(message); }

    @Override public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    @Override public boolean acceptsSuccess() { return true; }

    @Override public boolean acceptsFailure() { return true; }

    @Override public boolean shouldInformAdmins() { return true; }
}
