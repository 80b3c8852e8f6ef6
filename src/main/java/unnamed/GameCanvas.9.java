package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import mee.GameMIDlet;

public class GameCanvas
extends Canvas
implements Runnable {
    public static GameCanvas instance;
    public static GameMIDlet midlet;
    public static int screenWidth = 320;
    public static int screenHeight = 240;
    public static int frameRate = 10;
    public int state2;
    public static int lastKey = 0;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int prevCameraX = 0;
    public static int flashCounter = 0;
    public static boolean autoBattle;
    private int menuState = 0;
    private int cursorY = 0;
    private int itemCount;
    private int overflow;
    Dialog dialog;
    private int lives = 0;
    public int itemIndex = 0;
    public int menuIndex2 = 0;
    int[] tabBounds = new int[]{38, 41, 100, 98};
    int[][] tabButtonPositions = new int[][]{{46, 49}, {46, 77}, {46, 105}};
    public int mapId = 1;
    public int[] allowedTypes;
    public int scrollOffset2 = 0;
    private int archiveMode = 0;
    private int popupSelected = 0;
    private SkillInfo selectedEntry;
    private int[] barBounds = new int[]{96, 24};
    static int[] pixelBuffer = new int[4800];
    private int pageSize;
    static Vector activeSprites = new Vector();
    static boolean shaking = false;
    public static Hero2 hero;
    public static Hero[] heroes = new Hero[3];
    public static Vector pendingTasks = new Vector();
    BattleScreen battleScreen;
    private int drawFlags;
    private boolean skipBattle = false;
    private String missionCsv;
    private String hardMode;
    static Vector allEntities = new Vector();
    public static Zone[] texts;
    public static HeroDef[] heroDefs = new HeroDef[1];
    public static MapDef[] mapDefs = new MapDef[1];
    public static ItemDef[] itemDefs = new ItemDef[1];
    public static SkillRecord[] skillDefs = new SkillRecord[1];
    public static LootTable[] lootTables;
    public static ItemSet[] heroStats;
    public static Equipment[] equipSets;
    public static DropEntry[] effects;
    public static SkillDef[] spriteDefs;
    public static boolean transitioning = false;
    private Image backImage;
    public static boolean blackScreen = false;
    public boolean scrolling = false;
    public boolean scrollUp = false;
    public int[] fullViewport = new int[]{0, 0, 320, 240};
    public int[] fullRect = new int[]{0, 0, 320, 240};
    public int scrollOffset = 0;
    private boolean dialogShown = false;
    private boolean flashing = false;
    private int flashTimer = 10;
    private int saveChoice;
    private int exitChoice;
    private int phase = 0;
    public int shakeDuration;
    public int shakeAxis;
    public boolean fadeIn;

    public void setDialog(int n, String string, String string2) {
        this.missionCsv = string;
        this.hardMode = string2;
        this.skipBattle = true;
        this.setScene(3, 2, 50);
    }

    public static BaseSprite getCurrentScreen() {
        return hero;
    }

    public static void loadTexts() {
        try {
            DataInputStream dataInputStream = Utils.openStream("/" + ResourceNames.textsFile + ".bin");
            dataInputStream.readUTF();
            int n = dataInputStream.readInt();
            texts = new Zone[n];
            for (int i = 0; i < texts.length; ++i) {
                GameCanvas.texts[i] = new Zone(dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF());
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
            ErrorLogger.logException(exception);
        }
    }

    public static void loadSpriteDefs() {
        try {
            DataInputStream dataInputStream = Utils.openStream("/" + ResourceNames.spriteDefsFile + ".bin");
            dataInputStream.readUTF();
            int n = dataInputStream.readInt();
            spriteDefs = new SkillDef[n];
            for (int i = 0; i < spriteDefs.length; ++i) {
                GameCanvas.spriteDefs[i] = new SkillDef(dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readBoolean(), dataInputStream.readBoolean(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readUTF(), dataInputStream.readUTF());
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
            ErrorLogger.logException(exception);
        }
    }

    public static void loadTileDefs() {
        try {
            DataInputStream dataInputStream = Utils.openStream("/" + ResourceNames.effectsFile + ".bin");
            dataInputStream.readUTF();
            int n = dataInputStream.readInt();
            effects = new DropEntry[n];
            for (int i = 0; i < effects.length; ++i) {
                effects[i] = new DropEntry(dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readUTF(), dataInputStream.readUTF());
                GameCanvas.effects[i].readFrom(dataInputStream);
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
            ErrorLogger.logException(exception);
        }
    }

    public static void loadGameData() {
        try {
            DataInputStream dataInputStream = Utils.openStream("/" + ResourceNames.gameDataFile + ".bin");
            dataInputStream.readUTF();
            int n = dataInputStream.readInt();
            GameCanvas.heroDefs = new HeroDef[n];
            heroStats = new ItemSet[n];
            for (int i = 0; i < GameCanvas.heroDefs.length; ++i) {
                GameCanvas.heroDefs[i] = new HeroDef(i, dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt());
                heroStats[i] = new ItemSet(i, GameCanvas.heroDefs[i].name, GameCanvas.heroDefs[i].description, GameCanvas.heroDefs[i].level, GameCanvas.heroDefs[i].maxHp, GameCanvas.heroDefs[i].maxMp, GameCanvas.heroDefs[i].attack, 0, GameCanvas.heroDefs[i].defense);
            }
            n = dataInputStream.readInt();
            mapDefs = new MapDef[n];
            equipSets = new Equipment[n];
            for (int i = 0; i < mapDefs.length; ++i) {
                GameCanvas.mapDefs[i] = new MapDef(i);
                GameCanvas.mapDefs[i].readFrom(dataInputStream);
                equipSets[i] = new Equipment(i, GameCanvas.mapDefs[i].name, GameCanvas.mapDefs[i].label, GameCanvas.mapDefs[i].level, GameCanvas.mapDefs[i].description, GameCanvas.mapDefs[i].cost, GameCanvas.mapDefs[i].values[0], GameCanvas.mapDefs[i].values[1], GameCanvas.mapDefs[i].values[2], GameCanvas.mapDefs[i].values[3], GameCanvas.mapDefs[i].values[9], GameCanvas.mapDefs[i].values[13]);
            }
            n = dataInputStream.readInt();
            itemDefs = new ItemDef[n];
            for (int i = 0; i < itemDefs.length; ++i) {
                itemDefs[i] = new ItemDef(i, dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readInt());
            }
            n = dataInputStream.readInt();
            skillDefs = new SkillRecord[n];
            for (int i = 0; i < skillDefs.length; ++i) {
                skillDefs[i] = new SkillRecord(i, dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt());
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
            ErrorLogger.logException(exception);
        }
    }

    public static void loadLootTables() {
        try {
            DataInputStream dataInputStream = Utils.openStream("/" + ResourceNames.lootTablesFile + ".bin");
            dataInputStream.readUTF();
            lootTables = new LootTable[dataInputStream.readInt()];
            for (int i = 0; i < lootTables.length; ++i) {
                GameCanvas.lootTables[i] = new LootTable();
                GameCanvas.lootTables[i].readFrom(dataInputStream);
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
            ErrorLogger.logException(exception);
        }
    }

    public static UnitRecord loadFrame(int n) {
        UnitRecord unitRecord = null;
        try {
            DataInputStream dataInputStream = Utils.openStream("/" + ResourceNames.unitRecordsFile + ".bin");
            dataInputStream.readUTF();
            if (n >= dataInputStream.readInt()) {
                return null;
            }
            // skip the records before the wanted one
            for (int i = 0; i < n; ++i) {
                UnitRecord.skipRecord(dataInputStream);
            }
            unitRecord = new UnitRecord(n);
            unitRecord.readFrom(dataInputStream);
            dataInputStream.close();
        }
        catch (Exception exception) {
            ErrorLogger.logException(exception);
        }
        return unitRecord;
    }

    public static StatBlock loadPlayer(int n, int n2, boolean bl) {
        StatBlock statBlock = null;
        --n2;
        try {
            int n3;
            DataInputStream dataInputStream = Utils.openStream("/player" + n + ".bin");
            dataInputStream.readUTF();
            String string = null;
            String string2 = dataInputStream.readUTF();
            string = dataInputStream.readUTF();
            if (n2 > (n3 = dataInputStream.readShort())) {
                n2 = n3;
            }
            // skip the records before the wanted one
            for (n3 = 0; n3 < n2; ++n3) {
                StatBlock.skipRecord(dataInputStream);
            }
            statBlock = new StatBlock();
            statBlock.label = string2;
            statBlock.title = string;
            statBlock.readRecord(dataInputStream);
            dataInputStream.close();
        }
        catch (IOException iOException) {
            ErrorLogger.logException(iOException);
        }
        return statBlock;
    }

    public static Enemy findSpriteById(int n) {
        for (int i = 0; i < allEntities.size(); ++i) {
            BaseSprite baseSprite = (BaseSprite)allEntities.elementAt(i);
            if (baseSprite.spriteId != n) continue;
            return (Enemy)baseSprite;
        }
        return null;
    }

    public boolean hasBossActive() {
        for (int i = 0; i < activeSprites.size(); ++i) {
            Enemy enemy = (Enemy)activeSprites.elementAt(i);
            if (enemy.type != 12) continue;
            return true;
        }
        return false;
    }

    public void update() {
        this.battleScreen.release();
        if (this.battleScreen.gameOverPending) {
            this.releaseResources();
            this.state2 = 2000;
            this.switchMusic(0);
            if (autoBattle) {
                this.startMusic();
            }
        } else {
            this.state2 = 1511;
            for (int i = 0; i < heroes.length; ++i) {
                if (heroes[i].status != 0) continue;
                heroes[i].status = 1;
            }
            this.resetBattle();
            if (autoBattle) {
                this.startMusic();
            }
        }
    }

    public void loadImage(String string) {
        transitioning = true;
        try {
            this.backImage = Image.createImage("/" + string + ".png");
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
    }

    public void setRunning(boolean bl) {
        blackScreen = bl;
    }

    public void setViewport(int[] nArray) {
        this.fullRect = nArray;
        this.scrollUp = nArray[1] > this.fullViewport[1] ? false : true;
        this.scrollOffset = this.fullViewport[1];
        this.scrolling = true;
    }

    public void showText(String string, int n, int n2, int n3, boolean bl) {
        if (bl) {
            this.dialogShown = true;
            GameCanvas.clearDialog();
            this.saveChoice = n2;
            this.exitChoice = n3;
            this.phase = n;
            this.showMessage(string, screenWidth - 120);
        } else {
            this.flashing = true;
            this.flashTimer = 20;
            this.phase = n;
            this.showMessage(string, screenWidth - 120);
        }
    }

    public static void resetScreens() {
        for (int i = 1; i < allEntities.size(); ++i) {
            ((Enemy)allEntities.elementAt(i)).release();
        }
        activeSprites.removeAllElements();
        allEntities.removeAllElements();
        activeSprites.addElement(hero);
        allEntities.addElement(hero);
    }

    public boolean hasPendingTasks() {
        return pendingTasks.size() != 0;
    }

    public void setTouchPosition(int n, int n2) {
        shaking = true;
        this.shakeDuration = n;
        this.shakeAxis = n2;
    }

    public void fade(boolean bl, int n) {
        this.fadeIn = bl;
        // fill the overlay with translucent yellow (0) or translucent black (otherwise)
        if (n == 0) {
            for (int i = 0; i < pixelBuffer.length; ++i) {
                GameCanvas.pixelBuffer[i] = 1728052992;
            }
        } else {
            for (int i = 0; i < pixelBuffer.length; ++i) {
                GameCanvas.pixelBuffer[i] = -2013265920;
            }
        }
    }

    public void reset(int n, int[] nArray) {
        this.state2 = 49;
        this.mapId = n;
        this.allowedTypes = nArray;
        this.itemIndex = 0;
        this.menuIndex2 = 0;
        this.scrollOffset2 = 0;
    }

}
