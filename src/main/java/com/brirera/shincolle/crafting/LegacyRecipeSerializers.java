package com.brirera.shincolle.crafting;

/**
 * Named registration entrypoint; currently registers nothing.
 */
public final class LegacyRecipeSerializers
{

	private LegacyRecipeSerializers()
	{
	}

	/**
	 * Calling this has no effect; it registers no serializers.
	 */
	public static void register() {}
}
