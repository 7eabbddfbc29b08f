/*
 * Defines a fixed set of block material constants, each carrying four flags, and answers block
 * property queries from those flags. The private constructor means these static instances are the
 * only ones, so the reference comparisons in isOpaque and isToolNotRequired work reliably. The
 * constructor arguments are, in order: name, liquid, solid, blocksMovement, replaceable. Nothing
 * is computed when the class loads beyond building the constants, and no state changes after that.
 */
package com.brirera.shincolle.compat;

/**
 * Stand-in for the removed legacy {@code net.minecraft.block.material.Material}. It mirrors the
 * legacy constant set and carries the predicate queries the code still calls.
 */
public final class Material {

	/**
	 * Air, the two fluids and fire are non-solid, do not block movement and are replaceable; only
	 * water and lava report isLiquid.
	 */
	public static final Material AIR = new Material("air", false, false, false, true);
	public static final Material WATER = new Material("water", true, false, false, true);
	public static final Material LAVA = new Material("lava", true, false, false, true);
	public static final Material FIRE = new Material("fire", false, false, false, true);

	/**
	 * This group is solid and blocks movement but is not replaceable, so it also blocks light and,
	 * apart from glass, ice and leaves, counts as opaque.
	 */
	public static final Material ICE = new Material("ice", false, true, true, false);
	public static final Material PACKED_ICE = new Material("packed_ice", false, true, true, false);
	public static final Material GLASS = new Material("glass", false, true, true, false);
	public static final Material SAND = new Material("sand", false, true, true, false);
	public static final Material GROUND = new Material("ground", false, true, true, false);
	public static final Material GRASS = new Material("grass", false, true, true, false);
	public static final Material IRON = new Material("iron", false, true, true, false);
	public static final Material ANVIL = new Material("anvil", false, true, true, false);
	public static final Material WOOD = new Material("wood", false, true, true, false);
	public static final Material ROCK = new Material("rock", false, true, true, false);
	public static final Material CLOTH = new Material("cloth", false, true, true, false);
	public static final Material LEAVES = new Material("leaves", false, true, true, false);
	/**
	 * Plants, circuits, carpet and portal have every flag false, so they are neither solid nor
	 * replaceable.
	 */
	public static final Material PLANTS = new Material("plants", false, false, false, false);
	/**
	 * Vine, snow and structure void are replaceable but not solid. Crafted snow, by contrast, is
	 * solid.
	 */
	public static final Material VINE = new Material("vine", false, false, false, true);
	public static final Material SNOW = new Material("snow", false, false, false, true);
	public static final Material CRAFTED_SNOW = new Material("crafted_snow", false, true, true, false);
	/**
	 * Web is the one constant that blocks movement without being solid, so blocksLight and
	 * isOpaque both return false for it.
	 */
	public static final Material WEB = new Material("web", false, false, true, false);
	public static final Material CIRCUITS = new Material("circuits", false, false, false, false);
	public static final Material CARPET = new Material("carpet", false, false, false, false);
	public static final Material PORTAL = new Material("portal", false, false, false, false);
	public static final Material CACTUS = new Material("cactus", false, true, true, false);
	public static final Material CLAY = new Material("clay", false, true, true, false);
	public static final Material GOURD = new Material("gourd", false, true, true, false);
	public static final Material SPONGE = new Material("sponge", false, true, true, false);
	public static final Material CAKE = new Material("cake", false, true, true, false);
	public static final Material REDSTONE_LIGHT = new Material("redstone_light", false, true, true, false);
	public static final Material TNT = new Material("tnt", false, true, true, false);
	public static final Material CORAL = new Material("coral", false, true, true, false);
	public static final Material DRAGON_EGG = new Material("dragon_egg", false, true, true, false);
	public static final Material PISTON = new Material("piston", false, true, true, false);
	public static final Material BARRIER = new Material("barrier", false, true, true, false);

	public static final Material STRUCTURE_VOID = new Material("structure_void", false, false, false, true);

	private final String name;
	private final boolean liquid;
	private final boolean solid;
	private final boolean blocksMovement;
	private final boolean replaceable;

	private Material(String name, boolean liquid, boolean solid, boolean blocksMovement, boolean replaceable) {
		this.name = name;
		this.liquid = liquid;
		this.solid = solid;
		this.blocksMovement = blocksMovement;
		this.replaceable = replaceable;
	}

	public boolean isLiquid() { return liquid; }

	public boolean isSolid() { return solid; }

	public boolean blocksMovement() { return blocksMovement; }

	/**
	 * Light blocking simply mirrors the solid flag and has no field of its own.
	 */
	public boolean blocksLight() { return solid; }

	public boolean isReplaceable() { return replaceable; }

	/**
	 * Only the exact ICE, GLASS and LEAVES instances are excluded, so PACKED_ICE, which is also
	 * solid, still counts as opaque.
	 */
	public boolean isOpaque() { return solid && this != GLASS && this != ICE && this != LEAVES; }

	/** Only rock, iron and anvil need a tool. */
	public boolean isToolNotRequired() { return this != ROCK && this != IRON && this != ANVIL; }

	/**
	 * Returns the lowercase name given at construction, for example "packed_ice".
	 */
	@Override
	public String toString() { return name; }
}
