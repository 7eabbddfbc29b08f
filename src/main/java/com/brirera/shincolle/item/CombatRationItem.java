/*
 * Defines a food item for ships that stacks to 16 and carries one variant for each instance. The
 * no-argument constructor gives the rice ball variant. Each variant holds a fuel amount, a morale
 * amount and a flag for clearing effects, and the feeding code reads all three.
 */
package com.brirera.shincolle.item;

import net.minecraft.world.item.Item;

public final class CombatRationItem extends Item {
	public static final int FOOD_SATURATION = 4;
	/**
	 * Copies the rice ball variant's morale, which is 1400.
	 */
	public static final int MORALE = Variant.RICE_BALL.morale();

	private final Variant variant;

	/**
	 * When a ration is fed, fuel sets both the fixed and the random part of the grudge gain. Only
	 * the two ice cream variants clear harmful effects.
	 */
	public enum Variant {
		RICE_BALL(900, 1400, false),
		RICE_BALL_GRUDGE(3600, 1800, false),
		RICE_BALL_LARGE(1200, 1600, false),
		RICE_BALL_LARGE_GRUDGE(3900, 2000, false),
		ICE_CREAM(100, 3000, true),
		ICE_CREAM_GRUDGE(900, 4000, true);

		private final int fuel;
		private final int morale;
		private final boolean clearsEffects;

		Variant(int fuel, int morale, boolean clearsEffects) {
			this.fuel = fuel;
			this.morale = morale;
			this.clearsEffects = clearsEffects;
		}

		public int fuel() {
			return fuel;
		}

		public int morale() {
			return morale;
		}

		public boolean clearsEffects() {
			return clearsEffects;
		}
	}

	public CombatRationItem() {
		this(Variant.RICE_BALL);
	}

	public CombatRationItem(Variant variant) {
		super(new Properties().stacksTo(16));
		this.variant = variant;
	}

	public Variant variant() {
		return variant;
	}
}
