/*
 * Defines an item registered under one name, with subtypes enabled and getTypes returning 2.
 */
package com.brirera.shincolle.item;

//深海碎片
public class AbyssNugget extends BasicItem
{
	private static final String NAME = "AbyssNugget";
	
	public AbyssNugget()
	{
		super();
		setUnlocalizedName(NAME);
		setRegistryName(NAME);
		setHasSubtypes(true);
	}

	@Override
	public int getTypes()
	{
		return 2;
	}
	
	
}
