/*
 * Loads one map file into per-map data and static dimensions, then handles collision, camera and
 * drawing. loadMap clears the previous entities and chests through GameCanvas, adds party
 * followers, and reads the file sections in order. It then centres the camera and builds the
 * sorted entity list. Each tick, update rebuilds entities from four GameCanvas lists.
 * paintBackground draws the ground, and paintForeground then draws the sprites and the upper layer
 * in camera space.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图：图块层、碰撞、NPC、怪物、宝箱、触发器和出口。
 * 地图文件 "/" + mapFiles[i]，DataInputStream（大端）：
 * <pre>
 * UTF  mapName                 地图名（屏幕上方和存档里显示）
 * s8   mapType                 音乐：0/1 = 1 号，其它 = 2 号
 * s8   state                   战斗背景 /zdbj&lt;state&gt;.png
 * s16  columns, s16 rows       图块数
 * s8   tileWidth, s8 tileHeight
 * UTF  tileset                 图块图片，按 Utils.loadImage("/" + tileset) 读取
 * columns*rows × s16           地面层图块号（-1 = 空），行优先；图块 t 在图片中的位置为
 *                              (t % 每行图块数 * tileWidth, t / 每行图块数 * tileHeight)
 * columns*rows × s16           上层图块号（画在人物之上）
 * (宽/16)*(高/16) × s8         16 像素格的阻挡（0 = 可走，1 = 阻挡），行优先
 * s16 n, n × { s16 id; s16 sprite; s16 x; s16 y; s8 direction; s8 type; s8 layer }   NPC（像素坐标）
 * s16 n, n × { s16 kind; s16 x; s16 y; s8 layer; s8 visible }                        怪物 (GameCanvas.addEffect)
 * s16 n, n × { s16 lootIndex; s16 x; s16 y }                                          宝箱
 * s16 n, n × { s8 type; s16 ownerId; UTF script; s16 x; s16 y; s16 w; s16 h }         触发器 (Trigger)
 * s16 n, n × { s16 x; s16 y; UTF target; s16 spawnX; s16 spawnY }                     出口：中心像素坐标，目标地图文件名，出生格
 * </pre>
 */
public class GameMap {
    /** 地图文件名，下标即地图编号（存档中保存） */
    static String[] mapFiles = {"maptwsn.map", "mapsl.map"};

    /**
     * These are static, so they always describe the most recently loaded map, whichever instance
     * asks.
     */
    public static int columns, rows, tileWidth, tileHeight;

    public int id;
    public String mapName;
    public int mapType;
    public int state;
    /** [0] 地面层, [1] 上层 */
    public short[][] mapData;
    byte[] blockData;
    int cellCols, cellRows;
    Image tileset;
    /** 按绘制顺序排好的地图精灵 */
    public Vector entities = new Vector();
    public Vector triggers = new Vector();
    public Exit[] exits;
    int firstCol, firstRow, lastCol, lastRow;

    public static class Exit {
        public int posX, posY;
        public String target;
        public int spawnX, spawnY;
    }

    public int mapIndex(String name) {
        for (int i = 0; i < mapFiles.length; i++) {
            if (mapFiles[i].equals(name)) {
                return i;
            }
        }
        // Names must match exactly, including the ".map" suffix.
        return -1;
    }

    /**
     * 载入地图。主角已由调用者放好位置，这里不移动它。
     */
    public void loadMap(int index, Hero2 hero) {
        // The previous map's entities and chests are dropped before anything new is added. Chest
        // sprites are released before the list is cleared so their images are given back.
        GameCanvas.resetEntities();
        for (int i = 0; i < GameCanvas.chestSprites.size(); i++) {
            ((SpriteActor) GameCanvas.chestSprites.elementAt(i)).release();
        }
        GameCanvas.chestSprites.removeAllElements();
        clear();
        id = index;
        // 队伍中的同伴（N01、N02）跟在主角后面
        int follower = 0;
        // The loop starts at 1 because the hero is sprite N00. followIndex counts only members who
        // are present. Example: inParty {1,0,1} gives member 2 followIndex 0.
        for (int j = 1; j < GameCanvas.inParty.length; j++) {
            if (GameCanvas.inParty[j] == 1) {
                Effect member = new Effect(j);
                member.id = j;
                member.followIndex = follower++;
                member.setPosition(hero.posX, hero.posY);
                member.direction = hero.direction;
                GameCanvas.activeSprites.addElement(member);
                GameCanvas.allEntities.addElement(member);
            }
        }
        try {
            DataInputStream in = Utils.openStream("/" + mapFiles[index]);
            mapName = in.readUTF();
            mapType = in.readByte();
            state = in.readByte();
            columns = in.readShort();
            rows = in.readShort();
            tileWidth = in.readByte();
            tileHeight = in.readByte();
            tileset = Utils.loadImage("/" + in.readUTF());
            mapData = new short[2][columns * rows];
            for (int l = 0; l < 2; l++) {
                for (int i = 0; i < mapData[l].length; i++) {
                    mapData[l][i] = in.readShort();
                }
            }
            // Collision uses fixed 16-px cells whatever the tile size. Example: 20 columns of
            // 32-px tiles is 640 px, which makes 40 cells.
            cellCols = mapWidth() / 16;
            cellRows = mapHeight() / 16;
            blockData = new byte[cellCols * cellRows];
            in.readFully(blockData);

            int n = in.readShort();
            for (int i = 0; i < n; i++) {
                int npcId = in.readShort();
                // Java evaluates arguments left to right, so the id is read before the sprite
                // kind, and x before y below, matching the file order.
                Effect npc = new Effect(in.readShort());
                npc.id = npcId;
                npc.setPosition(in.readShort(), in.readShort());
                npc.direction = in.readByte();
                npc.type = in.readByte();
                npc.layer = in.readByte();
                GameCanvas.activeSprites.addElement(npc);
                GameCanvas.allEntities.addElement(npc);
            }
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                // The reads are in record order: kind, x, y, layer, and then visible as a non-zero
                // byte.
                GameCanvas.addEffect(in.readShort(), in.readShort(), in.readShort(), in.readByte(), in.readByte() != 0);
            }
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                SpriteActor chest = new SpriteActor();
                chest.lootIndex = in.readShort();
                chest.setPosition(in.readShort(), in.readShort());
                // Opened state comes from the loot table, so an emptied chest stays open across
                // map loads. It is shown at the last frame of its animState-1 sequence.
                chest.opened = GameCanvas.lootTables[chest.lootIndex].opened;
                if (chest.opened) {
                    chest.animState = 1;
                    chest.refresh();
                    chest.animator.seekLast();
                }
                GameCanvas.chestSprites.addElement(chest);
            }
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                int type = in.readByte();
                // Triggers are read after the NPC section has been added to the GameCanvas lists,
                // so a trigger can name an NPC of this map as its owner.
                Effect owner = GameCanvas.findSpriteById(in.readShort());
                String script = in.readUTF();
                triggers.addElement(new Trigger(type, owner, script, new Rect(in.readShort(), in.readShort(), in.readShort(), in.readShort())));
            }
            exits = new Exit[in.readShort()];
            for (int i = 0; i < exits.length; i++) {
                exits[i] = new Exit();
                exits[i].posX = in.readShort();
                exits[i].posY = in.readShort();
                exits[i].target = in.readUTF();
                exits[i].spawnX = in.readShort();
                exits[i].spawnY = in.readShort();
            }
            in.close();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        spawnHero(hero);
        update();
    }

    /** 释放地图资源 */
    public void clear() {
        tileset = null;
        blockData = null;
        triggers.removeAllElements();
    }

    public int mapWidth() {
        return columns * tileWidth;
    }

    public int mapHeight() {
        return rows * tileHeight;
    }

    /** 16 像素格是否阻挡；地图外算阻挡 */
    public boolean isBlocked(int col, int row) {
        // Anything outside the grid counts as blocked, so nothing can walk off the map edge.
        if (col < 0 || row < 0 || col >= cellCols || row >= cellRows) {
            return true;
        }
        return blockData[row * cellCols + col] != 0;
    }

    /** 格子可走且没有角色站着 */
    public boolean isFree(int col, int row) {
        if (isBlocked(col, row)) {
            return false;
        }
        // Every sprite in allEntities is checked by the cell holding its posX/posY, including the
        // sprite asking.
        for (int i = 0; i < GameCanvas.allEntities.size(); i++) {
            BaseSprite s = (BaseSprite) GameCanvas.allEntities.elementAt(i);
            if (s.posX / 16 == col && s.posY / 16 == row) {
                return false;
            }
        }
        return true;
    }

    /** 摄像机对准主角 */
    public void spawnHero(Hero2 hero) {
        // Example: with a 240-px screen and a 640-px map, hero x 100 gives -20, clamped to 0, and
        // x 600 gives 480, capped at 400. If the map is narrower than the screen, the result is 0.
        GameCanvas.cameraX = Math.max(0, Math.min(hero.centerX() - GameCanvas.screenWidth / 2, mapWidth() - GameCanvas.screenWidth));
        GameCanvas.cameraY = Math.max(0, Math.min(hero.centerY() - GameCanvas.screenHeight / 2, mapHeight() - GameCanvas.screenHeight));
        refreshView();
    }

    /** 摄像机移动后重新计算要画的图块范围（多留一格给震动） */
    public void refreshView() {
        // Example: cameraX 100, 16-px tiles and a 240-px screen give firstCol 5 and lastCol 340/16
        // + 2 = 23, which is exclusive and capped at columns.
        firstCol = Math.max(0, GameCanvas.cameraX / tileWidth - 1);
        firstRow = Math.max(0, GameCanvas.cameraY / tileHeight - 1);
        lastCol = Math.min(columns, (GameCanvas.cameraX + GameCanvas.screenWidth) / tileWidth + 2);
        lastRow = Math.min(rows, (GameCanvas.cameraY + GameCanvas.screenHeight) / tileHeight + 2);
    }

    /** 每帧按层、再按 posY 重排地图精灵 */
    public void update() {
        entities.removeAllElements();
        addSorted(GameCanvas.activeSprites);
        addSorted(GameCanvas.activeEffects);
        addSorted(GameCanvas.chestSprites);
        addSorted(GameCanvas.scriptSprites);
    }

    /**
     * This is an insertion sort. Each sprite goes before the first entry with a higher layer, or
     * with the same layer and posY at least its own. Lower layers and higher sprites are therefore
     * drawn first, and of two equal posY values the later-added one is drawn first.
     */
    private void addSorted(Vector list) {
        for (int j = 0; j < list.size(); j++) {
            BaseSprite sprite = (BaseSprite) list.elementAt(j);
            int i;
            for (i = 0; i < entities.size(); i++) {
                BaseSprite other = (BaseSprite) entities.elementAt(i);
                if (other.layer == sprite.layer ? other.posY >= sprite.posY : other.layer > sprite.layer) {
                    break;
                }
            }
            entities.insertElementAt(sprite, i);
        }
    }

    public void paintBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The shake offset is added to the camera translation. Subtracting the current translation
        // afterwards brings drawing back to screen coordinates.
        g.translate(GameCanvas.shakeX - GameCanvas.cameraX, GameCanvas.shakeY - GameCanvas.cameraY);
        paintLayer(g, mapData[0]);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    public void paintForeground(Graphics g) {
        g.translate(GameCanvas.shakeX - GameCanvas.cameraX, GameCanvas.shakeY - GameCanvas.cameraY);
        for (int i = 0; i < entities.size(); i++) {
            ((BaseSprite) entities.elementAt(i)).paint(g);
        }
        paintLayer(g, mapData[1]);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    private void paintLayer(Graphics g, short[] layer) {
        // Example: a 128-px-wide tileset with 16-px tiles has 8 tiles per row, so tile 19 is taken
        // from (48, 32).
        int perRow = tileset.getWidth() / tileWidth;
        for (int r = firstRow; r < lastRow; r++) {
            for (int c = firstCol; c < lastCol; c++) {
                int t = layer[r * columns + c];
                // Tile numbers below zero, such as -1, leave that cell empty.
                if (t >= 0) {
                    g.drawRegion(tileset, t % perRow * tileWidth, t / perRow * tileHeight, tileWidth, tileHeight, 0,
                            c * tileWidth, r * tileHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
