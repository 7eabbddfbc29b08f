// Stand-in for the game API: a block's colour on maps.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 8368696);
    public static final MapColor SAND = new MapColor(2, 16247203);
    public static final MapColor WOOL = new MapColor(3, 13092807);
    public static final MapColor FIRE = new MapColor(4, 16711680);
    public static final MapColor METAL = new MapColor(6, 10987431);
    public static final MapColor WATER = new MapColor(12, 4210943);
    public static final MapColor WOOD = new MapColor(13, 9402184);
    public static final MapColor STONE = new MapColor(11, 7368816);
    public static final MapColor DIRT = new MapColor(10, 9923917);
    public static final MapColor COLOR_BLACK = new MapColor(29, 1644825);
    public static final MapColor COLOR_GRAY = new MapColor(21, 5000268);
    public static final MapColor COLOR_PURPLE = new MapColor(24, 8339378);
    public static final MapColor NETHER = new MapColor(35, 7340544);
    public final int id;
    public final int col;

    /**
     * Unlike the game's, this constructor puts the colour in no id-indexed table, so lookup by id
     * is absent.
     */
    private MapColor(int id, int col) { this.id = id; this.col = col; }
}
