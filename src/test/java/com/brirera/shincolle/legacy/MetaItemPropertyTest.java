/*
 * Checks that the shincolle:meta range property is registered under its codec, and that it returns
 * a fraction for a legacy item stack and zero for any other item.
 */
package com.brirera.shincolle.legacy;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.client.MetaItemProperty;
import com.brirera.shincolle.compat.LegacyItems;
import com.brirera.shincolle.init.ModItems;

import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Item models select on shincolle:meta, the legacy icon index over 100. */
class MetaItemPropertyTest {
    @Test
    void theIconIndexOfALegacyItemAndZeroForOthers() {
        TestHost.level();
        assertSame(MetaItemProperty.MAP_CODEC, RangeSelectItemModelProperties.ID_MAPPER.getValue(ResourceLocation.fromNamespaceAndPath("shincolle", "meta")));
        MetaItemProperty meta = new MetaItemProperty();
        // Both stacks carry damage value 7, but only the legacy crystal maps it, here to 0.071
        // within 1e-6, while stone gives 0.
        assertEquals(0.071F, meta.get(LegacyItems.stack(ModItems.ResoniteCrystal, 1, 7), null, null, 0), 1e-6F);
        assertEquals(0.0F, meta.get(LegacyItems.stack(Items.STONE, 1, 7), null, null, 0));
    }
}
