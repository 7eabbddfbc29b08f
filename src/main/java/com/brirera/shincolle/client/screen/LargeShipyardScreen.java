/*
 * Draws the large shipyard container screen and turns clicks into numbered inventory button events
 * for the menu's container. renderBg paints the background, fuel bar, build-state icon,
 * highlighted material row and inventory-mode overlay from menu values. renderLabels prints time
 * left, a warning line and the build and stock counts for four materials. mouseClicked hit-tests
 * GUI-relative coordinates against fixed rectangles that match those drawings. Apart from tickGui,
 * which drives the looping icon animation, all displayed state is read from the menu on every
 * frame.
 */
package com.brirera.shincolle.client.screen;

import com.brirera.shincolle.construction.LegacyConstruction;
import com.brirera.shincolle.menu.LargeShipyardMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class LargeShipyardScreen extends AbstractContainerScreen<LargeShipyardMenu>
{

	private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("shincolle", "textures/gui/large_shipyard.png");
	private static final int GRAY = 0x404040;
	private static final int RED = 0xff3333;
	private static final int YELLOW = 0xffff00;
	private static final int WHITE = 0xffffff;
	/**
	 * Grows by 0.125 per background draw, so the loop icon moves one frame every 8 draws and
	 * cycles through 6 frames.
	 */
	private float tickGui;

	public LargeShipyardScreen(final LargeShipyardMenu menu, final Inventory playerInventory, final Component title)
	{
		super(menu, playerInventory, title);
		this.imageWidth = 208;
		this.imageHeight = 223;
	}

	@Override
	protected void renderBg(final GuiGraphics guiGraphics, final float partialTicks, final int mouseX, final int mouseY)
	{
		tickGui += 0.125F;
		guiGraphics.blit(BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight);

		// 耗电量槽
		if (menu.powerRemained() > menu.buildSpeed() && menu.maxPower() > 0)
		{
			// Scales the fuel bar to at most 64 px: powerRemained 3000 with maxPower 12000 gives
			// 16. The maxPower check above keeps this from dividing by zero.
			final int progress = (int) Math.min(64L, menu.powerRemained() * 64L / menu.maxPower());
			// Starting at y 83 - progress with texture v 64 - progress makes the bar grow upward
			// from a fixed bottom edge.
			guiGraphics.blit(BACKGROUND, leftPos + 9, topPos + 83 - progress, 208, 64 - progress, 12, progress);
		}

		// 进度图标
		final int type = menu.buildType();
		// These x positions match the click rectangles for buttons 0 and 1 in mouseClicked.
		final int iconX = LegacyConstruction.isShip(type) ? 157 : 177;
		// Types 1 and 2 get a static icon, loop types an animated one, and any other type no icon.
		if (type == 1 || type == 2)
		{
			guiGraphics.blit(BACKGROUND, leftPos + iconX, topPos + 24, 208, 64, 18, 18);
		}
		else if (LegacyConstruction.isLoop(type))
		{
			guiGraphics.blit(BACKGROUND, leftPos + iconX, topPos + 24, 208, 103 + 18 * ((int) tickGui % 6), 18, 18);
		}

		// 材料按钮
		final int mat = menu.selectMat();
		// Material rows are 19 px apart, so the highlight moves down by mat * 19.
		guiGraphics.blit(BACKGROUND, leftPos + 50, topPos + 8 + mat * 19, 0, 223, 48, 30);
		guiGraphics.blit(BACKGROUND, leftPos + 27, topPos + 14 + mat * 19, 208, 64, 18, 18);

		if (menu.invMode() == 1)
		{
			guiGraphics.blit(BACKGROUND, leftPos + 23, topPos + 92, 208, 82, 25, 20);
		}
	}

	@Override
	protected void renderLabels(final GuiGraphics guiGraphics, final int mouseX, final int mouseY)
	{
		final String time = LegacyConstruction.timeLeft(menu.powerGoal(), menu.powerConsumed(), menu.buildSpeed());
		this.fit(guiGraphics, Component.literal(time), 176, 77, 52, GRAY, false);

		Component status = null;
		// A missing-material warning takes precedence over a missing-fuel warning; at most one is
		// shown.
		if (menu.powerGoal() <= 0 && menu.buildType() != 0)
		{
			status = Component.translatable("gui.shincolle.nomaterial");
		}
		else if (menu.powerRemained() <= menu.buildSpeed())
		{
			status = Component.translatable("gui.shincolle.nofuel");
		}
		if (status != null)
		{
			this.fit(guiGraphics, status, 105, 99, 110, RED, false);
		}

		for(int i = 0; i < 4; ++i)
		{
			final int build = menu.matBuild(i);
			final String buildText = String.valueOf(build);
			// Below 100 is red, exactly 1000 is yellow, anything else is white.
			final int buildColor = build < 100 ? RED : (build == 1000 ? YELLOW : WHITE);
			this.fit(guiGraphics, Component.literal(buildText), 73, 20 + i * 19, 46, buildColor, false);

			final String stockText = String.valueOf(menu.matStock(i));
			this.fit(guiGraphics, Component.literal(stockText), 125, 20 + i * 19, 46, YELLOW, false);
		}
	}

	private void fit(final GuiGraphics guiGraphics, final Component text, final float x, final float y,
			final int width, final int color, final boolean shadow)
	{
		ShipTextFit.draw(guiGraphics, font, "large_shipyard", text, x, y, width, color, shadow,
				ShipTextFit.Align.CENTER);
	}

	@Override
	public boolean mouseClicked(final double mouseX, final double mouseY, final int button)
	{
		// Converts to GUI-relative coordinates so the rectangles below use the same numbers as the
		// texture layout.
		final int x = (int) (mouseX - leftPos);
		final int y = (int) (mouseY - topPos);
		boolean handled = false;
		int mat = menu.selectMat();

		if (inside(x, y, 157, 24, 175, 42))
		{
			handled = send(0);
		}
		else if (inside(x, y, 177, 24, 195, 42))
		{
			handled = send(1);
		}
		else if (inside(x, y, 23, 93, 48, 112))
		{
			handled = send(2);
		}
		else
		{
			for(int i = 0; i < 4; ++i)
			{
				if (inside(x, y, 27, 14 + i * 19, 45, 32 + i * 19)
						|| inside(x, y, 51, 19 + i * 19, 97, 27 + i * 19))
				{
					// Updating mat lets the slot loop below test the newly clicked row within the
					// same click.
					mat = i;
					handled = send(3 + i);
				}
			}
		}

		// Each row has four 12 px columns from x 50; the upper strip maps to slots 0 to 3 and the
		// lower strip to slots 4 to 7.
		for(int slot = 0; slot < 4; ++slot)
		{
			final int widthSlot = 50 + slot * 12;
			if (inside(x, y, widthSlot, 8 + mat * 19, widthSlot + 12, 18 + mat * 19))
			{
				handled = send(LargeShipyardMenu.moveButton(mat, slot));
			}
			else if (inside(x, y, widthSlot, 28 + mat * 19, widthSlot + 12, 38 + mat * 19))
			{
				handled = send(LargeShipyardMenu.moveButton(mat, slot + 4));
			}
		}
		// Handled clicks skip the superclass so they don't also act on slots.
		return handled || super.mouseClicked(mouseX, mouseY, button);
	}

	private static boolean inside(final int x, final int y, final int minX, final int minY,
			final int maxX, final int maxY)
	{
		// Both bounds are inclusive.
		return x >= minX && y >= minY && x <= maxX && y <= maxY;
	}

	private boolean send(final int button)
	{
		if (minecraft != null && minecraft.gameMode != null)
		{
			minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
		}
		// Reports the click as consumed even when there is no game mode to send it through.
		return true;
	}

	@Override
	public void render(final GuiGraphics guiGraphics, final int mouseX, final int mouseY, final float partialTicks)
	{
		super.render(guiGraphics, mouseX, mouseY, partialTicks);
		// Hovering the fuel bar shows the raw powerRemained value instead of the usual item
		// tooltip.
		if (mouseX > leftPos + 8 && mouseX < leftPos + 22 && mouseY > topPos + 19 && mouseY < topPos + 84)
		{
			guiGraphics.renderTooltip(font, Component.literal(String.valueOf(menu.powerRemained())), mouseX, mouseY);
		}
		else
		{
			renderTooltip(guiGraphics, mouseX, mouseY);
		}
	}
}
