// Stand-in for the game API (newer package of the villager): a villager with a profession, trades and experience.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class Villager extends net.minecraft.world.entity.npc.Villager implements Merchant {
    private VillagerData villagerData = new VillagerData(VillagerType.holder(VillagerType.PLAINS), VillagerProfession.holder(VillagerProfession.NONE), 1);
    private int villagerXp;
    private int unhappyCounter;
    @Nullable private MerchantOffers offers;
    @Nullable private Player tradingPlayer;
    private final Brain<Villager> brain = new Brain<>();

    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }

    public VillagerData getVillagerData() { return villagerData; }

    public void setVillagerData(VillagerData data) {
        if (villagerData.profession() != data.profession()) offers = null;
        villagerData = data;
    }

    @Override public int getVillagerXp() { return villagerXp; }

    public void setVillagerXp(int xp) { villagerXp = xp; }

    /** Ticks left of the head shake after a refused trade. */
    public int getUnhappyCounter() { return unhappyCounter; }

    @Override
    public void tick() {
        super.tick();
        if (unhappyCounter > 0) unhappyCounter--;
    }

    @Override public void overrideXp(int xp) { villagerXp = xp; }

    public Brain<Villager> getBrain() { return brain; }

    /** The trades, filled by updateTrades the first time on the server. */
    @Override
    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            if (level() instanceof ServerLevel server) updateTrades(server);
        }
        return offers;
    }

    @Override public void overrideOffers(MerchantOffers offers) { this.offers = offers; }

    /** Adds the trades of the villager's profession and level (the stand-in's professions trade nothing). */
    protected void updateTrades(ServerLevel level) {}

    @Override public void setTradingPlayer(@Nullable Player player) { tradingPlayer = player; }

    @Override @Nullable public Player getTradingPlayer() { return tradingPlayer; }

    public boolean isTrading() { return tradingPlayer != null; }

    /** Adds fresh copies of the offers of the registered trade set (none when no data registers it). */
    protected void addOffersFromTradeSet(ServerLevel level, MerchantOffers offers, net.minecraft.resources.ResourceKey<net.minecraft.world.item.trading.TradeSet> key) {
        level.registryAccess().registryOrThrow(net.minecraft.world.item.trading.TradeSet.REGISTRY).getOptional(key).ifPresent(set -> {
            for (MerchantOffer o : set.offers()) offers.add(new MerchantOffer(o.getItemCostA(), o.getItemCostB(), o.getResult().copy(), o.getMaxUses(), o.getXp(), o.getPriceMultiplier()));
        });
    }

    /**
     * Only counts the use and adds xp; the game's villager may also schedule a level-up and drops
     * experience orbs.
     */
    @Override public void notifyTrade(MerchantOffer offer) {
        offer.increaseUses();
        villagerXp += offer.getXp();
    }

    @Override public void notifyTradeUpdated(ItemStack stack) {}

    @Override public boolean showProgressBar() { return true; }

    @Override public boolean isClientSide() { return level().isClientSide(); }

    /** A player with no villager trading starts trading if it has trades; one with none to offer shakes its head. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!isAlive() || tradingPlayer != null || isBaby()) return super.mobInteract(player, hand);
        if (getOffers().isEmpty()) {
            unhappyCounter = 40;
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        if (!level().isClientSide()) openTradingScreen(player, getDisplayName(), villagerData.level());
        return InteractionResult.sidedSuccess(level().isClientSide());
    }

    /**
     * Only age counts here; the game's villager also needs enough food to breed.
     */
    @Override public boolean canBreed() { return !isBaby(); }

    /**
     * Fixed false here, unlike the game, where villagers can summon golems.
     */
    public boolean wantsToSpawnGolem(long gameTime) { return false; }

    @Override
    @SuppressWarnings("unchecked")
    public Villager getBreedOffspring(ServerLevel level, AgeableMob otherParent) {
        // The baby takes this parent's type; the game picks it from the biome or at random from
        // either parent.
        Villager baby = new Villager((EntityType<? extends Villager>) getType(), level);
        baby.setVillagerData(baby.getVillagerData().withType(villagerData.type()));
        return baby;
    }

    /**
     * Offers, gossip and food level are not saved, unlike the game's villager.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        CompoundTag data = new CompoundTag();
        villagerData.type().unwrapKey().ifPresent(k -> data.putString("type", k.location().toString()));
        villagerData.profession().unwrapKey().ifPresent(k -> data.putString("profession", k.location().toString()));
        data.putInt("level", villagerData.level());
        tag.put("VillagerData", data);
        tag.putInt("Xp", villagerXp);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Type is not read back, so a loaded villager keeps its default plains type, unlike the
        // game.
        CompoundTag data = tag.getCompound("VillagerData");
        VillagerData read = villagerData.withLevel(data.getIntOr("level", 1));
        if (data.contains("profession")) read = read.withProfession(VillagerProfession.holder(net.minecraft.resources.ResourceKey.create(VillagerProfession.REGISTRY,
                net.minecraft.resources.ResourceLocation.parse(data.getStringOr("profession", "minecraft:none")))));
        villagerData = read;
        villagerXp = tag.getIntOr("Xp", 0);
    }
}
