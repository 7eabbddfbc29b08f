package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.combat.ShipAttributeSnapshot;
import com.brirera.shincolle.entity.definition.LegacyShipStats;
import com.brirera.shincolle.entity.definition.ShipClass;
import com.brirera.shincolle.entity.definition.ShipDefinition;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Owned small units (soldiers, male originals, beast companions): a ship with the destroyer-sized
 * definition below whose class id, size and raw stat scales are set by the subclass.
 */
public abstract class BasicEntityShipSmall extends PlayableShipEntity implements IShipEmotion {

    /** Shared by every small unit; the class id a unit reports is minor state 20. */
    public static final ShipDefinition DEFINITION = new ShipDefinition(
            "soldier", 80, ShipClass.DESTROYER,
            20.0D, 0.25D, 16.0D, 4.0D, 4.0D, 3.0D, 12.0D, 40, 4, 1, 6,
            new LegacyShipStats(30.0D, 5.0D, 0.09D, 1.0D, 0.5D, 9.0D, 0.3D, 0.32D, 0.12D, 0.5D, 1.0D, 0.46D));

    /** Model offset x, y, z and scale in the legacy screens. */
    protected float[] ModelPos = new float[4];
    protected boolean[] StateFlag = new boolean[32];
    private final int[] stateMinor = new int[48];
    private EntityDimensions size;
    private Attrs attrs;

    /** The raw stat scales of health and the four attacks (index 0 to 4), 1 by default. */
    public static final class Attrs {
        private final float[] raw = { 1F, 1F, 1F, 1F, 1F };

        public float[] getAttrsRaw() { return raw; }
    }

    protected BasicEntityShipSmall(EntityType<? extends BasicEntityShipSmall> type, Level world) {
        super(type, world, DEFINITION);
    }

    public int getStateMinor(int id) { return stateMinor[id]; }
    public void setStateMinor(int id, int value) { stateMinor[id] = value; }
    public boolean getStateFlag(int id) { return StateFlag[id]; }
    @Override public int getShipClass() { return stateMinor[20]; }

    /** Runs last in the subclass constructor: adds the subclass goals. */
    protected void postInit() { setAIList(); }

    /** Goals added on top of the ship goals. */
    public void setAIList() {}

    @Override public void resetAI() {
        super.resetAI();
        setAIList();
    }

    protected void setSize(float width, float height) {
        size = EntityDimensions.scalable(width, height);
        refreshDimensions();
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return size != null ? size : super.getDefaultDimensions(pose);
    }

    public void setNameTag(String name) { setCustomName(Component.literal(name)); }

    public Attrs getAttrs() { return attrs; }

    /** Hook to change the raw stat scales of {@link #getAttrs()}. */
    public void calcShipAttributesAddRaw() {}

    @Override
    public ShipAttributeSnapshot attributesSnapshot() {
        attrs = new Attrs();
        calcShipAttributesAddRaw();
        // The four attacks scale together with the scale of the first one.
        return ShipAttributeSnapshot.scaledRaw(super.attributesSnapshot(),
                new double[] { attrs.raw[0], attrs.raw[1], 1D, 1D, 1D, 1D });
    }

    /** Rider height above the feet. */
    public double getPassengersRidingOffset() { return getBbHeight() * 0.75D; }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return new Vec3(0D, getPassengersRidingOffset(), 0D);
    }

    /** Right-click hook; PASS falls through to the ship interaction. */
    public InteractionResult applyPlayerInteraction(Player player, Vec3 vec, ItemStack stack, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        InteractionResult result = applyPlayerInteraction(player, player.position().subtract(position()),
                player.getItemInHand(hand), hand);
        return result != InteractionResult.PASS ? result : super.mobInteract(player, hand);
    }

    @Override public boolean getIsSitting() { return isOrderedToWait(); }
    @Override public boolean getIsRiding() { return isPassenger(); }
    @Override public boolean getIsSneaking() { return isShiftKeyDown(); }
    @Override public boolean getIsSprinting() { return isSprinting(); }
    @Override public int getRidingState() { return isVehicle() ? 1 : 0; }
    @Override public double getShipDepth(int part) { return (part == 0 ? isInWater() : isUnderWater()) ? 1D : 0D; }
    @Override public int getStateEmotion(int kind) { return kind == 1 ? clientExpressionId() : secondaryEmotion(); }
    @Override public int getAttackTick() { return rangedAttackPoseTicks(); }
    @Override public float getSwingTime(float partialTick) { return getAttackAnim(partialTick); }
}
