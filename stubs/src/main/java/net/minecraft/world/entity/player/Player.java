// Stand-in for the game API: a player with profile, inventory, abilities, open menu, experience and messages.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Also implements what the project's mixin PlayerTeitokuInject gives the player (the commander record holder) and does
 * what it injects at the tail of the save and load (the record written with the player and read back).
 */
public abstract class Player extends LivingEntity implements com.brirera.shincolle.capability.IPlayerTeitoku {
    private com.brirera.shincolle.capability.CapaTeitoku shincolle$capa;

    @Override public com.brirera.shincolle.capability.CapaTeitoku shincolle$getCapa() { return shincolle$capa; }

    @Override public void shincolle$setCapa(com.brirera.shincolle.capability.CapaTeitoku capa) { shincolle$capa = capa; }

    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    protected net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();
    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(this);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    public int experienceLevel, totalExperience;
    public float experienceProgress;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        setUUID(gameProfile.getId());
        this.gameProfile = gameProfile;
        moveTo(pos.getX() + 0.5D, pos.getY() + 1, pos.getZ() + 0.5D, yRot, 0.0F);
    }

    /** Whether this player may hurt the other (the stand-in keeps no scoreboard teams, so always). */
    public boolean canHarmPlayer(Player other) { return true; }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0D).add(Attributes.MOVEMENT_SPEED, 0.1F)
                .add(Attributes.ATTACK_SPEED).add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE).add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public GameProfile getGameProfile() { return gameProfile; }

    /** After moving, the player touches (picks up) the items, orbs and arrows it overlaps. */
    @Override
    public void aiStep() {
        cooldowns.tick();
        super.aiStep();
        if (!level().isClientSide() && isAlive() && !isSpectator()) {
            // Unlike the game, this never ticks the inventory's items or heals in peaceful, and
            // the touch box never takes in a ridden vehicle.
            for (net.minecraft.world.entity.Entity entity : level().getEntities(this, getBoundingBox().inflate(1.0D, 0.5D, 1.0D))) {
                if (!entity.isRemoved()) entity.playerTouch(this);
            }
        }
    }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public void onUpdateAbilities() {}

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    public boolean isLocalPlayer() { return false; }

    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }

    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }

    public net.minecraft.world.food.FoodData getFoodData() { return foodData; }

    public void causeFoodExhaustion(float exhaustion) { if (!abilities.invulnerable && !level().isClientSide()) foodData.addExhaustion(exhaustion); }

    public net.minecraft.world.item.ItemCooldowns getCooldowns() { return cooldowns; }

    public boolean canEat(boolean ignoreHunger) { return abilities.invulnerable || ignoreHunger || foodData.needsFood(); }

    @Override
    public ItemStack eat(Level level, ItemStack food, net.minecraft.world.food.FoodProperties properties) {
        foodData.eat(properties);
        return super.eat(level, food, properties);
    }

    public boolean hasCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        return !state.requiresCorrectToolForDrops() || inventory.getSelected().isCorrectToolForDrops(state);
    }

    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) { return getDigSpeed(state, null); }

    /** NeoForge: the breaking speed after the break-speed event (-1 when a listener cancelled it). */
    public float getDigSpeed(net.minecraft.world.level.block.state.BlockState state, @org.jetbrains.annotations.Nullable BlockPos pos) {
        // Unlike the game, the tool speed reaches the event raw, with no efficiency, haste, mining
        // fatigue, underwater or airborne factor applied first.
        return net.neoforged.neoforge.common.CommonHooks.getBreakSpeed(this, state, inventory.getSelected().getDestroySpeed(state), pos);
    }

    /** Right-click on an entity: the interact event first (a cancel gives its result), then the entity, then the held item. */
    public net.minecraft.world.InteractionResult interactOn(net.minecraft.world.entity.Entity entity, net.minecraft.world.InteractionHand hand) {
        // The game's player, as a spectator, first opens the menu of an entity that provides one;
        // here it only passes.
        if (isSpectator()) return net.minecraft.world.InteractionResult.PASS;
        net.minecraft.world.InteractionResult cancel = net.neoforged.neoforge.common.CommonHooks.onInteractEntity(this, entity, hand);
        if (cancel != null) return cancel;
        ItemStack stack = getItemInHand(hand);
        ItemStack copy = stack.copy();
        net.minecraft.world.InteractionResult result = entity.interact(this, hand, entity.position());
        if (result.consumesAction()) {
            if (abilities.instabuild && stack == getItemInHand(hand) && stack.getCount() < copy.getCount()) stack.setCount(copy.getCount());
            return result;
        }
        if (!stack.isEmpty() && entity instanceof net.minecraft.world.entity.LivingEntity living) {
            if (abilities.instabuild) stack = copy;
            net.minecraft.world.InteractionResult used = stack.interactLivingEntity(this, living, hand);
            if (used.consumesAction()) {
                if (stack.isEmpty() && !abilities.instabuild) setItemInHand(hand, ItemStack.EMPTY);
                return used;
            }
        }
        return net.minecraft.world.InteractionResult.PASS;
    }

    public boolean hasPermissions(int level) { return false; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    public void displayClientMessage(Component message, boolean actionBar) {}

    /** The newer era's form of displayClientMessage(message, true). */
    public void sendOverlayMessage(Component message) { displayClientMessage(message, true); }

    public boolean isWithinEntityInteractionRange(net.minecraft.world.entity.Entity entity, double extra) {
        double range = entityInteractionRange() + extra;
        return entity.getBoundingBox().distanceToSqr(getEyePosition()) < range * range;
    }

    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }

    /** NeoForge: opens a menu whose client side is sent extra data (the server player does it). */
    public OptionalInt openMenu(MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) { return openMenu(provider); }

    /** Closes the open menu: it is told it was removed first. */
    public void closeContainer() { if (containerMenu != null && containerMenu != inventoryMenu) containerMenu.removed(this); containerMenu = inventoryMenu; }

    /**
     * Ignores the adventure-mode rule the game checks when mayBuild is false, which lets the stack
     * still be placed on the blocks it allows.
     */
    public boolean mayUseItemAt(BlockPos pos, net.minecraft.core.Direction face, ItemStack stack) { return abilities.mayBuild; }

    public boolean mayBuild() { return abilities.mayBuild; }

    public void giveExperiencePoints(int points) {
        totalExperience += points;
        // Unlike the game, the total is not clamped, and negative points leave progress below zero
        // instead of taking levels away.
        experienceProgress += (float) points / getXpNeededForNextLevel();
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        // Unlike the game, this resets whenever the level ends at 0 (even adding 0 levels at level
        // 0), not only when it would drop below 0, and it plays no level-up sound.
        experienceLevel = Math.max(0, experienceLevel + levels);
        if (experienceLevel == 0) {
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) { return drop(stack, false, includeThrowerName); }

    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) return null;
        // throwRandomly is ignored and the item gets no velocity, whereas the game throws it along
        // the look direction or at random.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3D, getZ(), stack);
        item.setPickUpDelay(40);
        if (retainOwnership) item.setThrower(this);
        level().addFreshEntity(item);
        return item;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case BODY -> {}
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    @Override
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    /** A player sits 0.6 below the seat point of what it rides, as in the game. */
    @Override
    public net.minecraft.world.phys.Vec3 getVehicleAttachmentPoint(net.minecraft.world.entity.Entity vehicle) { return new net.minecraft.world.phys.Vec3(0.0D, 0.6D, 0.0D); }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) { return EntityType.PLAYER.getDimensions(); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The game also saves food data and ender chest items, which this stub leaves out.
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("XpLevel", experienceLevel);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpTotal", totalExperience);
        abilities.addSaveData(tag);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", 10));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceLevel = tag.getInt("XpLevel");
        experienceProgress = tag.getFloat("XpP");
        totalExperience = tag.getInt("XpTotal");
        abilities.loadSaveData(tag);
    }

    /** PlayerTeitokuInject's save: the commander record goes with the player's data. */
    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput out) {
        super.addAdditionalSaveData(out);
        if (shincolle$capa != null) com.brirera.shincolle.compat.LegacyNbt.writeAll(out, shincolle$capa.saveNBTData(new CompoundTag()));
    }

    /** PlayerTeitokuInject's load: the commander record is read back with the player. */
    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput in) {
        super.readAdditionalSaveData(in);
        com.brirera.shincolle.capability.CapaTeitoku.getTeitokuCapability(this).loadNBTData(com.brirera.shincolle.compat.LegacyNbt.readAll(in));
    }
}
