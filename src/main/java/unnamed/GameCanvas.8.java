package unnamed;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import mee.GameMIDlet;

public class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static GameMIDlet midlet;

    public static int screenWidth = 320;
    public static int screenHeight = 240;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);    
    public static final int lineHeight = font.getHeight() + 2;
    public static int frameRate = 10;
    private static int frameCounter = 0;

    public static int state = 2;
    

    public int state2 = 0;

    public static int shakeX = 0;
    public static int lastKey = 0;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int prevCameraX = 0;
    public static int flashCounter = 0;
    public static boolean autoBattle = false;
    
    static Random random = new Random();
    private long lastTime = 0L;
    String[] archiveNames = new String[3];
    public boolean dialogOpen = false;

    private boolean loading = false;
    private int pendingCount;
    private int maxWait = 50;
    private int baseY = baseOffsets[1];
    private int frameCount = 0;
    public int flashTimer2;
    private int cursorX = 40;
    private int cursorY = 0;
    private int listTop = screenHeight - cursorY;
    private int scrollPos;
    private int lastIndex;
    private int itemCount;

    private int[][] menuPositions = {
            {28, 49},
            {28, 77},
            {28, 105}
    };

    public boolean hasTarget = false;
    public boolean hintsEnabled = false;
    private boolean fading = false;
    public boolean gameOver = false;
    private int countdown = 0;
    private boolean busy = false;

    private int classIndex = 0;
    private int menuCursor = 0;

    static int[] pixelBuffer = new int[4800];
    private int transitionX = 0;
    private int transitionY;
    private int transitionW;
    private int transitionH;
    public boolean inBattle = false;
    private int flashTimer;
    private int pendingAction;

    static Vector activeSprites = new Vector();
    private int shakeTimer = 0;
    static boolean shaking = false;
    private int shakeTimer2 = 0;
    public static Hero2 hero;
    public static Vector[][] classItems = new Vector[3][2];
    public static TileMap battleState;
    public static Vector activeParticles = new Vector();
    Inventory inventory;

    Image[] logoImages;
    int logoCount = 1;
    Image cornerIcon;
    Image joystickImage;
    Image backgroundImage;
    SpriteAnimator backdrop;
    Image backgroundTop;
    Image backgroundBottom;
    static Image digitImage;
    Image background;
    Image[] buttonImages;
    Image itemIcon;
    Image[] barImages;
    Image[] heroIcons;

    static BitmapFont textRenderer;
    Player musicPlayer = null;
    InputStream musicStream = null;
    private int drawFlags;
    private boolean musicPlaying;
    private int previousScreen = 0;

    public static boolean hotspotsEnabled = true;
    public ScriptInterpreter currentScene;
    public static LootTable[] lootTables;
    public static ScriptedEntity[] heroStats;
    public static Equipment[] equipSets;
    public static DropEntry[] effects;

    public static boolean transitioning = false;
    public int transitionTimer = 0;
    private Image backImage;
    public static boolean blackScreen = false;
    public boolean scrolling = false;
    public boolean scrollUp = false;
    public int scrollSpeed = 4;
    public int[] fullViewport = {0, 0, 320, 240};
    public int[] fullRect = {0, 0, 320, 240};
    public int scrollOffset = 0;
    private int archiveReturnMode = 0;
    public int shakeDuration;
    public int shakeAxis;
    public boolean fadeIn;
    private void resolveHeroCollision() {
        if (hero.state == 12)
            return;
        if (hero.posY + -8 < 0 || hero.posY + 8 > battleState.mapHeight()) {
            hero.revertMove();
            return;
        }
        if (hero.posX + -8 < 0 || hero.posX + 8 > battleState.mapWidth()) {
            hero.revertMove();
            return;
        }

        int footY = (hero.posX + 6) / 16;
        int leftFootX = (hero.posY + 4) / 16;
        int footY2 = (hero.posX + 6) / 16;
        int rightFootX = (hero.posY + -4) / 16;
        int headY = (hero.posX + -6) / 16;
        int headRightX = (hero.posY + 4) / 16;
        int headY2 = (hero.posX + -6) / 16;
        int headLeftX = (hero.posY + -4) / 16;

        boolean blocked = battleState.isBlocked(footY, leftFootX) || battleState.isBlocked(footY2, rightFootX) || battleState.isBlocked(headY, headRightX) || battleState.isBlocked(headY2, headLeftX);
        if (blocked) {
            hero.revertMove();

            // slide sideways around a blocked corner
            if (hero.velocityX == 0) {
                if (hero.velocityY < 0) {
                    if (!battleState.isBlocked(headY2, headLeftX)) {
                        hero.posX -= 2;
                        hero.nudge(0, -2);
                        hero.prevX = hero.posX;
                        shiftEnemies(0, -2);
                        return;
                    }
                    if (!battleState.isBlocked(footY2, rightFootX)) {
                        hero.posX += 2;
                        hero.nudge(0, 2);
                        hero.prevX = hero.posX;
                        shiftEnemies(0, 2);
                        return;
                    }
                } else if (hero.velocityY > 0) {
                    if (!battleState.isBlocked(headY, headRightX)) {
                        hero.posX -= 2;
                        hero.nudge(0, -2);
                        hero.prevX = hero.posX;
                        shiftEnemies(0, -2);
                        return;
                    }
                    if (!battleState.isBlocked(footY, leftFootX)) {
                        hero.posX += 2;
                        hero.nudge(0, 2);
                        hero.prevX = hero.posX;
                        shiftEnemies(0, 2);
                        return;
                    }
                }
                return;
            }
            if (hero.velocityY == 0) {
                if (hero.velocityX < 0) {
                    if (!battleState.isBlocked(headY2, headLeftX)) {
                        hero.posY -= 2;
                        hero.nudge(1, -2);
                        hero.prevY = hero.posY;
                        shiftEnemies(1, -2);
                        return;
                    }
                    if (!battleState.isBlocked(headY, headRightX)) {
                        hero.posY += 2;
                        hero.nudge(1, 2);
                        hero.prevY = hero.posY;
                        shiftEnemies(1, 2);
                        return;
                    }
                } else if (hero.velocityX > 0) {
                    if (!battleState.isBlocked(footY2, rightFootX)) {
                        hero.posY -= 2;
                        hero.nudge(1, -2);
                        hero.prevY = hero.posY;
                        shiftEnemies(1, -2);
                        return;
                    }
                    if (!battleState.isBlocked(footY, leftFootX)) {
                        hero.posY += 2;
                        hero.nudge(1, 2);
                        hero.prevY = hero.posY;
                        shiftEnemies(1, 2);
                        return;
                    }
                }
                return;
            }
        }
    }

    private void shiftEnemies(int axis, int delta) {
        for (int i = 1; i < activeSprites.size(); i++) {
            Enemy enemy = (Enemy) activeSprites.elementAt(i);
            if (enemy.followIndex != -1) {
                if (axis == 0) {
                    enemy.posX += delta;
                    enemy.lastX = enemy.posX;
                } else {
                    enemy.posY += delta;
                    enemy.lastY = enemy.posY;
                }
            }
        }
    }

    private void updateCamera() {
        if (pendingAction != 0)
            return;

        if(TileMap.columns * TileMap.tileWidth > screenWidth) {
            if (hero.centerX() - cameraX < screenWidth / 2 && hero.velocityX < 0) {
                prevCameraX = cameraX;
                cameraX += hero.velocityX;
                flashCounter = cameraY;
                if (cameraX <= 0) {
                    cameraX = 0;
                }
                battleState.refreshView();
            }
            if (hero.centerX() - cameraX > screenWidth / 2 && hero.velocityX > 0) {
                prevCameraX = cameraX;
                cameraX += hero.velocityX;
                flashCounter = cameraY;
                if (cameraX >= TileMap.columns * TileMap.tileWidth - screenWidth) {
                    cameraX = TileMap.columns * TileMap.tileWidth - screenWidth;
                }
                battleState.refreshView();
            }
        }

        if(TileMap.rows * TileMap.tileHeight > screenHeight) {
            if (hero.centerY() - cameraY < screenHeight / 2 && hero.velocityY < 0) {
                flashCounter = cameraY;
                cameraY += hero.velocityY;
                prevCameraX = cameraX;
                if (cameraY <= 0) {
                    cameraY = 0;
                }
                battleState.refreshView();
            }
            if (hero.centerY() - cameraY > screenHeight / 2 && hero.velocityY > 0) {
                flashCounter = cameraY;
                cameraY += hero.velocityY;
                prevCameraX = cameraX;
                if (cameraY >= TileMap.rows * TileMap.tileHeight - screenHeight) {
                    cameraY = TileMap.rows * TileMap.tileHeight - screenHeight;
                }
                battleState.refreshView();
            }
        }
    
    }

    private void handleMusicKeys() {
        if (isKeyJustPressed(262144)) {
            autoBattle = true;
            state2 = 39;
            if (autoBattle) {
                startMusic();
            }
        }
        if (isKeyJustPressed(524288)) {
            autoBattle = false;
            state2 = 39;
        }
    }

    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    public final void clearScreen(int color, Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

 

    public final void start2(int startState, GameMIDlet gameMidlet, int option) {
        this.lastTime = System.currentTimeMillis();
        state = 4;
        this.state2 = startState;
        midlet = gameMidlet;
        instance = this;
        loadResources();
        new Thread(this).start();
    }

    private void loadResources() {
        textRenderer = new BitmapFont();
        try {
            backgroundTop = Image.createImage("/bk_04.png");
            backgroundBottom = Image.createImage("/bk_08.png");
            digitImage = Image.createImage("/number_01.png");
            cornerIcon = Image.createImage("/select_ico.png");
            background = Image.createImage("/bk_01.png");
            buttonImages = new Image[3];
            buttonImages[0] = Image.createImage("/bk_05.png");
            buttonImages[1] = Image.createImage("/bk_06.png");
            buttonImages[2] = Image.createImage("/btn_036.png");
            itemIcon = Image.createImage("/item_ico.png");
            barImages = new Image[2];
            barImages[0] = Image.createImage("/btn_01.png");
            barImages[1] = Image.createImage("/btn_03.png");
            heroIcons = new Image[3];
            for (int i = 0; i < heroIcons.length; i++) {
                heroIcons[i] = Image.createImage(new StringBuffer().append("/uitou").append(i).append(".png").toString());
            }
            joystickImage = Image.createImage("/jbt.png");
            if (backdrop == null){
                backdrop = new SpriteAnimator("KJ");
            }
            initStoryList();
            backgroundImage = ImageLoader.load("/KJ05");
            logoImages = new Image[logoCount];            
            for (int i = 0; i < logoImages.length; i++) {
                logoImages[i] = Image.createImage(new StringBuffer().append("/logo").append(i).append(".png").toString());

            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        loadTexts();
        loadTileDefs();
        loadSpriteDefs();
        loadGameData();
        loadNpcDefs();
        currentScene = new ScriptInterpreter(this);
        AnimationView.initLabels();
        for (int i = 0; i < classItems.length; i++) {
            for (int j = 0; j < classItems[i].length; j++) {
                classItems[i][j] = SkillInfo.listByCategory(i, j);
            }
        }
        loadSettings();
        saveSettings();
        applySettings(false);
        loadMusic(0);
        state2 = 0;
    }

    private void updateGame() {
        if (dialogOpen) {
            updateDialog();
        } else if (transitioning) {
            this.transitionTimer++;
            if (this.transitionTimer > 50) {
                this.transitionTimer = 0;
                transitioning = false;
                backImage = null;
            }
        } else if (scrolling) {
            if (scrollOffset == fullRect[1]) {
                scrolling = false;
                fullViewport = fullRect;
            } else if(scrollUp)
                scrollOffset -= scrollSpeed;
            else
                scrollOffset += scrollSpeed;
        } else if (inBattle) {
            updateMove();
              for (int i = 0; i < activeSprites.size(); i++) {
                ((Enemy) activeSprites.elementAt(i)).update();
           }
        } else if (hotspotsEnabled) {
            if (hero.state == 1) {
                if (isKeyHeld(2048)) {
                    hero.velocityX = 0;
                    hero.velocityY = -hero.speed;
                    hero.direction = 1;
                }
                if (isKeyJustReleased(2048))
                    hero.velocityY = 0;
                if (isKeyHeld(4096)) {
                    hero.velocityX = 0;
                    hero.velocityY = hero.speed;
                    hero.direction = 2;
                }
                if (isKeyJustReleased(4096))
                    hero.velocityY = 0;
                if (isKeyHeld(8192)) {
                    hero.velocityY = 0;
                    hero.velocityX = -hero.speed;
                    hero.direction = 3;
                }
                if (isKeyJustReleased(8192))
                    hero.velocityX = 0;
                if (isKeyHeld(16384)) {
                    hero.velocityY = 0;
                    hero.velocityX = hero.speed;
                    hero.direction = 4;
                }
                if (isKeyJustReleased(16384))
                    hero.velocityX = 0;
                if (isKeyJustPressed(32768)) {
                    Trigger trigger;
                    for (int i = 1; i < activeSprites.size(); i++) {
                        Enemy enemy = (Enemy) activeSprites.elementAt(i);
                        if (!rectsOverlap(hero.posX - (hero.width / 2), hero.posY - (hero.height / 2), hero.width, hero.height, enemy.posX - 24, enemy.posY - 24, 48, 48))
                            continue;
                        if (enemy.active) {
                            for (int j = 0; j < battleState.triggers.size(); j++) {
                                trigger = (Trigger) battleState.triggers.elementAt(j);
                                if (trigger.type == 2 && trigger.owner.id == enemy.id) {
                                    ScriptInterpreter.addScript(ScriptInterpreter.load(trigger.script, trigger.owner, false));
                                    break;
                                }
                            }
                        }
                    }
                    for (int i = 0; i < activeParticles.size(); i++) {
                        SpriteActor sprite = (SpriteActor) activeParticles.elementAt(i);
                        if (sprite.active && !sprite.opened) {
                            if (rectsOverlap(hero.posX - 6, hero.posY - 4, 12, 8, sprite.posX - 24, sprite.posY - 24, 48, 48)) {
                                lootTables[sprite.lootIndex].opened = true;

                                StringBuffer receivedItems = new StringBuffer();
                                for (int j = 0; j < lootTables[sprite.lootIndex].entries.length; j++) {
                                    if (lootTables[sprite.lootIndex].entries[j].kind == 0) {
                                        int amount = randomInRange(lootTables[sprite.lootIndex].entries[j].minCount, lootTables[sprite.lootIndex].entries[j].maxCount);
                                        for (int k = 0; k < amount; k++)
                                            inventory.addItem(heroStats[lootTables[sprite.lootIndex].entries[j].itemIndex]);
                                        receivedItems .append(heroStats[lootTables[sprite.lootIndex].entries[j].itemIndex].name) .append(" x ").append(amount) .append("|");
                                    } else if (lootTables[sprite.lootIndex].entries[j].kind == 1) {
                                        int amount = randomInRange(lootTables[sprite.lootIndex].entries[j].minCount, lootTables[sprite.lootIndex].entries[j].maxCount);
                                        for (int k = 0; k < amount; k++)
                                            inventory.addEquipment(equipSets[lootTables[sprite.lootIndex].entries[j].itemIndex]);
                                        receivedItems .append(equipSets[lootTables[sprite.lootIndex].entries[j].itemIndex].name) .append(" x ").append(amount) .append("|");
                                    }
                                }
                                if (lootTables[sprite.lootIndex].gold != 0) {
                                    Hero.instanceCount += lootTables[sprite.lootIndex].gold;
                                    receivedItems .append("\u91d1\u94b1\uff1a").append(lootTables[sprite.lootIndex].gold);
                                }
                                showText(receivedItems.toString(), 0, 0, 0, true);
                                sprite.opened = true;
                                sprite.animState = 1;
                            }
                        }
                    }
                }
                if (isKeyJustPressed(262144)) {
                    state2 = 104;
                    classIndex = 0;
                    menuCursor = 0;
                    this.countdown = 0;
                }
                if (isKeyJustPressed(256))
                    showText(currentTaskText(), 0, 0, 0, true);
                if (isKeyJustPressed(524288))
                    state2 = 11111;

                if (isKeyJustPressed(65536) && hasTarget == true)
                    hintsEnabled = !hintsEnabled;
                if (hero.velocityX == 0 && hero.velocityY == 0)
                    hero.animState = 0;
                else
                    hero.animState = 1;
            }
        } else if (hero.state == 1 && hero.target != null) {
                hero.stepToTarget();
                clearHeroTarget();
        }
    
    

    hero.update();
    updateSprites();
    updateHotspots();
    updatePickups();
    resolveHeroCollision();
    hero.postUpdate();
    
    if (hero.posX == hero.prevX && hero.posY == hero.prevY) {
        for (int i = 1; i < activeSprites.size(); i++) {
                    Enemy enemy = (Enemy) activeSprites.elementAt(i);
                    if (enemy.id < 3 && enemy.followIndex != -1) {
                        enemy.velocityX = 0;
                        enemy.velocityY = 0;
                        enemy.animState = 0;
                    }
                }
    } else {
        for (int i = 1; i < activeSprites.size(); i++) {
                    Enemy enemy = (Enemy) activeSprites.elementAt(i);
                    if (enemy.id < 3 && enemy.followIndex != -1) {
                        enemy.follow(hero, enemy.followIndex);
                        enemy.animState = 1;
                    }
                } 
            }
            for (int i = 1; i < activeSprites.size(); i++) {
                ((Enemy) activeSprites.elementAt(i)).update();
            }

            updateCamera();
            battleState.update();

            if (hotspotsEnabled) {
                for (int i = 0; i < battleState.triggers.size() && !((Trigger) battleState.triggers.elementAt(i)).tryFire(); i++) {}
            }
            currentScene.update();
            if (gameOver == true) 
                return;
            
            if (hotspotsEnabled) {
                for (int i = 0; i < battleState.exits.length; i++) {
                    if (rectsOverlap(hero.posX - 6, hero.posY - 4, 12, 8, battleState.exits[i].posX - 8, battleState.exits[i].posY - 8, 16, 16)) {
                        setTransition(battleState.mapIndexOf(battleState.exitTargets[i].target), battleState.exitTargets[i].spawnX, battleState.exitTargets[i].spawnY, -1);
                    }
                }
            }

        updateShake();
    }

    private void updatePickups() {
        for (int i = 0; i < activeParticles.size(); i++) 
            ((SpriteActor) activeParticles.elementAt(i)).update();
    }

    private String currentTaskText () {
        String currentTaskStr = "无任务";
        for(int i= 0; i< effects.length; i++) {
            if (effects[i].status == 1)
                currentTaskStr =  new StringBuffer().append("当前任务：|").append(effects[i].description).toString();
        }
        return currentTaskStr;
    }

    private void updateShake() {
        if (shaking) {
            shakeTimer2++;

            if (shakeAxis == 0) {
                if (shakeTimer2 % 2 == 0)
                    lastKey = -(1 + Math.abs(random.nextInt() % 2));
                else
                    lastKey = 1 + Math.abs(random.nextInt() % 2);
            } else if (shakeTimer2 % 2 == 0) {
                shakeX = -(1 + Math.abs(random.nextInt() % 2));
            } else {
                shakeX = 1 + Math.abs(random.nextInt() % 2);
            }
            
            shakeDuration--;
            if (shakeDuration == 0) {
                shakeX = 0;
                lastKey = 0;
                shakeTimer2 = 0;
                shaking = false;
            }
        }
    }

    private void paintWorld(Graphics graphics) {
        battleState.paintBackground(graphics);
        battleState.paintForeground(graphics);
        // title box at the top of the screen
        if (hotspotsEnabled && hero.centerY() + cameraY + cameraY > 45) {
            drawBox(graphics, screenWidth / 2 - (font.stringWidth(battleState.title) + 16) / 2, 15, font.stringWidth(battleState.title) + 16, lineHeight + 5);
            graphics.setColor(0xffffff);
            graphics.drawString(battleState.title, screenWidth / 2 - font.stringWidth(battleState.title) / 2, 19, 0);
        }
        if (state2 == 1511) {
            drawImageClipped(graphics, cornerIcon, 0, 0, cornerIcon.getWidth() / 2, cornerIcon.getHeight(), 0, 5, screenHeight - cornerIcon.getHeight() - 5, 0);
        }
        textRenderer.drawText(graphics, "\u5546", screenWidth - textRenderer.charWidth - 5,
                screenHeight - textRenderer.charHeight - 5, 0);


                if (hintsEnabled == true ) {
                     graphics .drawString("免战", screenWidth >> 1,
                                screenHeight - font.getHeight(), Graphics.HCENTER | Graphics.TOP);
                }
                
        if (fadeIn) 
            for (int i =0; i < 4; i++) {
                for (int j=0; j < 4; j++) {
                        graphics.drawRGB(pixelBuffer, 0, 80, 80 * i, 60 *j, 80, 60, true);

                }
            }
            
         if (transitioning) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
            graphics.drawImage(backImage, 0, 0, 0);
        }
        if (blackScreen) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
            graphics.setColor(0xffffff);
        }
        if (!transitioning) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, scrollOffset);
            graphics.fillRect(0, 240 - scrollOffset, 320, 240);
        }
        if (dialogOpen)
            drawDialog(graphics);
    }

    private void loadMusic(int musicId) {
        drawFlags = musicId;
        if (musicPlayer != null)
            return;
        try {
            musicStream = null;
            musicStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(musicId).append(".mid").toString());
            musicPlayer = Manager.createPlayer(musicStream, "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.setLoopCount(-1);
            musicPlayer.setMediaTime(0L);
            musicStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pauseMusic() {
        try {
            if (musicPlayer != null) {
                int state = musicPlayer.getState();
                if (state == Player.STARTED) {
                    musicPlayer.stop();
                    musicPlaying = false;
                }
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    private void releaseMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    private void startMusic() {
        try {
            if (musicPlayer == null) return;

            int playerState = musicPlayer.getState();
            switch (playerState) {
                case Player.UNREALIZED:
                    musicPlayer.prefetch();
                    musicPlayer.realize();
                    musicPlayer.start();
                    break;
                case Player.REALIZED:
                    musicPlayer.prefetch();
                    musicPlayer.start();
                    break;
                case Player.PREFETCHED:
                    musicPlayer.start();
                    break;
                default:
                    break;
            }

            musicPlaying = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void switchMusic(int musicId) {
        pauseMusic();
        releaseMusic();
        loadMusic(musicId);
        pauseMusic();
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        int dx = Math.abs(x1 + w1 / 2 - (x2 + w2 / 2));
        int dy = Math.abs(y1 + h1 / 2 - (y2 + h2 / 2));
        if (dx <= (w1 + w2) / 2 && dy <= (h1 + h2) / 2)
            return true;
        else
            return false;
    }

    protected void hideNotify() {
        
        if (state2 != 48) 
            previousScreen = state2;
            
        state2 = 48;
        pauseMusic();
        
    }

    protected void showNotify() {
        
    }

    public void setTransition(int targetMap, int spawnX, int spawnY, int direction) {
        transitionY = spawnX;
        transitionW = spawnY;
        transitionH = direction;
        state2 = 22;
        this.transitionX = targetMap;
    }
    
}
