/*
 * Pure pixel geometry for a 256×214 ship panel, with no state. Paired methods either turn an index
 * into the top-left of a tab, row, toggle, slider or bar knob, or turn a mouse position back into
 * that index, returning -1 for a miss. Each hit-test loops over the same position methods used for
 * drawing, so a changed spacing constant moves the drawn widget and its click area together. The
 * class also returns fixed per-class model placement arrays and a lift value that is linear in
 * model size.
 */
package com.brirera.shincolle.client.screen;

public final class ShipGuiLayout {

    public static final int WIDTH = 256;
    public static final int HEIGHT = 214;

    public static final int STATUS_TAB_X = 135;
    public static final int CARGO_TAB_X = 62;

    public static final int TAB_Y = 18;
    public static final int TAB_STEP = 36;
    public static final int TAB_HEIGHT = 34;
    public static final int AI_PAGES = 12;
    public static final int AI_TAB_ROWS = 6;
    /**
     * The columns sit at x 239 and 246, so the two columns of 6px tabs are separated by a 1px gap.
     */
    public static final int AI_TAB_X = WIDTH - 17;
    public static final int AI_TAB_X2 = WIDTH - 10;
    public static final int AI_TAB_WIDTH = 6;
    public static final int AI_TAB_HEIGHT = 11;
    public static final int AI_ROW_Y = 131;
    public static final int AI_ROW_STEP = 13;
    public static final int SLIDER_STEP = 24;

    public static final int TOGGLE_X = 174;
    public static final int TOGGLE_SIZE = 11;
    public static final int LABEL_X = 187;
    public static final int BAR_X = 191;
    public static final int BAR_WIDTH = 43;
    public static final int KNOB_X = 187;
    public static final int KNOB_SIZE = 9;

    private ShipGuiLayout() {
    }

    /**
     * Tab i starts at 18 + 36·i, so tab 2 starts at 90; tabs are 34 high, which leaves a 2px gap
     * between neighbours.
     */
    public static int tabY(int i) {
        return TAB_Y + i * TAB_STEP;
    }

    /**
     * The hit band is 12px wide, from x-3 up to but not including x+9; a zero or negative count
     * always yields -1.
     */
    public static int tabAt(int x, int mouseX, int mouseY, int count) {
        // The hit area reaches 3px left of the tab strip.
        if (mouseX < x - 3 || mouseX >= x + 9) {
            return -1;
        }
        for (int i = 0; i < count; i++) {
            int top = tabY(i);
            // Because the step (36) exceeds the height (34), a y in a gap, such as 52 or 53,
            // matches no tab.
            if (mouseY >= top && mouseY < top + TAB_HEIGHT) {
                return i;
            }
        }
        return -1;
    }

    public static int aiTabX(int page) {
        // Pages 0–5 fill the first column and pages 6–11 the second; the modulo in aiTabY reuses
        // the rows, so page 7 lands at y 131+13=144, the same row as page 1.
        return page < AI_TAB_ROWS ? AI_TAB_X : AI_TAB_X2;
    }

    public static int aiTabY(int page) {
        return AI_ROW_Y + page % AI_TAB_ROWS * AI_ROW_STEP;
    }

    public static int aiTabAt(int mouseX, int mouseY) {
        for (int page = 0; page < AI_PAGES; page++) {
            int x = aiTabX(page);
            int y = aiTabY(page);
            // The tab height of 11 is less than the row step of 13, so tabs never overlap and at
            // most one page can match.
            if (mouseX >= x && mouseX < x + AI_TAB_WIDTH && mouseY >= y && mouseY < y + AI_TAB_HEIGHT) {
                return page;
            }
        }
        return -1;
    }

    public static int sliderY(int row) {
        // Slider rows are spaced 24 apart while AI rows use 13, but both start at AI_ROW_Y, so row
        // 0 is shared.
        return AI_ROW_Y + row * SLIDER_STEP;
    }

    public static int aiRowY(int row) {
        return AI_ROW_Y + row * AI_ROW_STEP;
    }

    public static int aiRowAt(int mouseX, int mouseY, int rows) {
        // The click area covers x 174–235; the row bands are as tall as the step, so every y from
        // 131 to 131+13·rows−1 maps to some row.
        if (mouseX < TOGGLE_X || mouseX >= TOGGLE_X + 62) {
            return -1;
        }
        for (int row = 0; row < rows; row++) {
            int y = aiRowY(row);
            if (mouseY >= y && mouseY < y + AI_ROW_STEP) {
                return row;
            }
        }
        return -1;
    }

    public static int barStep(int mouseX, int division) {
        // The mouse is clamped to 0..42 from BAR_X and then scaled to 0..division; with division
        // 10 and mouseX 212, local is 21 and 21·10/42 rounds to 5. A mouse left of the bar gives
        // 0, and one right of it gives division.
        int local = Math.max(0, Math.min(BAR_WIDTH - 1, mouseX - BAR_X));
        return Math.round((float) local * division / (float) (BAR_WIDTH - 1));
    }

    public static int knobOffset(int value, int division) {
        value = Math.max(0, Math.min(division, value));
        // This is the inverse of barStep: value 5 with division 10 gives 5·42/10 = 21px, the pixel
        // barStep maps back to 5.
        return Math.round(value * (BAR_WIDTH - 1) / (float) division);
    }

    public static int modelSettingX(int column) {
        // The grid has four columns 16px apart (x 174, 190, 206, 222); modelSettingY adds one 13px
        // row per four bits, so index 5 sits at (190, 170).
        return TOGGLE_X + column % 4 * 16;
    }

    public static int modelSettingY(int bit) {
        return AI_ROW_Y + 26 + bit / 4 * 13;
    }

    public static int modelSettingAt(int mouseX, int mouseY, int count) {
        // The same index feeds both X and Y, so cells are read row by row, and no more than 16 are
        // tested whatever count is.
        for (int column = 0; column < Math.min(16, count); column++) {
            int left = modelSettingX(column);
            int top = modelSettingY(column);
            if (mouseX >= left && mouseX < left + TOGGLE_SIZE && mouseY >= top && mouseY < top + TOGGLE_SIZE) {
                return column;
            }
        }
        return -1;
    }

    public static int taskSideX(int side) {
        // Six 11px toggles abut from x 173, and the three slots start at y 144 and are 26 apart.
        return TOGGLE_X - 1 + side * 11;
    }

    public static int taskSideY(int slot) {
        return AI_ROW_Y + 13 + slot * 26;
    }

    public static int taskSideAt(int mouseX, int mouseY) {
        for (int slot = 0; slot < 3; slot++) {
            for (int side = 0; side < 6; side++) {
                int left = taskSideX(side);
                int top = taskSideY(slot);
                if (mouseX >= left && mouseX < left + TOGGLE_SIZE && mouseY >= top && mouseY < top + TOGGLE_SIZE) {
                    // The result packs slot·6+side into 0–17, so slot 1, side 2 gives 8;
                    // taskMatchAt continues the numbering at 18–20, so one int can name either
                    // kind of control.
                    return slot * 6 + side;
                }
            }
        }
        return -1;
    }

    public static int taskMatchY(int criterion) {
        return AI_ROW_Y + 26 + criterion * 13;
    }

    public static int taskMatchAt(int mouseX, int mouseY) {
        // The area starts 3px right of TOGGLE_X; only the top 11px of each 13px criterion row
        // counts as a hit.
        if (mouseX < TOGGLE_X + 3 || mouseX >= TOGGLE_X + 62) {
            return -1;
        }
        for (int criterion = 0; criterion < 3; criterion++) {
            int y = taskMatchY(criterion);
            if (mouseY >= y && mouseY < y + TOGGLE_SIZE) {
                return 18 + criterion;
            }
        }
        return -1;
    }

    public static float[] modelPlacement(int shipClass) {
        // Each call returns a new four-element array; any class number not listed, including
        // negatives, gets the default, whose last entry is 50.
        return switch (shipClass) {
            case 0, 1, 2, 3 -> new float[]{0.0F, 0.0F, 0.0F, 25.0F};
            case 9, 47, 48 -> new float[]{0.0F, 20.0F, 0.0F, 40.0F};
            case 10, 49 -> new float[]{0.0F, 10.0F, 0.0F, 40.0F};
            case 12 -> new float[]{0.0F, 20.0F, 0.0F, 30.0F};
            case 13, 14, 37, 46, 58, 59, 60, 61, 62, 63 -> new float[]{0.0F, 25.0F, 0.0F, 40.0F};
            case 15 -> new float[]{-6.0F, 25.0F, 0.0F, 40.0F};
            case 16 -> new float[]{-3.0F, 20.0F, 0.0F, 45.0F};
            case 17, 18, 19, 44 -> new float[]{0.0F, 25.0F, 0.0F, 45.0F};
            case 20, 21, 26, 28, 29, 30, 33 -> new float[]{-6.0F, 30.0F, 0.0F, 40.0F};
            case 27, 51, 52, 53, 54 -> new float[]{0.0F, 25.0F, 0.0F, 50.0F};
            case 31, 72 -> new float[]{-6.0F, 8.0F, 0.0F, 50.0F};
            case 36 -> new float[]{0.0F, 25.0F, 0.0F, 45.0F};
            case 38, 39 -> new float[]{0.0F, 20.0F, 0.0F, 45.0F};
            case 56, 57 -> new float[]{0.0F, 22.0F, 0.0F, 42.0F};
            default -> new float[]{0.0F, 0.0F, 0.0F, 50.0F};
        };
    }

    public static float raidenLift(float modelSize, boolean sit, boolean junko) {
        // The slope depends on sit and junko, and a fixed offset is then added; with sit=false,
        // junko=false and modelSize 1 the result is 0.64−0.45=0.19.
        float lift = (sit ? (junko ? 0.23F : 0.44F) : 0.64F) * modelSize;
        lift += junko ? (sit ? -0.34F : -0.57F) : (sit ? -0.55F : -0.45F);
        return lift;
    }

    public static int taskAt(int mouseX, int mouseY) {
        // The band spans y 136–151 and x 174–237; the division by 16 gives columns 0–3, so x 237
        // gives 63/16=3.
        if (mouseY < AI_ROW_Y + 5 || mouseY >= AI_ROW_Y + 21 || mouseX < TOGGLE_X || mouseX >= WIDTH - 18) {
            return -1;
        }
        return (mouseX - TOGGLE_X) / 16;
    }
}
