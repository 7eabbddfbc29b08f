/*
 * A civilian NPC whose packed look is always forced to the scientist role, who drifts back to a
 * remembered lab position, opens a dialog on a main-hand right-click and acts as a villager-style
 * Merchant. openTrade builds a fresh offer list, records the player as trading partner and opens
 * the trading screen. aiStep clears that partner once they die or move away. The lab position is
 * written under "SCLab" and read back in load.
 */
package com.brirera.shincolle.entity.soldier;

import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntity;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.npc.NpcDialog;
import com.brirera.shincolle.npc.QuestHelper;
import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A civilian scientist NPC who stays near his lab, opens a dialog on
 * right-click and trades crystals and supplies as a {@link Merchant}.
 */
public class EntityScientist extends EntitySoldierMob implements Merchant {

	/**
	 * Lab anchor. Null means none: getLab then falls back to the current block position, and
	 * aiStep skips the return-home logic.
	 */
	private BlockPos lab;
	/**
	 * The current trading partner; stillValid compares against it by identity, and aiStep clears
	 * it.
	 */
	private Player trading;
	/**
	 * Starts empty, is replaced as a whole by each openTrade call and is not saved.
	 */
	private MerchantOffers offers = new MerchantOffers();

	public EntityScientist(EntityType<? extends EntityScientist> type, Level world) {
		super(type, world);
	}

	public EntityScientist(Level world) {
		this(ModEntity.type(EntityScientist.class), world);
	}

	public void setLab(BlockPos lab) {
		this.lab = lab;
	}

	public BlockPos getLab() {
		return lab == null ? blockPosition() : lab;
	}

	public int faction() {
		// Reads the faction field of the packed look; tradesWith and openTrade compare against it.
		return SoldierLook.get(getLook(), SoldierLook.FACTION);
	}

	/** Forces the scientist's look fields; the accessory depends on look field 1. */
	private static long scientist(long look) {
		// Role and mark are overwritten whatever the incoming look holds; gear is then chosen from
		// gender, officer gear for male and none otherwise.
		look = SoldierLook.set(look, SoldierLook.ROLE, SoldierLook.ROLE_SCIENTIST);
		look = SoldierLook.set(look, SoldierLook.MARK, 0);
		return SoldierLook.set(look, SoldierLook.GEAR,
				SoldierLook.get(look, SoldierLook.GENDER) == SoldierLook.MALE ? SoldierLook.GEAR_OFFICER : SoldierLook.GEAR_NONE);
	}

	@Override
	public void setLookWorldgen(long look) {
		super.setLookWorldgen(scientist(look));
		// The name is built from the look as passed in, not from the rewritten value that
		// scientist returns.
		setCustomName(Component.translatable("entity.shincolle.scientist.title",
				SoldierNames.get(look)));
	}

	@Override
	public void setLook(long look) {
		super.setLook(scientist(look));
		setCustomName(Component.translatable("entity.shincolle.scientist.title",
				SoldierNames.get(look)));
	}

	/* a civilian never surrenders; he bites back instead */
	@Override
	protected boolean canSurrender() {
		return false;
	}

	/* stays in peaceful difficulty */
	@Override
	public boolean shouldDespawnInPeaceful() {
		return false;
	}

	/**
	 * When struck by a nearby attacker he sometimes punches back and
	 * knocks the attacker away.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Retaliation is only considered when the hit landed and he is still alive.
		boolean hurt = super.hurtServer(level, source, amount);
		if (hurt && this.isAlive() && source.getEntity() instanceof net.minecraft.world.entity.LivingEntity by) {
			// The attacker must be within 3.2 blocks (compared squared, 10.24), and nextInt(100)
			// below 35 gives a 35 percent chance.
			if (by.distanceToSqr(this) < 3.2D * 3.2D && this.random.nextInt(100) < PUNCH_CHANCE) {
				this.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
				by.hurtServer(level, this.damageSources().mobAttack(this), 2.0F);
				// The push points along the horizontal line from him to the attacker; for dx 3 and
				// dz 4, len is 5 and the push is (0.3, 0.15, 0.4).
				double dx = by.getX() - this.getX();
				double dz = by.getZ() - this.getZ();
				// Clamping len at 0.1 avoids dividing by zero when the attacker stands at the same
				// x and z.
				double len = Math.max(0.1D, Math.sqrt(dx * dx + dz * dz));
				by.push(dx / len * 0.5D, 0.15D, dz / len * 0.5D);
			}
		}
		return hurt;
	}

	/**
	 * Percentage out of 100 used by hurtServer.
	 */
	private static final int PUNCH_CHANCE = 35;

	@Override
	protected void setAIList() {
		// Both lists are cleared first so no inherited goals remain; lower priority numbers win,
		// so floating and panicking outrank strolling and looking.
		this.clearAITasks();
		this.clearAITargetTasks();
		this.goalSelector.addGoal(0, new net.minecraft.world.entity.ai.goal.FloatGoal(this));
		this.goalSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.PanicGoal(this, 1.3D));
		this.goalSelector.addGoal(6, new net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal(this, 0.55D));
		this.goalSelector.addGoal(7, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, Player.class, 6.0F));
		this.goalSelector.addGoal(8, new net.minecraft.world.entity.ai.goal.RandomLookAroundGoal(this));
	}

	/**
	 * Left empty, so he never picks a target himself; hurtServer's punch is his only attack.
	 */
	@Override
	public void setAITargetList() {
	}

	/** Strayed from his lab, he walks back, or teleports when very far; drops a trader who left or died. */
	@Override
	public void aiStep() {
		super.aiStep();
		// The mask runs this check once every 64 ticks, on the tick where the remainder is 9, and
		// only on the server.
		if (!this.level().isClientSide() && this.lab != null && (this.tickCount & 63) == 9 && this.isAlive()) {
			double d2 = this.distanceToSqr(lab.getX() + 0.5D, lab.getY(), lab.getZ() + 0.5D);
			// Beyond 48 blocks he teleports to the centre of the lab block; between 20 and 48 he
			// walks there at speed 0.7; within 20 he roams freely.
			if (d2 > 48 * 48) {
				this.teleportTo(lab.getX() + 0.5D, lab.getY(), lab.getZ() + 0.5D);
			}
			else if (d2 > 20 * 20) {
				this.getNavigation().moveTo(lab.getX() + 0.5D, lab.getY(), lab.getZ() + 0.5D, 0.7D);
			}
		}

		// 64 is a squared distance, so the partner is dropped beyond 8 blocks.
		if (this.trading != null && (!this.trading.isAlive() || this.trading.distanceToSqr(this) > 64)) {
			this.trading = null;
		}
	}

	/**
	 * Right-click with the main hand opens the NPC dialog on the server.
	 */
	@Override
	public InteractionResult applyPlayerInteraction(Player player, Vec3 vec, ItemStack stack, InteractionHand hand) {
		// Interaction is called per hand; passing the off hand keeps the dialog from opening
		// twice.
		if (hand != InteractionHand.MAIN_HAND) {
			return InteractionResult.PASS;
		}
		if (this.level().isClientSide()) {
			return InteractionResult.SUCCESS;
		}
		if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
			NpcDialog.open(sp, this);
		}
		return InteractionResult.SUCCESS;
	}

	/** Only players of his faction, or in creative mode, may trade with him. */
	public boolean tradesWith(Player p) {
		// Creative mode skips the faction check; otherwise only a ServerPlayer whose faction
		// matches can pass.
		return p.isCreative()
				|| p instanceof ServerPlayer sp && FactionHelper.faction(sp) == faction();
	}

	/** The stock: crystal from common materials (cheaper for {@link QuestHelper#alliedLab allied} players),
	 *  crystal-priced goods, and extra offers for allied players. */
	public void openTrade(ServerPlayer p) {
		// Allied players pay 4 instead of 8 emeralds, 16 instead of 24 redstone and 10 instead of
		// 16 amethyst shards.
		boolean allied = QuestHelper.alliedLab(p, getLab());
		MerchantOffers o = new MerchantOffers();

		ItemStack crystal = new ItemStack(ModItems.ResoniteCrystal);
		// The numbers after the result are maximum uses, experience reward and price multiplier,
		// so prices never shift with demand.
		o.add(new MerchantOffer(new ItemCost(Items.EMERALD, allied ? 4 : 8), crystal.copy(), 12, 0, 0f));
		o.add(new MerchantOffer(new ItemCost(Items.REDSTONE, allied ? 16 : 24), crystal.copy(), 12, 0, 0f));
		o.add(new MerchantOffer(new ItemCost(Items.AMETHYST_SHARD, allied ? 10 : 16), crystal.copy(), 12, 0, 0f));
		o.add(new MerchantOffer(new ItemCost(ModItems.ResoniteCrystal, 3), new ItemStack(ModItems.CommanderLog), 6, 0, 0f));
		// Abyssal scientists give 16 grudge for two crystals; every other faction gives 24 ammo.
		o.add(new MerchantOffer(new ItemCost(ModItems.ResoniteCrystal, 2),
				faction() == FactionHelper.ABYSSAL ? new ItemStack(ModItems.GRUDGE.get(), 16) : new ItemStack(ModItems.AMMO.get(), 24), 12, 0, 0f));
		// offers for allied players only
		if (allied) {
			o.add(new MerchantOffer(new ItemCost(Items.EMERALD, 30), new ItemStack(ModBlocks.BlockResonite), 4, 0, 0f));
			o.add(new MerchantOffer(new ItemCost(ModItems.ResoniteCrystal, 6), new ItemStack(Items.ENDER_PEARL, 2), 8, 0, 0f));
		}
		// Because the list is rebuilt, use counts start from zero each time the trade opens.
		this.offers = o;

		setTradingPlayer(p);
		// Level 1 is passed to the screen; with getVillagerXp at 0 and showProgressBar false, no
		// progress is shown.
		openTradingScreen(p, getDisplayName(), 1);
	}

	/* — Merchant interface — */

	@Override
	public void setTradingPlayer(Player player) {
		this.trading = player;
	}

	@Override
	public Player getTradingPlayer() {
		return this.trading;
	}

	/** The trade stays open for his current trading player while both are close and he is alive. */
	public boolean stillValid(Player player) {
		return getTradingPlayer() == player && this.isAlive() && player.isWithinEntityInteractionRange(this, 4.0D);
	}

	@Override
	public MerchantOffers getOffers() {
		return this.offers;
	}

	@Override
	public void overrideOffers(MerchantOffers offers) {
		this.offers = offers;
	}

	@Override
	public void notifyTrade(MerchantOffer offer) {
		// Counting the use here is what enforces the 12, 6, 4 and 8 caps until the next openTrade.
		offer.increaseUses();
		playSound(SoundEvents.VILLAGER_YES, 0.6F, 1.3F);
	}

	@Override
	public void notifyTradeUpdated(ItemStack stack) {
	}

	@Override
	public int getVillagerXp() {
		// Experience stays at 0 because overrideXp ignores its argument.
		return 0;
	}

	@Override
	public void overrideXp(int xp) {
	}

	@Override
	public boolean showProgressBar() {
		return false;
	}

	@Override
	public SoundEvent getNotifyTradeSound() {
		return SoundEvents.VILLAGER_YES;
	}

	@Override
	public boolean isClientSide() {
		return this.level().isClientSide();
	}

	/* — NBT — */

	@Override
	public void load(ValueInput nbtIn) {
		CompoundTag nbt = com.brirera.shincolle.compat.LegacyNbt.readAll(nbtIn);
		super.load(nbtIn);
		// Without "SCLab" the lab stays null, which turns off the return-home check.
		this.lab = nbt.contains("SCLab") ? BlockPos.of(nbt.getLongOr("SCLab", 0L)) : null;
	}

	@Override
	public void saveWithoutId(ValueOutput nbtOut) {
		CompoundTag nbt = new CompoundTag();
		super.saveWithoutId(nbtOut);
		if (this.lab != null) {
			// asLong packs the position into one long; BlockPos.of in load unpacks it, and a null
			// lab writes no key.
			nbt.putLong("SCLab", this.lab.asLong());
		}
		com.brirera.shincolle.compat.LegacyNbt.writeAll(nbtOut, nbt);
	}

}
