/*
 * Extends the vanilla villager with a synced faction byte that is saved under "SCFaction", picks
 * the display name and limits who may trade. A main-hand click on the server opens the NPC dialog
 * instead of the trade screen, and openTrade later reaches the vanilla screen through the parent's
 * interaction. Trades are built from the vanilla profession tables for every level up to the
 * current one, then faction trades are appended. Breeding and golem spawning are blocked while
 * Settlement.ofBase finds a base for the villager, and babies inherit the parent's faction and
 * biome type.
 */
package com.brirera.shincolle.entity.npc;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A vanilla {@link Villager} with a faction: a click opens the NPC dialog,
 * trading is limited to players of the own faction, and faction trades are
 * added on top of the profession trades.
 */
public class EntityFactionVillager extends Villager
{
	/** 0 abyssal, 1 kanmusu (default) */
	private static final EntityDataAccessor<Byte> FACTION = SynchedEntityData.defineId(EntityFactionVillager.class, EntityDataSerializers.BYTE);

	public EntityFactionVillager(EntityType<? extends Villager> type, Level level)
	{
		super(type, level);
	}

	/** spawn helper: faction + profession + biome type */
	public static EntityFactionVillager create(ServerLevel level, BlockPos pos, int faction, ResourceKey<VillagerProfession> prof, int tier)
	{
		// The biome at pos picks the villager type. The tier is clamped to 1..5, so a tier of 7
		// gives level 5 and a tier of 0 gives level 1.
		EntityFactionVillager v = new EntityFactionVillager(com.brirera.shincolle.init.ModNpcs.FACTION_VILLAGER, level);
		v.setFaction((byte) faction);
		ResourceKey<VillagerType> type = VillagerType.byBiome(level.getBiome(pos));
		int lv = Math.max(1, Math.min(5, tier));
		v.setVillagerData(v.getVillagerData().withType(level.registryAccess(), type).withProfession(level.registryAccess(), prof).withLevel(lv));
		// Working villagers get one point above the minimum XP of their level, so the stored XP
		// matches the level just set.
		if (prof != VillagerProfession.NONE && prof != VillagerProfession.NITWIT)
		{
			// xp fitting the level
			v.setVillagerXp(VillagerData.getMinXpPerLevel(lv) + 1);
		}
		return v;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder)
	{
		super.defineSynchedData(builder);
		// New villagers are kanmusu (1) until setFaction runs; this default is also kept on load
		// when no saved value exists.
		builder.define(FACTION, (byte) 1);
	}

	public int getFaction()
	{
		return this.entityData.get(FACTION);
	}

	public void setFaction(int faction)
	{
		this.entityData.set(FACTION, (byte) faction);
	}

	@Override
	public void addAdditionalSaveData(ValueOutput tagOut)
	{
		CompoundTag tag = new CompoundTag();
		// Vanilla data is written first; the faction then goes into a separate compound that
		// LegacyNbt.writeAll passes to the same output.
		super.addAdditionalSaveData(tagOut);
		tag.putByte("SCFaction", (byte) this.getFaction());
		com.brirera.shincolle.compat.LegacyNbt.writeAll(tagOut, tag);
	}

	@Override
	public void readAdditionalSaveData(ValueInput tagIn)
	{
		// The legacy compound is read before the parent consumes the input. The faction is only
		// overwritten when the key exists, so older saves keep the synced default.
		CompoundTag tag = com.brirera.shincolle.compat.LegacyNbt.readAll(tagIn);
		super.readAdditionalSaveData(tagIn);
		if (tag.contains("SCFaction"))
		{
			this.setFaction(tag.getByteOr("SCFaction", (byte) 0));
		}
	}

	/** name by faction (abyssal/kanmusu) and profession */
	protected Component getTypeName()
	{
		// The profession's registry path, for example "farmer", becomes the argument to the
		// faction key; "none" is used when the profession has no key.
		String prof = this.getVillagerData().profession().unwrapKey().map(k -> k.identifier().getPath()).orElse("none");
		return Component.translatable("entity.shincolle.villager." + (this.getFaction() == com.brirera.shincolle.utility.FactionHelper.ABYSSAL ? "abyssal" : "kanmusu"),
				Component.translatable("entity.minecraft.villager." + prof));
	}

	/** right-click opens the NPC dialog instead of the vanilla trade GUI */
	@Override
	public net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player,
			net.minecraft.world.InteractionHand hand)
	{
		ItemStack stack = player.getItemInHand(hand);
		// Spawn eggs and name tags, off-hand clicks, and babies, sleepers or villagers already
		// trading fall through to vanilla handling.
		if (hand == net.minecraft.world.InteractionHand.MAIN_HAND
				&& !stack.is(net.minecraft.world.item.Items.VILLAGER_SPAWN_EGG)
				&& !stack.is(net.minecraft.world.item.Items.NAME_TAG)
				&& this.isAlive() && !this.isTrading() && !this.isSleeping() && !this.isBaby())
		{
			if (!this.level().isClientSide() && player instanceof ServerPlayer sp)
			{
				com.brirera.shincolle.npc.NpcDialog.open(sp, this);
			}
			// SUCCESS is returned on both sides so the click is consumed on the client as well,
			// while the dialog is opened only on the server.
			return net.minecraft.world.InteractionResult.SUCCESS;
		}
		return super.mobInteract(player, hand);
	}

	/** can this player trade with me: creative, else own faction only */
	public boolean tradesWith(Player p)
	{
		// Creative players bypass the check; otherwise the player's faction from FactionHelper
		// must equal this villager's faction.
		return p.isCreative() || com.brirera.shincolle.utility.FactionHelper.faction(p) == this.getFaction();
	}

	/** open the vanilla trade GUI for a player */
	public void openTrade(ServerPlayer p)
	{
		// skip the dialog override and use the vanilla interaction
		super.mobInteract(p, net.minecraft.world.InteractionHand.MAIN_HAND);
	}

	@Override
	public Villager getBreedOffspring(ServerLevel level, net.minecraft.world.entity.AgeableMob other)
	{
		EntityFactionVillager baby = new EntityFactionVillager(com.brirera.shincolle.init.ModNpcs.FACTION_VILLAGER, level);
		// The baby takes this parent's faction and biome type, not the other parent's, then is
		// finalized with the breeding spawn reason.
		baby.setFaction(this.getFaction());
		baby.setVillagerData(baby.getVillagerData().withType(this.getVillagerData().type()));
		baby.finalizeSpawn(level, level.getCurrentDifficultyAt(baby.blockPosition()), EntitySpawnReason.BREEDING, null);
		return baby;
	}

	/**
	 * Off the server thread, return empty offers instead of generating trades there.
	 */
	@Override
	public MerchantOffers getOffers()
	{
		// Only a server-side call from a thread other than the server thread gets an empty,
		// unsaved list; client calls and server-thread calls reach the parent.
		if (!this.level().isClientSide() && this.level().getServer() != null && !this.level().getServer().isSameThread())
		{
			return new MerchantOffers();
		}
		return super.getOffers();
	}

	@Override
	protected void updateTrades(ServerLevel level)
	{
		VillagerData d = this.getVillagerData();
		// Offers that already exist mean this is a level-up, which vanilla handles. The full build
		// below runs only when the list is still empty.
		if (!this.getOffers().isEmpty())
		{
			super.updateTrades(level);
			return;
		}
		// vanilla profession tables for levels 1..current
		net.minecraft.world.entity.npc.villager.VillagerProfession prof = d.profession().value();
		for (int lv = 1; lv <= d.level(); lv++)
		{
			net.minecraft.resources.ResourceKey<net.minecraft.world.item.trading.TradeSet> l = prof.getTrades(lv);
			// A level with no trade table is skipped.
			if (l != null)
			{
				this.addOffersFromTradeSet(level, this.getOffers(), l);
			}
		}
		// faction trades on top; professionless villagers get no faction trades
		if (d.profession().is(VillagerProfession.NONE) || d.profession().is(VillagerProfession.NITWIT))
		{
			return;
		}
		// Each MerchantOffer gives cost, result, max uses, villager XP and price multiplier.
		// Abyssal villagers get four faction offers, including gunpowder for emeralds; others get
		// three, with coal in place of gunpowder and no grudge offer.
		if (this.getFaction() == com.brirera.shincolle.utility.FactionHelper.ABYSSAL)
		{
			this.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 3), new ItemStack(com.brirera.shincolle.init.ModItems.GRUDGE.get(), 12), 12, 5, 0.05F));
			this.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 3), new ItemStack(com.brirera.shincolle.init.ModItems.AMMO.get(), 24), 12, 5, 0.05F));
			this.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 4), com.brirera.shincolle.compat.LegacyItems.stack(com.brirera.shincolle.init.ModItems.HEAVY_AMMO.get(), 8, 0), 12, 5, 0.05F));
			this.getOffers().add(new MerchantOffer(new ItemCost(Items.GUNPOWDER, 10), new ItemStack(Items.EMERALD, 1), 16, 2, 0.05F));
		}
		else
		{
			this.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 3), new ItemStack(com.brirera.shincolle.init.ModItems.AMMO.get(), 24), 12, 5, 0.05F));
			this.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 4), com.brirera.shincolle.compat.LegacyItems.stack(com.brirera.shincolle.init.ModItems.HEAVY_AMMO.get(), 8, 0), 12, 5, 0.05F));
			this.getOffers().add(new MerchantOffer(new ItemCost(Items.COAL, 15), new ItemStack(Items.EMERALD, 1), 16, 2, 0.05F));
		}
	}

	/** Faction villagers never despawn. */
	public boolean removeWhenFarAway(double dist)
	{
		return false;
	}

	/** no breeding while belonging to a settlement base */
	@Override
	public boolean canBreed()
	{
		// Both checks must pass: no settlement base, and the parent's own breeding conditions.
		return com.brirera.shincolle.story.Settlement.ofBase(this) == null && super.canBreed();
	}

	/** no golem spawning while belonging to a settlement base */
	@Override
	public boolean wantsToSpawnGolem(long gameTime)
	{
		return com.brirera.shincolle.story.Settlement.ofBase(this) == null && super.wantsToSpawnGolem(gameTime);
	}
}
