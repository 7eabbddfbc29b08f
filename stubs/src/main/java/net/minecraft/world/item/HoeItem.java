// Stand-in for the game API: a hoe of some tier.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class HoeItem extends DiggerItem {
    public HoeItem(Tier tier, Item.Properties properties) { super(tier, BlockTags.MINEABLE_WITH_HOE, properties); }
}
