/*
 * Draws and drives a container screen for one ship: a background with cargo, status and AI tabs,
 * the ship model turned toward the cursor, class, name and morale icons, a status panel and the
 * controls of the selected AI page. Rendering reads everything from the menu and the ship entity,
 * and keeps only the chosen pages, a status toggle and the drag state on the client. Clicks go out
 * in two forms: behavior settings travel as a ShipBehaviorSettingMessage carrying a Setting
 * ordinal and a value, and every other control is a numbered inventory button click. Tooltips are
 * resolved in a fixed priority order after normal rendering.
 */
package com.brirera.shincolle.client.screen;

import com.brirera.shincolle.entity.IkazuchiEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.combat.LegacyShipAttributeTables;
import com.brirera.shincolle.entity.combat.ShipAttributeSnapshot;
import com.brirera.shincolle.entity.state.ShipBehaviorSettings;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.entity.state.ShipMorale;
import com.brirera.shincolle.entity.task.ShipWorkMode;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.brirera.shincolle.network.ShinColleNetwork;
import com.brirera.shincolle.network.ShipBehaviorSettingMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Legacy-style 256×214 equipment, automatic/work-mode and attribute interface.
 */
public final class ShipEquipmentScreen extends AbstractContainerScreen<ShipEquipmentMenu>
{
	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
			"shincolle", "textures/gui/ship_inventory.png");
	/** Class id whose icons are shown while Inazuma and Ikazuchi are combined. */
	private static final int RAIDEN_CLASS = 55;
	/**
	 * Index 0 holds the type frames, type icons and morale faces; indexes 1 and 2 are the two name
	 * sheets chosen in drawShipIcons.
	 */
	private static final ResourceLocation[] NAME_ICON =
			{icon(0), icon(1), icon(2)};

	private static ResourceLocation icon(int sheet)
	{
		return ResourceLocation.fromNamespaceAndPath("shincolle",
				"textures/gui/ship_name_icon_" + sheet + ".png");
	}
	/**
	 * Default label color, used for status row labels and AI page text.
	 */
	private static final int TEXT = 0x404040;
	private static final int WHITE = 0xFFFFFF;
	private static final int CYAN = 0x00FFFF;
	private static final int YELLOW = 0xFFFF55;
	private static final int GOLD = 0xFFAA00;
	/**
	 * Count of status tab positions and of cargo tab positions drawn, whatever menu.cargoPages()
	 * reports.
	 */
	private static final int STATUS_PAGES = 3;

	/**
	 * Selected status page, from 0 to 2; set only by a status tab click and never sent to the
	 * server.
	 */
	private int statusPage;

	/** Order matches the twelve AI tab positions. */
	private enum AiPage
	{
		/**
		 * The ordinal is used directly as the tab index when drawing the marker, resolving clicks
		 * and picking tooltips; the three reserved pages draw nothing, get no tooltip and ignore
		 * clicks.
		 */
		ATTACK, MOVEMENT, COMBAT, PICKUP, STAY, APPEARANCE, TASK, TASK_SIDES, LOOKS, RESERVED_10, RESERVED_11, RESERVED_12
	}

	private AiPage aiPage = AiPage.ATTACK;
	/**
	 * Chooses between the aircraft and the gun attack pair on row 0 of status page 1; flipped by
	 * clicking that row.
	 */
	private boolean showAircraftAttack;
	/**
	 * True from a press on the ration bar until the next click or release, so that drags keep
	 * sending ration button clicks.
	 */
	private boolean draggingRation;
	/**
	 * Setting whose slider is being dragged, or null; mouseDragged recomputes its value from the
	 * cursor while it is set.
	 */
	private ShipBehaviorSettings.Setting draggingSetting;

	/**
	 * Sends the setting as its ordinal, so the server must resolve the same enum order; nothing is
	 * changed locally, and the drawn state only follows once the menu reflects the new value.
	 */
	private void setting(ShipBehaviorSettings.Setting kind, int value)
	{
		ShinColleNetwork.sendToServer(new ShipBehaviorSettingMessage(
				menu.containerId, kind.ordinal(), value));
	}

	public ShipEquipmentScreen(ShipEquipmentMenu menu, Inventory inventory, Component title)
	{
		super(menu, inventory, title);
		imageWidth = 256;
		imageHeight = 214;
		titleLabelX = 8;
		titleLabelY = 6;
		inventoryLabelY = 10000; // moves the inventory label out of view
	}

	/**
	 * Button ids go through the standard container button click path; without a client game mode
	 * the press is dropped silently.
	 */
	private void press(int button)
	{
		if (minecraft != null && minecraft.gameMode != null)
			minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
	}

	@Override
	protected void renderBg(GuiGraphics g, float tick, int mouseX, int mouseY)
	{
		// The full 256×214 panel, matching imageWidth and imageHeight set in the constructor.
		g.blit(TEXTURE, leftPos, topPos, 0, 0, 256, 214);
		int pages = menu.cargoPages();
		for (int page = 0; page < STATUS_PAGES; page++)
		{
			// Cargo tabs past the number of pages the menu reports get an overlay taken from a
			// different texture region, so with two pages only tab 2 is covered.
			if (page >= pages) g.blit(TEXTURE, leftPos + 62, topPos + ShipGuiLayout.tabY(page), 80,
					214, 6, 34);
		}
		// Selected cargo tab marker.
		g.blit(TEXTURE, leftPos + 62, topPos + ShipGuiLayout.tabY(Math.min(2, menu.cargoPage())),
				74, 214, 6, 34);
		// Status tab marker; statusPage is already 0 to 2, so no clamp is needed, unlike the cargo
		// page just above, which is held to the three drawn tab slots.
		g.blit(TEXTURE, leftPos + 135, topPos + ShipGuiLayout.tabY(statusPage), 74, 214, 6, 34);
		// The AI page controls are drawn before the tab marker and the model, so those sit on top
		// of them.
		drawAiPage(g);
		g.blit(TEXTURE, leftPos + ShipGuiLayout.aiTabX(aiPage.ordinal()),
				topPos + ShipGuiLayout.aiTabY(aiPage.ordinal()), 74, 214, 6, 11);
		PlayableShipEntity ship = menu.shipEntity();
		if (ship != null) drawShipIcons(g, ship);
		if (ship != null)
		{
			// Per-class placement array; index 0 and 1 are pixel offsets from the model anchor and
			// index 3 is the render scale.
			float[] place = ShipGuiLayout.modelPlacement(ship.definition().legacyClassId());
			int baseX = leftPos + 218 + Math.round(place[0]);
			int baseY = topPos + 100 + Math.round(place[1]);
			// Offsets are anchor minus cursor, so a cursor right of or below the anchor gives
			// negative values; followsMouse turns these into yaw and pitch.
			int mouseDx = leftPos + 215 - mouseX;
			int mouseDy = topPos + 60 - mouseY;
			int scale = Math.round(place[3]);
			InazumaEntity mount = raidenMount(ship);
			// The paired Inazuma and Ikazuchi case uses its own layout only while the passenger
			// stack holds fewer than three ships; larger stacks fall through to the general stack
			// branch below.
			if (mount != null && combinedShips(ship).size() < 3)
			{
				// When the screen is for Inazuma the rider is looked up among its passengers; when
				// it is for a riding Ikazuchi, that ship is the rider.
				PlayableShipEntity rider = ship instanceof InazumaEntity ? raidenRider(mount) : ship;
				// Lift Ikazuchi so it rests on Inazuma's deck.
				float lift = ShipGuiLayout.raidenLift(mount.getBbHeight(),
						mount.isOrderedToWait(), mount.expression()
						== ShipExpressionState.BORED);
				// The rider is drawn first and shifted by backShift at level 1; a negative lift is
				// treated as zero, so the rider never sinks below the anchor.
				if (rider != null)
					drawShip(g, baseX + backShift(1, scale, mouseX),
							baseY - Math.round(Math.max(0, lift) * scale), scale, mouseDx,
							mouseDy, rider);
				// The mount is always drawn at the plain anchor, after the rider.
				drawShip(g, baseX, baseY, scale, mouseDx, mouseDy, mount);
			}
			else if (combinedShips(ship).size() > 1)
			{
				// Render every ship in the passenger stack, scaled down so the whole
				// stack fits above the model's foot anchor.
				List<PlayableShipEntity> stack = combinedShips(ship);
				// Heights are measured from the root vehicle, which collect always puts first.
				PlayableShipEntity base = stack.get(0);
				// Top of the stack in blocks: the highest member's offset above the root plus its
				// own height.
				float top = 0.0F;
				for (PlayableShipEntity member : stack)
					top = Math.max(top, (float) (member.getY() - base.getY()) + member.getBbHeight());
				// Pixels available above the anchor divided by the stack height, floored at 0.6
				// blocks; for example with no vertical placement offset and a 3.0 block stack,
				// (100 - 18) / 3.0 rounds to 27, and the smaller of that and the class scale is
				// used.
				int stackScale = Math.min(scale,
						Math.round((baseY - topPos - 18) / Math.max(0.6F, top)));
				for (int level = 0; level < stack.size(); level++)
				{
					PlayableShipEntity member = stack.get(level);
					// Each member is raised by its block offset above the root times the shared
					// scale, so a rider 1.5 blocks up at scale 27 is drawn 41 pixels higher.
					int lift = Math.round(
							(float) (member.getY() - base.getY()) * stackScale);
					drawShip(g, baseX + backShift(level, stackScale, mouseX),
							baseY - lift, stackScale, mouseDx, mouseDy, member);
				}
			}
			else drawShip(g, baseX, baseY, scale, mouseDx, mouseDy, ship);
		}
	}

	/**
	 * Wraps followsMouse so that a ship riding another entity is shown with its vehicle's body
	 * turned the same way.
	 */
	private static void drawShip(GuiGraphics g, int x, int y, int scale, float mouseDx,
			float mouseDy, LivingEntity ship)
	{
		// Only a living vehicle has body rotation fields to adjust; any other vehicle is left
		// alone.
		LivingEntity vehicle = ship.getVehicle() instanceof LivingEntity living ? living
				: null;
		float body = 0, bodyO = 0;
		if (vehicle != null)
		{
			// Turn the vehicle's body with the rider's cursor-follow yaw; restored afterwards.
			body = vehicle.yBodyRot;
			bodyO = vehicle.yBodyRotO;
			// Same body yaw formula as followsMouse applies to the rider, so the rider and the
			// vehicle face one way in the preview.
			vehicle.yBodyRot = vehicle.yBodyRotO = 180.0F
					+ (float) Math.atan(mouseDx / 40.0F) * 20.0F;
		}
		// The finally block puts back the vehicle's real rotation even if rendering throws, so the
		// live entity is not left turned toward the GUI cursor.
		try { followsMouse(g, x, y, scale, mouseDx, mouseDy, ship); }
		finally
		{
			if (vehicle != null)
			{
				vehicle.yBodyRot = body;
				vehicle.yBodyRotO = bodyO;
			}
		}
	}

	/** Pull outer riders toward the hidden back face as the cursor-follow yaw turns. */
	private int backShift(int level, int scale, int mouseX)
	{
		// The atan result in radians is scaled by 20 and read as degrees, matching followsMouse; a
		// cursor 40 pixels right of the anchor gives atan(1) × 20 ≈ 15.7°.
		double yaw = Math.toRadians(Math.atan((mouseX - (leftPos + 215)) / 40.0) * 20.0);
		// The shift grows with stack level and scale: at level 1, scale 30 and 15.7° it is -0.2 ×
		// 30 × 0.27 ≈ -1.6, rounded to -2 pixels; level 0 never moves.
		return (int) Math.round(-0.2 * level * scale * Math.sin(yaw));
	}

	/** The root vehicle ship and all ship passengers above it, depth first. */
	private static List<PlayableShipEntity> combinedShips(PlayableShipEntity ship)
	{
		// The walk starts from the root vehicle, so the same stack is found whichever ship in it
		// opened the screen.
		Entity root = ship.getRootVehicle();
		ArrayList<PlayableShipEntity> stack = new ArrayList<>();
		// If the root is not a ship, the list stays empty, and renderBg then falls back to drawing
		// the single ship.
		if (root instanceof PlayableShipEntity base) collect(base, stack);
		return stack;
	}

	private static void collect(PlayableShipEntity ship, java.util.List<PlayableShipEntity> into)
	{
		// Pre-order: a ship is added before its ship passengers, so index 0 is always the root;
		// non-ship passengers and anything riding them are skipped.
		into.add(ship);
		for (Entity passenger : ship.getPassengers())
			if (passenger instanceof PlayableShipEntity rider) collect(rider, into);
	}

	/** The carrying Inazuma, seen from either Inazuma or a riding Ikazuchi; otherwise null. */
	private static InazumaEntity raidenMount(PlayableShipEntity ship)
	{
		// An Inazuma counts only while it reports being combined; an Ikazuchi counts whenever its
		// vehicle is an Inazuma, without that check.
		if (ship instanceof InazumaEntity inazuma && inazuma.isRaidenCombined()) return inazuma;
		if (ship instanceof IkazuchiEntity && ship.getVehicle() instanceof InazumaEntity inazuma)
			return inazuma;
		return null;
	}

	private static PlayableShipEntity raidenRider(InazumaEntity mount)
	{
		// Returns the first Ikazuchi among the direct passengers, or null if there is none.
		for (Entity passenger : mount.getPassengers())
			if (passenger instanceof IkazuchiEntity ikazuchi) return ikazuchi;
		return null;
	}

	private void drawShipIcons(GuiGraphics g, PlayableShipEntity ship)
	{
		// While the two ships are paired, both screens show the combined class icons instead of
		// their own.
		int classId = raidenMount(ship) != null ? RAIDEN_CLASS
				: ship.definition().legacyClassId();
		ShipGuiIcons.TypeIcon type = ShipGuiIcons.type(classId);
		if (type != null)
		{
			// At level 100 and above, the 40×42 frame is drawn and the type icon is inset by 2 and
			// 4 pixels.
			if (menu.shipLevel() > 99)
			{
				g.blit(NAME_ICON[0], leftPos + 165, topPos + 18, 0, 0, 40, 42, 256, 256);
				g.blit(NAME_ICON[0], leftPos + 167, topPos + 22, type.u(), type.v(), 28, 28,
						256, 256);
			}
			else
			{
				// Below level 100 the smaller 30×30 frame is used.
				g.blit(NAME_ICON[0], leftPos + 165, topPos + 18, 0, 43, 30, 30, 256, 256);
				g.blit(NAME_ICON[0], leftPos + 165, topPos + 18, type.u(), type.v(), 28, 28,
						256, 256);
			}
		}
		ShipGuiIcons.NameIcon name = ShipGuiIcons.name(classId);
		if (name != null)
		{
			// Name entries whose sheet value is below 100 come from sheet file 1, the rest from
			// file 2.
			int sheet = name.sheet() < 100 ? 1 : 2;
			g.blit(NAME_ICON[sheet], leftPos + 176, topPos + 63 + ShipGuiIcons.nameOffsetY(name),
					name.u(), name.v(), 11, 59, 256, 256);
		}
		// The morale face column is the morale state ordinal times 11 on row 240; drawHover uses
		// the matching 238 to 251 by 17 to 30 area for its tooltip.
		g.blit(NAME_ICON[0], leftPos + 239, topPos + 18,
				ShipMorale.state(menu.morale()).ordinal() * 11, 240, 11, 11, 256, 256);
	}

	private void toggleIcon(GuiGraphics g, int x, int y, boolean on)
	{
		// Texture column 0 is the on state and column 11 the off state of the same 11×11 icon.
		g.blit(TEXTURE, leftPos + x, topPos + y, on ? 0 : 11, 214, 11, 11);
	}

	/**
	 * Draws a slider track and places its knob for a step out of steps; callers shift each setting
	 * so that its lowest value lands on step 0.
	 */
	private void bar(GuiGraphics g, int slot, int step, int steps)
	{
		int y = ShipGuiLayout.sliderY(slot);
		g.blit(TEXTURE, leftPos + 191, topPos + y + 17, 31, 214, 43, 3);
		g.blit(TEXTURE, leftPos + 187 + ShipGuiLayout.knobOffset(step, steps), topPos + y + 14,
				22, 214, 9, 9);
	}

	/**
	 * Draws only the widgets of the selected AI page; drawAiLabels writes their text later from
	 * renderLabels, and handleClick maps clicks on the same rows.
	 */
	private void drawAiPage(GuiGraphics g)
	{
		ShipBehaviorSettings settings = menu.behaviorSettings();
		switch (aiPage)
		{
			case ATTACK ->
			{
				// The first five rows show the five attack toggles by index; the sixth row reads
				// the ring effect flag from the menu instead.
				for (int i = 0; i < 5; i++)
					toggleIcon(g, 174, ShipGuiLayout.aiRowY(i), settings.attackEnabled(i));
				toggleIcon(g, 174, ShipGuiLayout.aiRowY(5), menu.isRingEffectEnabled());
			}
			case MOVEMENT ->
			{
				// Follow minimum and maximum are shifted by 1 and 2 before being placed on a 30
				// step track; flee health is drawn directly as 0 to 100.
				bar(g, 0, settings.followMin() - 1, 30);
				bar(g, 1, settings.followMax() - 2, 30);
				bar(g, 2, settings.fleeHealthPercent(), 100);
			}
			case COMBAT ->
			{
				// The drawn state is inverted, so the icon shows on when the ship is not passive.
				toggleIcon(g, 174, ShipGuiLayout.aiRowY(0), !settings.passive());
				toggleIcon(g, 174, ShipGuiLayout.aiRowY(1), settings.sightOnly());
				toggleIcon(g, 174, ShipGuiLayout.aiRowY(2), menu.isPvpPriorityEnabled());
				toggleIcon(g, 174, ShipGuiLayout.aiRowY(3), menu.isAntiAirEnabled());
				toggleIcon(g, 174, ShipGuiLayout.aiRowY(4), menu.isAntiSubEnabled());
				toggleIcon(g, 174, ShipGuiLayout.aiRowY(5), menu.timekeepingEnabled());
			}
			case PICKUP ->
			{
				toggleIcon(g, 174, ShipGuiLayout.aiRowY(0), menu.isAutoCollectionEnabled());
				toggleIcon(g, 174, ShipGuiLayout.aiRowY(1), menu.autoPump());
			}
			case STAY ->
			{
				// Waypoint stay is drawn on 16 steps, and the ration level minus one on 4 steps.
				bar(g, 0, settings.waypointStay(), 16);
				bar(g, 1, menu.rationLevel() - 1, 4);
			}
			case APPEARANCE ->
			{
				toggleIcon(g, 174, ShipGuiLayout.aiRowY(0), menu.heldItemsVisible());
				// One toggle per model setting; bit n of modelDisplayState gives its state, so
				// with a state of 0b101 bits 0 and 2 are on.
				for (int bit = 0; bit < menu.modelSettingCount(); bit++)
					toggleIcon(g, ShipGuiLayout.modelSettingX(bit),
							ShipGuiLayout.modelSettingY(bit),
							(menu.modelDisplayState() & (1 << bit)) != 0);
			}
			case TASK ->
			{
				g.blit(TEXTURE, leftPos + 174, topPos + 136, 87, 214, 64, 16);
				g.blit(TEXTURE, leftPos + 174, topPos + 138, 151, 237, 64, 16);
				// Work modes with no icon map to -1, and then no highlight is drawn over the four
				// mode icons.
				int icon = taskIcon(menu.workMode());
				if (icon >= 0)
					g.blit(TEXTURE, leftPos + 174 + icon * 16, topPos + 136, 87 + icon * 16,
							230, 16, 16);
				// The three match rows read task setting bits 18, 19 and 20; the texture row is
				// chosen by the bit's state.
				for (int row = 0; row < 3; row++)
					g.blit(TEXTURE, leftPos + 177, topPos + ShipGuiLayout.taskMatchY(row),
							row * 11,
							menu.taskSettings().enabled(18 + row) ? 236 : 225,
							11, 11);
			}
			case TASK_SIDES ->
			{
				// Three roles by six directions; a direction is highlighted only when its side bit
				// is set, and the tooltip later maps a flat index back as index / 6 and index % 6.
				for (int role = 0; role < 3; role++)
				{
					g.blit(TEXTURE, leftPos + 173, topPos + ShipGuiLayout.taskSideY(role),
							151, 214, 66, 11);
					for (int direction = 0; direction < 6; direction++)
						if (menu.taskSettings().side(role, direction))
							g.blit(TEXTURE, leftPos + ShipGuiLayout.taskSideX(direction),
									topPos + ShipGuiLayout.taskSideY(role),
									151 + direction * 11, 225, 11, 11);
				}
			}
			case LOOKS ->
			{
				toggleIcon(g, 174, ShipGuiLayout.aiRowY(0), menu.isRiggingVisible());
				// The hat and armor rows are drawn only for ships whose menu reports support,
				// matching the labels and click handling.
				if (menu.supportsHatStyles())
					toggleIcon(g, 174, ShipGuiLayout.aiRowY(1), menu.hatStyle() != 0);
				if (menu.supportsArmorVisibility())
					toggleIcon(g, 174, ShipGuiLayout.aiRowY(2), menu.isArmorVisible());
			}
		}
	}

	/**
	 * Must stay the inverse of taskOf for indexes 0 to 3, since clicks compare the chosen mode
	 * with the current one.
	 */
	private static int taskIcon(ShipWorkMode mode)
	{
		return switch (mode)
		{
			case COOKING -> 0;
			case FISHING -> 1;
			case MINING -> 2;
			case CRAFTING -> 3;
			default -> -1;
		};
	}

	/**
	 * Any index outside 0 to 2 yields CRAFTING, so callers must pass only valid icon indexes.
	 */
	private static ShipWorkMode taskOf(int icon)
	{
		return switch (icon)
		{
			case 0 -> ShipWorkMode.COOKING;
			case 1 -> ShipWorkMode.FISHING;
			case 2 -> ShipWorkMode.MINING;
			default -> ShipWorkMode.CRAFTING;
		};
	}

	private void line(GuiGraphics g, Component label, int y, boolean on)
	{
		// The on flag picks dark or grey text; every caller in this screen passes true.
		text(g, label, 187, y + 2, 50, on ? 0x404040 : 0x808080, false, false);
	}

	private void right(GuiGraphics g, String value, int x, int y, int room, int color)
	{
		text(g, Component.literal(value), x, y, room, color, true, true);
	}

	private void text(GuiGraphics g, Component text, float x, float y, int room, int color,
			boolean shadow, boolean alignRight)
	{
		text(g, text.getVisualOrderText(), text.getString(), x, y, room, color, shadow,
				alignRight);
	}

	private void text(GuiGraphics g, FormattedCharSequence text, String plain, float x, float y,
			int room, int color, boolean shadow, boolean alignRight)
	{
		// Width fitting and alignment are done by ShipTextFit inside the given room in pixels.
		ShipTextFit.draw(g, font, "ship_equipment", text, plain, x, y, room,
				color, shadow, alignRight ? ShipTextFit.Align.RIGHT : ShipTextFit.Align.LEFT);
	}

	@Override
	protected void renderLabels(GuiGraphics g, int mouseX, int mouseY)
	{
		// The title gets 122 pixels, room for the left half of the panel; its color is 0.
		text(g, title, titleLabelX, titleLabelY, 122, 0, false, false);
		var level = Component.translatable("gui.shincolle.ship.level");
		right(g, level.getString(), 231, 6, 36, CYAN);
		// The level number turns gold from 150 upward.
		right(g, String.valueOf(menu.shipLevel()), imageWidth - 6, 6, 22,
				menu.shipLevel() >= 150 ? GOLD : WHITE);
		var hp = Component.translatable("gui.shincolle.ship.hp");
		right(g, hp.getString(), 145, 6, 24, CYAN);
		String current = String.valueOf(menu.shipHealth());
		// Health uses the modernization color of axis 0, the same scale bonusColor gives the
		// attribute rows.
		int healthColor = bonusColor(0);
		// While damaged, the current value is drawn darker than the maximum; at full health both
		// parts share one color.
		int currentColor = menu.shipHealth() < menu.shipMaxHealth()
				? 0xFF000000 | ShipGuiColors.darker(healthColor, 0.8F) : healthColor;
		// withColor takes an RGB value, so the alpha byte added by bonusColor is masked off here.
		var health = Component.literal(current).withStyle(style -> style
						.withColor(currentColor & 0xFFFFFF))
				.append(Component.literal("/" + menu.shipMaxHealth()).withStyle(
						style -> style.withColor(healthColor & 0xFFFFFF)));
		text(g, health, 147, 6, 40, WHITE, true, false);
		// Page 2 is covered by the default branch, since statusPage only takes values 0 to 2.
		switch (statusPage)
		{
			case 0 ->
			{
				row(g, 0, "gui.shincolle.ship.kills", String.valueOf(menu.kills()), WHITE);
				// At the level cap, the experience row shows the translated max text instead of a
				// current/next pair.
				String exp = menu.isAtLevelCap()
						? Component.translatable("gui.shincolle.ship.max").getString()
						: menu.shipExperience() + "/" + menu.experienceForNextLevel();
				row(g, 1, "gui.shincolle.ship.exp", exp, WHITE);
				row(g, 2, "gui.shincolle.ship.ammo_light",
						String.valueOf(menu.lightAmmo()), WHITE);
				row(g, 3, "gui.shincolle.ship.ammo_heavy",
						String.valueOf(menu.heavyAmmo()), WHITE);
				row(g, 4, "gui.shincolle.ship.grudge", String.valueOf(menu.grudge()), WHITE);
			}
			case 1 ->
			{
				// Attributes come in pairs, 1 and 2 for guns and 3 and 4 for aircraft, shown as
				// two one-decimal values with a slash between them.
				if (showAircraftAttack)
					row(g, 0, "gui.shincolle.ship.atk_air",
								one(menu.attribute(3))
							+ " / " + one(menu.attribute(4)),
							bonusColor(1));
				else
					row(g, 0, "gui.shincolle.ship.atk",
								one(menu.attribute(1))
							+ " / " + one(menu.attribute(2)),
							bonusColor(1));
				// Attribute 5 is a fraction shown as a percent, so 0.25 reads "25.0%".
				row(g, 1, "gui.shincolle.ship.def",
						one(menu.attribute(5) * 100) + "%",
						bonusColor(2));
				row(g, 2, "gui.shincolle.ship.spd",
						String.format("%.2f", menu.attribute(6)),
						bonusColor(3));
				row(g, 3, "gui.shincolle.ship.mov",
						String.format("%.2f", menu.attribute(7)),
						bonusColor(4));
				row(g, 4, "gui.shincolle.ship.range",
						one(menu.attribute(8)), bonusColor(5));
			}
			default ->
			{
				row(g, 0, "gui.shincolle.ship.marriage",
						Component.translatable(menu.isMarried()
								? "gui.shincolle.ship.married" : "gui.shincolle.ship.unmarried")
								.getString(), YELLOW);
				// The formation index is shifted by one and clamped to 0 to 5, so -1 selects key 0
				// and any value of 4 or more selects key 5.
				int formation = menu.formation();
				row(g, 1, "gui.shincolle.ship.formation",
						Component.translatable("gui.shincolle.ship.formation."
								+ Math.max(0, Math.min(5, formation + 1))).getString(), WHITE);
				row(g, 2, "gui.shincolle.ship.morale",
						Component.translatable(menu.moraleTranslationKey()).getString()
								+ " (" + menu.morale() + ")", WHITE);
				// With aircraft, rows 3 and 4 show aircraft counts, and food and modernization
				// move into a hover tooltip on this page.
				if (menu.hasAircraft())
				{
					row(g, 3, "gui.shincolle.ship.air_light",
							String.valueOf(menu.lightAircraft()), YELLOW);
					row(g, 4, "gui.shincolle.ship.air_heavy",
							String.valueOf(menu.heavyAircraft()), YELLOW);
				}
				else
				{
					row(g, 3, "gui.shincolle.ship.food",
							menu.foodSaturation() + "/" + menu.maximumFoodSaturation(), WHITE);
					row(g, 4, "gui.shincolle.ship.modernization", modernizationText(), WHITE);
				}
			}
		}
		drawAiLabels(g);
	}

	/**
	 * Color for a modernization axis from its level and the menu's limit, made opaque by setting
	 * the alpha byte.
	 */
	private int bonusColor(int axis)
	{
		return 0xFF000000 | ShipGuiColors.bonus(menu.modernizationLevel(axis),
				menu.modernizationLimit());
	}

	private String modernizationText()
	{
		StringBuilder text = new StringBuilder();
		// Six axes joined by single spaces, for example "3 0 1 2 0 0".
		for (int axis = 0; axis < 6; axis++)
			text.append(axis == 0 ? "" : " ").append(menu.modernizationLevel(axis));
		return text.toString();
	}

	private static String one(double value)
	{
		return String.format("%.1f", value);
	}

	/**
	 * Each status row has a label line and, 10 pixels below it, a right-aligned value; row 0 sits
	 * at 20 and 30, row 4 at 104 and 114, inside the 18 to 125 hover band.
	 */
	private void row(GuiGraphics g, int row, String labelKey, String value, int color)
	{
		var label = Component.translatable(labelKey);
		text(g, label, 75, 20 + row * 21, 58, TEXT, false, false);
		text(g, Component.literal(value), 133, 30 + row * 21, 58, color, true, true);
	}

	private void drawAiLabels(GuiGraphics g)
	{
		switch (aiPage)
		{
			case ATTACK ->
			{
				// The six keys follow the same row order as the toggles drawn in drawAiPage.
				String[] keys = {"melee", "gun_light", "gun_heavy", "air_light",
						"air_heavy", "ring"};
				for (int i = 0; i < keys.length; i++)
					line(g, Component.translatable("gui.shincolle.ship.ai." + keys[i]),
							ShipGuiLayout.aiRowY(i), true);
			}
			case MOVEMENT ->
			{
				sliderLabel(g, 0, "follow_min", menu.behaviorSettings().followMin());
				sliderLabel(g, 1, "follow_max", menu.behaviorSettings().followMax());
				sliderLabel(g, 2, "flee_hp", menu.behaviorSettings().fleeHealthPercent());
			}
			case COMBAT ->
			{
				String[] keys = {"initiate", "sight", "pvp", "aa", "asw", "timekeeping"};
				for (int i = 0; i < keys.length; i++)
					line(g, Component.translatable("gui.shincolle.ship.ai." + keys[i]),
							ShipGuiLayout.aiRowY(i), true);
			}
			case PICKUP ->
			{
				line(g, Component.translatable("gui.shincolle.ship.ai.pickup"),
						ShipGuiLayout.aiRowY(0), true);
				line(g, Component.translatable("gui.shincolle.ship.ai.pump"),
						ShipGuiLayout.aiRowY(1), true);
			}
			case STAY ->
			{
				// The stay value is stored in ticks and shown as ticks / 20, which is seconds at
				// 20 ticks per second; 100 ticks reads 5.
				sliderLabel(g, 0, "stay",
						menu.behaviorSettings().waypointStayTicks() / 20);
				text(g, Component.translatable("gui.shincolle.ship.ai.ration"), 174,
						ShipGuiLayout.sliderY(1) + 3, 62, TEXT, false, false);
				int level = menu.rationLevel();
				int y = ShipGuiLayout.sliderY(1) + 24;
				// Level 5 and higher shows the never sentence, otherwise the level is passed as
				// the argument.
				Component sentence = Component.translatable(level >= 5
						? "gui.shincolle.ship.ai.ration_never"
						: "gui.shincolle.ship.ai.ration_at", level);
				// The ration sentence wraps at 62 pixels with one line every 10 pixels; each
				// wrapped line passes the full sentence as its plain text.
				for (FormattedCharSequence wrapped : font.split(sentence, 62))
				{
					text(g, wrapped, sentence.getString(), 174, y, 62, TEXT, false, false);
					y += 10;
				}
			}
			case APPEARANCE ->
			{
				line(g, Component.translatable("gui.shincolle.ship.ai.held"),
						ShipGuiLayout.aiRowY(0), true);
				text(g, Component.translatable("gui.shincolle.ship.ai.model_parts"),
						177, 146, 59, TEXT, false, false);
			}
			case TASK ->
			{
				// The current work mode name is put into the page's template text.
				text(g, Component.translatable("gui.shincolle.ship_equipment.work_mode",
						Component.translatable(menu.workModeTranslationKey())),
						174, 198, 62, TEXT, false, false);
				for (int row = 0; row < 3; row++)
					text(g, Component.translatable("gui.shincolle.ship.ai.task_match."
							+ row),
							189, ShipGuiLayout.taskMatchY(row) + 2, 47, TEXT, false, false);
			}
			case TASK_SIDES ->
			{
				for (int role = 0; role < 3; role++)
					text(g, Component.translatable("gui.shincolle.ship.ai.task_role."
							+ role), 177, ShipGuiLayout.taskSideY(role) - 11, 59, TEXT,
							false, false);
			}
			case LOOKS ->
			{
				line(g, Component.translatable("gui.shincolle.ship.ai.model_part_row", 1),
						ShipGuiLayout.aiRowY(0), true);
				// The hat label includes the name of the current hat style, looked up by its
				// number.
				if (menu.supportsHatStyles()) line(g, Component.translatable(
						"gui.shincolle.ship_equipment.hat",
						Component.translatable("gui.shincolle.ship_equipment.hat."
						+ menu.hatStyle())), ShipGuiLayout.aiRowY(1), true);
				if (menu.supportsArmorVisibility()) line(g,
						Component.translatable("gui.shincolle.ship.ai.armor"),
						ShipGuiLayout.aiRowY(2), true);
			}
		}
	}

	private void sliderLabel(GuiGraphics g, int slot, String key, int value)
	{
		// The current value is passed into the translated label, so the text follows the slider.
		text(g, Component.translatable("gui.shincolle.ship.ai." + key, value),
				174, ShipGuiLayout.sliderY(slot) + 3, 62, TEXT, false, false);
	}

	/**
	 * Draws the entity turned toward the cursor, restoring its rotations afterwards.
	 */
	private static void followsMouse(GuiGraphics g, int x, int y, int scale,
			float mouseX, float mouseY, LivingEntity entity)
	{
		// Cursor offsets map through atan(offset / 40), so far positions level off; at 40 pixels
		// the angle is about 0.785.
		float angleX = (float) Math.atan(mouseX / 40.0F);
		float angleY = (float) Math.atan(mouseY / 40.0F);
		// A half turn around Z followed by the pitch tilt; the same tilt is also passed to the
		// renderer on its own.
		Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
		Quaternionf tilt = new Quaternionf().rotateX(angleY * 20.0F * (float) (Math.PI / 180.0));
		rotation.mul(tilt);

		// The entity's real rotations are saved so that the live entity is unchanged after the
		// preview is drawn.
		float bodyRot = entity.yBodyRot, yRot = entity.getYRot(),
				xRot = entity.getXRot(), headRotO = entity.yHeadRotO,
				headRot = entity.yHeadRot;
		// The body turns by 20 times the angle and the yaw and head by 40 times, so at 40 pixels
		// the body is at about 195.7 and the head at about 211.4 degrees.
		entity.yBodyRot = 180.0F + angleX * 20.0F;
		entity.setYRot(180.0F + angleX * 40.0F);
		entity.setXRot(-angleY * 20.0F);
		// Both the current and previous head yaw are set, so no head turn is interpolated during
		// this frame.
		entity.yHeadRot = entity.getYRot();
		entity.yHeadRotO = entity.getYRot();
		InventoryScreen.renderEntityInInventory(g, x, y, scale, new Vector3f(), rotation, tilt,
				entity);
		// Restoration is not inside a finally block here; drawShip only protects the vehicle's
		// body rotation.
		entity.yBodyRot = bodyRot;
		entity.setYRot(yRot);
		entity.setXRot(xRot);
		entity.yHeadRotO = headRotO;
		entity.yHeadRot = headRot;
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float tick)
	{
		// Slot tooltips come before the screen's own hover tooltips, which are drawn last.
		super.render(g, mouseX, mouseY, tick);
		renderTooltip(g, mouseX, mouseY);
		drawHover(g, mouseX, mouseY);
	}

	/** Morale effect tooltip built from the LegacyShipAttributeTables morale table. */
	private List<Component> moraleTooltip()
	{
		// Effects come from the morale table for the current morale value, not from the ship's own
		// attributes.
		ShipAttributeSnapshot m = LegacyShipAttributeTables.morale(menu.morale());
		List<Component> lines = new ArrayList<>();
		lines.add(Component.translatable(menu.moraleTranslationKey()));
		// Each row holds the snapshot index, the label key, a format kind (0 multiplier, 1 percent
		// bonus, 3 one decimal, any other two decimals) and the line color.
		Object[][] rows = {
			{1, "gui.shincolle.ship.atk", 0, ChatFormatting.RED},
			{3, "gui.shincolle.ship.atk_air", 0, ChatFormatting.RED},
			{6, "gui.shincolle.ship.spd", 0, ChatFormatting.WHITE},
			{8, "gui.shincolle.ship.attr.hit", 3, ChatFormatting.LIGHT_PURPLE},
			{9, "gui.shincolle.ship.attr.critical", 0, ChatFormatting.AQUA},
			{10, "gui.shincolle.ship.attr.double", 0, ChatFormatting.YELLOW},
			{11, "gui.shincolle.ship.attr.triple", 0, ChatFormatting.GOLD},
			{12, "gui.shincolle.ship.attr.miss_reduction", 0, ChatFormatting.RED},
			{13, "gui.shincolle.ship.attr.anti_air", 0, ChatFormatting.YELLOW},
			{14, "gui.shincolle.ship.attr.anti_sub", 0, ChatFormatting.AQUA},
			{5, "gui.shincolle.ship.def", 1, ChatFormatting.WHITE},
			{15, "gui.shincolle.ship.attr.dodge", 1, ChatFormatting.GOLD},
			{16, "gui.shincolle.ship.attr.xp", 1, ChatFormatting.GREEN},
			{17, "gui.shincolle.ship.attr.grudge_supply", 1, ChatFormatting.DARK_PURPLE},
			{18, "gui.shincolle.ship.attr.ammo_supply", 1, ChatFormatting.DARK_AQUA},
			{19, "gui.shincolle.ship.attr.hp_recovery", 1, ChatFormatting.DARK_GREEN},
			{20, "gui.shincolle.ship.attr.knockback", 1, ChatFormatting.DARK_RED},
			{7, "gui.shincolle.ship.mov", 2, ChatFormatting.GRAY}};
		for (Object[] row : rows)
		{
			int index = (Integer) row[0];
			String key = (String) row[1];
			int kind = (Integer) row[2];
			double value = m.value(index);
			String text = switch (kind)
			{
				// A multiplier of 1.2 reads "x 120 %", and a bonus of 0.15 with kind 1 reads "+ 15
				// %".
				case 0 -> "x " + String.format("%.0f", value * 100) + " %";
				case 1 -> "+ " + String.format("%.0f", value * 100) + " %";
				case 3 -> "+ " + String.format("%.1f", value);
				default -> "+ " + String.format("%.2f", value);
			};
			// Indexes 1 and 3 are the first of a pair, so the next index is added as a second
			// percent.
			if (index == 1 || index == 3)
				text += " / " + String.format("%.0f", m.value(index + 1) * 100) + " %";
			// Keys under ".attr." take the value as a translation argument; the others get ":
			// value" appended to the label.
			Component label = key.contains(".attr.")
					? Component.translatable(key, text)
					: Component.translatable(key).append(": " + text);
			lines.add(label.copy().withStyle((ChatFormatting) row[3]));
		}
		return lines;
	}

	private void drawHover(GuiGraphics g, int mouseX, int mouseY)
	{
		// All hit tests below use panel-relative coordinates, and the first match returns, so the
		// morale icon wins over the tabs, the tabs over page controls, and those over status rows.
		int x = mouseX - leftPos, y = mouseY - topPos;
		if (x >= 238 && x < 251 && y >= 17 && y < 30)
		{
			g.renderComponentTooltip(font, moraleTooltip(), mouseX, mouseY);
			return;
		}
		int tab = ShipGuiLayout.aiTabAt(x, y);
		if (tab >= 0)
		{
			// Reserved tabs take the hover but show no tooltip, so nothing below them is checked.
			if (tab < AiPage.RESERVED_10.ordinal())
				g.renderComponentTooltip(font, List.of(Component.translatable(
						"gui.shincolle.ship.ai.page."
						+ AiPage.values()[tab].name().toLowerCase(Locale.ROOT))),
						mouseX, mouseY);
			return;
		}
		if (aiPage == AiPage.APPEARANCE)
		{
			int bit = ShipGuiLayout.modelSettingAt(x, y, menu.modelSettingCount());
			if (bit >= 0)
			{
				g.renderComponentTooltip(font, List.of(Component.translatable(
						"gui.shincolle.ship.ai.model_part", bit + 1)), mouseX, mouseY);
				return;
			}
		}
		if (aiPage == AiPage.TASK_SIDES)
		{
			int bit = ShipGuiLayout.taskSideAt(x, y);
			if (bit >= 0)
			{
				g.renderComponentTooltip(font, List.of(Component.translatable(
						"gui.shincolle.ship.ai.task_side_tip",
						Component.translatable("gui.shincolle.ship.ai.task_role."
								+ bit / 6),
						Component.translatable("gui.shincolle.ship.ai.task_face."
								+ (bit % 6)))), mouseX, mouseY);
				return;
			}
		}
		if (aiPage == AiPage.TASK)
		{
			int bit = ShipGuiLayout.taskMatchAt(x, y);
			if (bit >= 0)
			{
				// Match indexes are shifted back by 18 for the tooltip key, matching the
				// enabled(18 + row) reads when drawing.
				g.renderComponentTooltip(font, List.of(Component.translatable(
						"gui.shincolle.ship.ai.task_match_tip." + (bit - 18))),
						mouseX, mouseY);
				return;
			}
			if (ShipGuiLayout.taskAt(x, y) >= 0)
			{
				g.renderComponentTooltip(font, List.of(Component.translatable(
						"gui.shincolle.ship.ai.task_templates")), mouseX, mouseY);
				return;
			}
		}
		// With aircraft rows shown, food and modernization move into a tooltip.
		if (statusPage == 2 && menu.hasAircraft() && x >= 74 && x < 136
				&& y >= 18 && y < 125)
		{
			g.renderComponentTooltip(font, List.of(
					Component.translatable("gui.shincolle.ship.food_tip",
							menu.foodSaturation(), menu.maximumFoodSaturation()),
					Component.translatable("gui.shincolle.ship.modernization_tip",
							modernizationText())), mouseX, mouseY);
			return;
		}
		if (statusPage == 1 && x >= 74 && x < 136 && y >= 18 && y < 125)
		{
			List<Component> lines = new ArrayList<>();
			String[] keys = {"critical", "double", "triple", "miss_reduction",
					"anti_air", "anti_sub", "dodge", "xp", "grudge_supply",
					"ammo_supply", "hp_recovery", "knockback"};
			// Attribute indexes pair one to one with the keys above, 9 to 20 in order.
			int[] attributes = {9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
			for (int i = 0; i < keys.length; i++)
			{
				double value = menu.attribute(attributes[i]);
				// Anti-air and anti-sub, attributes 13 and 14, are shown as plain one-decimal
				// values; every other entry is scaled to a percent.
				boolean percent = attributes[i] != 13
						&& attributes[i] != 14;
				lines.add(Component.translatable("gui.shincolle.ship.attr." + keys[i],
						percent ? one(value * 100) + "%" : one(value)));
			}
			g.renderComponentTooltip(font, lines, mouseX, mouseY);
		}
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button)
	{
		// Every new click clears any drag left over, so a drag only goes on from a press made on a
		// slider in this click.
		draggingSetting = null;
		draggingRation = false;
		int x = (int) (mouseX - leftPos), y = (int) (mouseY - topPos);
		// Only the left button reaches the custom controls; everything else, and left clicks they
		// do not claim, goes to the normal slot handling.
		if (button == 0 && handleClick(x, y)) return true;
		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button,
			double dx, double dy)
	{
		if (draggingSetting != null && button == 0)
		{
			// Each drag event maps the current cursor x to a step and sends the resulting value,
			// so the setting follows the knob while it moves.
			setting(draggingSetting, draggingSetting.min + ShipGuiLayout.barStep(
					(int) (mouseX - leftPos), draggingSetting.max - draggingSetting.min));
			return true;
		}
		if (draggingRation && button == 0)
		{
			// Ration button ids start at 31, one per step of the 4 step bar.
			press(31 + ShipGuiLayout.barStep((int) (mouseX - leftPos), 4));
			return true;
		}
		return super.mouseDragged(mouseX, mouseY, button, dx, dy);
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button)
	{
		// Releasing any button ends both kinds of drag before normal release handling.
		draggingRation = false;
		draggingSetting = null;
		return super.mouseReleased(mouseX, mouseY, button);
	}

	/**
	 * Returns true when the click was used by this screen's own controls; tabs are checked first,
	 * then the status toggle, then the selected AI page.
	 */
	private boolean handleClick(int x, int y)
	{
		int cargo = ShipGuiLayout.tabAt(62, x, y, 3);
		if (cargo >= 0)
		{
			// A click on a cargo tab with no page behind it is still consumed, but no button is
			// sent.
			if (cargo < menu.cargoPages()) press(20 + cargo);
			return true;
		}
		int status = ShipGuiLayout.tabAt(135, x, y, 3);
		if (status >= 0)
		{
			statusPage = status;
			return true;
		}
		// Row 0 of status page 1 swaps between the gun and aircraft attack values.
		if (statusPage == 1 && x >= 74 && x < 136 && y >= 18 && y < 40)
		{
			showAircraftAttack = !showAircraftAttack;
			return true;
		}
		int tab = ShipGuiLayout.aiTabAt(x, y);
		if (tab >= 0)
		{
			// Switching AI pages is local only; no message is sent.
			aiPage = AiPage.values()[tab];
			return true;
		}
		return switch (aiPage)
		{
			case ATTACK ->
			{
				// Rows 0 to 4 map straight onto the first five Setting constants, so those must
				// stay in the same order as the attack toggles.
				int row = ShipGuiLayout.aiRowAt(x, y, 6);
				if (row < 0) yield false;
				if (row == 5) press(13); // ring effect toggle
				else setting(ShipBehaviorSettings.Setting.values()[row],
						menu.behaviorSettings().attackEnabled(row) ? 0 : 1);
				yield true;
			}
			// Only one slider can match a click, and the first that does starts the drag.
			case MOVEMENT -> slider(x, y, 0, ShipBehaviorSettings.Setting.FOLLOW_MIN)
					|| slider(x, y, 1, ShipBehaviorSettings.Setting.FOLLOW_MAX)
					|| slider(x, y, 2, ShipBehaviorSettings.Setting.FLEE_HP);
			case COMBAT ->
			{
				int row = ShipGuiLayout.aiRowAt(x, y, 6);
				// Rows 0 and 1 toggle settings by their current value; rows 2 to 5 become buttons
				// 5, 6, 7 and 11, and a click outside the rows is not consumed.
				if (row == 0) setting(ShipBehaviorSettings.Setting.PASSIVE,
						menu.behaviorSettings().passive() ? 0 : 1);
				else if (row == 1) setting(ShipBehaviorSettings.Setting.SIGHT_ONLY,
						menu.behaviorSettings().sightOnly() ? 0 : 1);
				else yield row >= 0 && row(x, y, 6, -1, -1, 5, 6, 7, 11);
				yield true;
			}
			// Row 0 sends button 0 and row 1 sends button 10.
			case PICKUP -> row(x, y, 2, 0, 10);
			case STAY ->
			{
				if (slider(x, y, 0, ShipBehaviorSettings.Setting.WAYPOINT_STAY)) yield true;
				// The ration bar's hit area runs from x 185 to 240, slightly wider than the
				// settings sliders.
				if (y >= ShipGuiLayout.sliderY(1) + 14 && y < ShipGuiLayout.sliderY(1) + 24
						&& x >= 185 && x <= 240)
				{
					draggingRation = true;
					press(31 + ShipGuiLayout.barStep(x, 4));
					yield true;
				}
				yield false;
			}
			case APPEARANCE ->
			{
				int bit = ShipGuiLayout.modelSettingAt(x, y, menu.modelSettingCount());
				// A model part click sends 50 plus its bit; otherwise row 0 sends button 12.
				if (bit >= 0) press(50 + bit); else yield row(x, y, 1, 12);
				yield true;
			}
			case TASK ->
			{
				int match = ShipGuiLayout.taskMatchAt(x, y);
				if (match >= 0)
				{
					press(70 + match);
					yield true;
				}
				int icon = ShipGuiLayout.taskAt(x, y);
				if (icon < 0) yield false;
				ShipWorkMode chosen = taskOf(icon);
				// Picking the mode that is already active sends NONE, so a second click on the
				// same icon turns work off.
				press(40 + (menu.workMode() == chosen
						? ShipWorkMode.NONE.ordinal() : chosen.ordinal()));
				yield true;
			}
			case TASK_SIDES ->
			{
				int bit = ShipGuiLayout.taskSideAt(x, y);
				if (bit < 0) yield false;
				// Side bits share the 70 base with the match bits on the TASK page.
				press(70 + bit);
				yield true;
			}
			// Rows given -1 consume the click without sending anything.
			case LOOKS -> row(x, y, 3, 2,
					menu.supportsHatStyles() ? 3 : -1,
					menu.supportsArmorVisibility() ? 4 : -1);
			// Reserved pages have no controls, so clicks on them go to normal handling.
			default -> false;
		};
	}

	private boolean slider(int x, int y, int slot, ShipBehaviorSettings.Setting kind)
	{
		// The slider hit area is x 185 to 238 inclusive and a 10 pixel band starting 14 pixels
		// below the slot.
		if (x < 185 || x > 238 || y < ShipGuiLayout.sliderY(slot) + 14
				|| y >= ShipGuiLayout.sliderY(slot) + 24) return false;
		// Dragging continues this setting until release or the next click.
		draggingSetting = kind;
		setting(kind, kind.min + ShipGuiLayout.barStep(x, kind.max - kind.min));
		return true;
	}

	private boolean row(int x, int y, int rows, int... buttons)
	{
		int row = ShipGuiLayout.aiRowAt(x, y, rows);
		if (row < 0) return false;
		// buttons must have one entry per row; a negative entry claims the click without pressing
		// anything.
		if (buttons[row] >= 0) press(buttons[row]);
		return true;
	}
}
