package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import mee.GameMIDlet;

public class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;

    public static GameMIDlet midlet;

    public static int screenWidth = 320;

    public static int screenHeight = 240;

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final int lineHeight = font.getHeight() + 2;

    public static int frameRate = 10;
    public static int frameDelay = 1000 / frameRate;

    private static int globalTick = 0;

    public int gameState;

    public static int cameraX = 0;
    public static int cameraY = 0;

    public static boolean soundEnabled;

    boolean[] archiveFlags = new boolean[3];
    String[] archiveNames = new String[3];

    private int helpScrollY = layoutBounds[1];
    public int stepCount = 0;
    public int timer;
    private int animCounter;

    boolean confirmOpen = false;

    public boolean inventoryDone = false;
    public boolean hasTarget = false;
    public boolean hintsEnabled = false;
    public boolean bombDone = false;
    public boolean fastText = false;

    private int wipeLevel = 10;
    private int wipeLevelOut = 10;
    private int wipeLevelIn = 10;

    private boolean archivePromptOpen = false;
    private boolean promptIsSave = false;
    private boolean soundMenuOpen = false;
    private int itemLimit = 3;
    private int menuLevel = 0;
    private int[] archiveSlotSize = { 96, 24 };
    private int archiveTab = 0;
    private int archiveIndex = 0;
    private int archiveScrollX;
    private int mainSelected = 0;
    private int popupSelected = 0;
    private boolean helpOpen = false;
    private int[] helpBounds = { 10, 10, 116, 184 };
    private int skillCursor = 0;
    private SkillInfo selectedSkill;
    private int itemTab = 0;
    private int listCursor = 0;
    private int itemScroll = 0;
    private boolean itemDetailOpen = false;
    private int actionCursor = 0;
    private boolean targetSelectOpen = false;
    private int targetCursor = 0;
    private Vector targetNames;
    ItemStack selectedStack;
    Vector currentList;
    private int[] infoBounds = { 9, 141, 158, 59 };
    private int equipSlotCursor = 0;
    private int[] menuBounds = { 10, 16, 116, 123 };
    private int[] barBounds = { 96, 24 };
    private int[] statBounds = { 116, 24, 5, 106 };
    private int[] goldBounds = { 115, 22, 5, 108 };
    private int[] equipBounds = { 10, 16, 55, 97 };
    private int classIndex = 0;
    private int menuCursor = 0;
    private Vector creditLines = new Vector();
    private int inputDelay = 0;
    private int processedEntities;
    private int selectedObjectPtr;

    static Vector activeSprites = new Vector();
    static Vector activeEffects = new Vector();
    public static Hero2 hero;
    public static int[] classUnlocked = new int[3];
    public static Hero[] heroes = new Hero[3];
    public static Equipment[][] equipped = new Equipment[3][5];
    public static Vector[][] classItems = new Vector[3][2];
    public static GameMap battleState;
    public static Vector activeParticles = new Vector();
    Inventory inventory;
    public static PathFinder battleView;
    Image backgroundImage;
    private int drawFlags;
    static Vector activeNpcs = new Vector();
    public ScriptInterpreter currentScene;
    private int promptTimer = 0;

    private void saveToThirdSlot() {
        writeSlot(2);
        archiveFlags[2] = true;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        archiveNames[2] = new StringBuffer().append(battleState.mapName).append("")
                .append((cal.get(Calendar.HOUR))).append(":")
                .append((cal.get(Calendar.MINUTE))).toString();
        saveSettings2();
    }

    private void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("sms", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(inventoryDone);
            dos.writeBoolean(hasTarget);
            dos.writeBoolean(hintsEnabled);
            dos.writeBoolean(bombDone);
            dos.writeBoolean(fastText);

            byte[] data = baos.toByteArray();
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            dos.close();
            baos.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSettings() {
        try {
            RecordStore rs = null;
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            rs = RecordStore.openRecordStore("sms", true);
            bais = null;
            byte[] data;
            data = rs.getRecord(1);
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            inventoryDone = dis.readBoolean();
            hasTarget = dis.readBoolean();
            hintsEnabled = dis.readBoolean();
            bombDone = dis.readBoolean();
            fastText = dis.readBoolean();

            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawTransitionImage(Graphics g) {
        drawImageClipped(g, backgroundImage, 0, 0, backgroundImage.getWidth(), (backgroundImage.getHeight() * (10 - wipeLevel) / 10), 0,
                (screenWidth / 2 - backgroundImage.getWidth() / 2),
                (screenHeight / 2 - backgroundImage.getHeight() / 2), 0);
    }

    private void drawWipeOut(Graphics g) {
        g.setColor(0);
        for (int i = 0; i < 6; i++) {
            g.fillArc(screenWidth / 2 - 200, screenHeight / 2 - 200, 400, 400, i * 60, (10 - wipeLevelOut) * 6);
        }
    }

    private void drawWipeIn(Graphics g) {
        g.setColor(0);
        for (int i = 0; i < 6; i++) {
            g.fillArc(screenWidth / 2 - 200, screenHeight / 2 - 200, 400, 400, i * 60, wipeLevelIn * 6);
        }
    }

    private void handleMenuInput() {
        if (menuLevel == 0) {
            // top level: move between the menu entries
            if (isKeyJustPressed(2048)) {
                inputDelay = 0;
                if (menuCursor > 0) {
                    menuCursor--;
                }
                if (menuCursor == 1) {
                    String s = "\u65e0\u5c5e\u6027";
                    if (equipped[classIndex][0] != null) {
                        s = equipped[classIndex][0].name;
                    }
                    wrapText(s, infoBounds[2]);
                }
                if (menuCursor == 2) {
                    if (itemTab == 0) {
                        currentList = inventory.equipmentList;
                    } else {
                        currentList = inventory.consumableList;
                    }
                    String s = "\u65e0\u5c5e\u6027";
                    if (currentList.size() > 0) {
                        selectedStack = (ItemStack) currentList.elementAt(0);
                        s = new StringBuffer().append(selectedStack.item.name)
                                .append("\u3002\u6570\u91cf\uff1a")
                                .append(selectedStack.count).toString();
                    }
                    wrapText(s, infoBounds[2]);
                }
                if (menuCursor == 3) {
                    selectedSkill = (SkillInfo) classItems[classIndex][0].elementAt(0);
                    if (!selectedSkill.usable) return;
                    wrapText(selectedSkill.description, infoBounds[2]);
                }
            }
            if (isKeyJustPressed(4096)) {
                inputDelay = 0;
                if (menuCursor < 5) {
                    menuCursor++;
                }
                if (menuCursor == 1) {
                    String s = "\u65e0\u88c5\u5907";
                    if (equipped[classIndex][0] != null) {
                        s = equipped[classIndex][0].name;
                    }
                    wrapText(s, infoBounds[2]);
                }
                if (menuCursor == 2) {
                    if (itemTab == 0) {
                        currentList = inventory.equipmentList;
                    } else {
                        currentList = inventory.consumableList;
                    }
                    String s = "\u65e0\u5c5e\u6027";
                    if (currentList.size() > 0) {
                        selectedStack = (ItemStack) currentList.elementAt(0);
                        s = new StringBuffer().append(selectedStack.item.name)
                                .append("\u3002\u6570\u91cf\uff1a")
                                .append(selectedStack.count).toString();
                    }
                    wrapText(s, infoBounds[2]);
                }
                if (menuCursor == 3) {
                    selectedSkill = (SkillInfo) classItems[classIndex][0].elementAt(0);
                    if (!selectedSkill.usable) return;
                    wrapText(selectedSkill.description, infoBounds[2]);
                }
            }
            if (isKeyJustPressed(32768)) {
                if (menuCursor != 0) {
                    menuLevel = 1;
                }
                if (menuCursor == 1) {
                    equipSlotCursor = 0;
                    showSlotInfo();
                }
                if (menuCursor == 2) {
                    listCursor = 0;
                    itemScroll = 0;
                    if (itemTab == 0) {
                        currentList = inventory.equipmentList;
                    } else {
                        currentList = inventory.consumableList;
                    }
                    String s = "\u65e0\u5c5e\u6027";
                    if (currentList.size() > 0) {
                        selectedStack = (ItemStack) currentList.elementAt(0);
                        s = new StringBuffer().append(selectedStack.item.name)
                                .append("\u3002\u6570\u91cf\uff1a")
                                .append(selectedStack.count).toString();
                    }
                    wrapText(s, infoBounds[2]);
                }
                if (menuCursor == 5) {
                    archiveIndex = 0;
                }
            }
            if (isKeyJustPressed(524288)) {
                gameState = 1511;
            }
            // switch to the next unlocked party member
            if (menuCursor == 0 && (isKeyJustPressed(8192) || isKeyJustPressed(16384))) {
                do {
                    classIndex++;
                    if (classIndex > 2) classIndex = 0;
                } while (classUnlocked[classIndex] == 0);
            }
            if (menuCursor == 1 && (isKeyJustPressed(8192) || isKeyJustPressed(16384))) {
                do {
                    classIndex++;
                    if (classIndex > 2) classIndex = 0;
                } while (classUnlocked[classIndex] == 0);
                equipSlotCursor = 0;
                showSlotInfo();
            }
            if (menuCursor == 3 && (isKeyJustPressed(8192) || isKeyJustPressed(16384))) {
                do {
                    classIndex++;
                    if (classIndex > 2) classIndex = 0;
                } while (classUnlocked[classIndex] == 0);
                skillCursor = 0;
                selectedSkill = (SkillInfo) classItems[classIndex][0].elementAt(skillCursor);
                wrapText(selectedSkill.description, infoBounds[2]);
            }
        } else {
            switch (menuCursor) {
                case 0: {
                    if (isKeyJustPressed(524288)) {
                        menuLevel = 0;
                    }
                    break;
                }
                case 1: {
                    handleEquipmentInput();
                    break;
                }
                case 2: {
                    handleItemInput();
                    break;
                }
                case 3: {
                    if (isKeyJustPressed(524288)) {
                        inputDelay = 0;
                        menuLevel = 0;
                    }
                    if (isKeyJustPressed(2048)) {
                        inputDelay = 0;
                        if (skillCursor > 0) {
                            skillCursor--;
                        }
                        selectedSkill = (SkillInfo) classItems[classIndex][0].elementAt(skillCursor);
                        wrapText(selectedSkill.description, infoBounds[2]);
                    }
                    if (isKeyJustPressed(4096)) {
                        inputDelay = 0;
                        if (classIndex == 0) {
                            if (skillCursor < 3) {
                                skillCursor++;
                            }
                        } else {
                            if (skillCursor < 1) {
                                skillCursor++;
                            }
                        }
                        selectedSkill = (SkillInfo) classItems[classIndex][0].elementAt(skillCursor);
                        if (!selectedSkill.usable) {
                            skillCursor--;
                            return;
                        }
                        wrapText(selectedSkill.description, infoBounds[2]);
                    }
                    if (!isKeyJustPressed(8192) && !isKeyJustPressed(16384)) {
                        break;
                    }
                    inputDelay = 0;
                    do {
                        classIndex++;
                        if (classIndex > 2) classIndex = 0;
                    } while (classUnlocked[classIndex] == 0);
                    skillCursor = 0;
                    selectedSkill = (SkillInfo) classItems[classIndex][0].elementAt(skillCursor);
                    wrapText(selectedSkill.description, infoBounds[2]);
                    break;
                }
                case 4: {
                    handleSettingsInput();
                    break;
                }
                case 5: {
                    handleArchiveInput();
                    break;
                }
            }
        }
    }

    private void handleArchiveInput() {
        if (archivePromptOpen) {
            if (isKeyJustPressed(262144)) {
                archivePromptOpen = false;
                if (promptIsSave) {
                    writeSlot(archiveIndex);
                    archiveFlags[archiveIndex] = true;
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
                    archiveNames[archiveIndex] = new StringBuffer().append(battleState.mapName).append("")
                            .append((cal.get(Calendar.HOUR))).append(":")
                            .append((cal.get(Calendar.MINUTE))).toString();
                    saveSettings2();
                    showText("\u5b58\u6863\u6210\u529f", 0, 0, 0, true);
                } else {
                    releaseResources();
                    loadGame(archiveIndex, false);
                    menuLevel = 0;
                    setScene(104, 2, 222);
                }
            }

            if (isKeyJustPressed(524288)) {
                archivePromptOpen = false;
            }
            return;
        }
        if (isKeyJustPressed(524288)) {
            menuLevel = 0;
        }
        if (menuLevel == 2) {
            // scroll the selected slot's label
            archiveScrollX += 4;
            if (archiveScrollX >= font.stringWidth(archiveNames[archiveIndex])) {
                archiveScrollX = -archiveSlotSize[0];
            }
            if (isKeyJustPressed(2048)) {
                archiveScrollX = 0;
                archiveIndex--;
                if (archiveIndex < 0) {
                    archiveIndex = 0;
                    menuLevel = 1;
                }
            }
            if (isKeyJustPressed(4096)) {
                archiveScrollX = 0;
                if (archiveTab == 0) {
                    if (archiveIndex < 2) archiveIndex++;
                } else {
                    if (archiveIndex < 2) archiveIndex++;
                }
            }
            if (isKeyJustPressed(32768)) {
                archiveScrollX = 0;
                if (archiveTab == 0) {
                    if (archiveFlags[archiveIndex]) {
                        archivePromptOpen = true;
                        promptIsSave = true;
                        showPrompt("\u662f\u5426\u8986\u76d6\u5b58\u6863\uff1f", screenWidth - 50);
                        promptTimer = 2;
                    } else {
                        writeSlot(archiveIndex);
                        archiveFlags[archiveIndex] = true;
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
                        archiveNames[archiveIndex] = new StringBuffer().append(battleState.mapName).append("")
                                .append((cal.get(Calendar.HOUR))).append(":")
                                .append((cal.get(Calendar.MINUTE))).toString();
                        saveSettings2();
                        showText("\u5b58\u6863\u6210\u529f", 0, 0, 0, true);
                    }
                } else {
                    if (archiveFlags[archiveIndex]) {
                        archivePromptOpen = true;
                        promptIsSave = false;
                        showPrompt("\u662f\u5426\u8bfb\u53d6\u5b58\u6863\uff1f", screenWidth - 50);
                        promptTimer = 2;
                    } else {
                        showText("\u65e0\u5b58\u6863", 0, 0, 0, true);
                    }
                }
            }
        }
        if (menuLevel == 1) {
            if (isKeyJustPressed(8192)) {
                if (archiveTab == 1) {
                    archiveTab = 0;
                }
            }
            if (isKeyJustPressed(16384)) {
                if (archiveTab == 0) {
                    archiveTab = 1;
                }
            }
            if (isKeyJustPressed(4096)) {
                menuLevel = 2;
            }
        }
    }

    private void handleSettingsInput() {
        if (helpOpen) {
            // scroll the help text while the keys are held
            if (isKeyHeld(4096)) {
                if (helpScrollY > helpBounds[1] + helpBounds[3] - 20 - creditLines.size() * lineHeight) {
                    helpScrollY -= 4;
                }
            }
            if (isKeyHeld(2048)) {
                if (helpScrollY < helpBounds[1]) {
                    helpScrollY += 4;
                }
            }
            if (isKeyJustPressed(524288)) {
                helpOpen = false;
            }
        } else if (soundMenuOpen) {
            if (isKeyJustPressed(2048) || isKeyJustPressed(4096)) {
                popupSelected = (popupSelected == 0) ? 1 : 0;
            }
            if (isKeyJustPressed(32768)) {
                soundMenuOpen = false;
                if (popupSelected == 0) {
                    soundEnabled = true;
                    startMusic();
                } else {
                    soundEnabled = false;
                    pauseMusic();
                }
            }
        } else {
            if (isKeyJustPressed(524288)) {
                menuLevel = 0;
            }
            if (isKeyJustPressed(2048)) {
                if (mainSelected > 0) mainSelected--;
            }
            if (isKeyJustPressed(4096)) {
                if (mainSelected < 2) mainSelected++;
            }
            if (isKeyJustPressed(32768)) {
                if (mainSelected == 1) {
                    soundMenuOpen = true;
                } else if (mainSelected == 0) {
                    exitToTitle();
                    resetProgress();
                } else if (mainSelected == 2) {
                    helpOpen = true;
                    showTextAt(menuTexts[0], helpBounds[2] - 20, helpBounds[3]);
                    helpScrollY = helpBounds[1];
                }
            }
        }
    }

    public void exitToTitle() {
        releaseResources();
        clearWorld();
        switchMusic(0);
        if (soundEnabled) startMusic();
        gameState = 101;
    }

    private void releaseResources() {
        SpriteCache.releaseSprite("N00");
        hero = null;
        battleState.clear();
        battleState.entities.removeAllElements();
        battleState.mapData = null;
        battleState = null;
        battleView = null;
        currentScene.reset();
        for (int i = 1; i < activeNpcs.size(); i++) {
            ((Enemy) activeNpcs.elementAt(i)).release();
        }
        activeSprites.removeAllElements();
        activeNpcs.removeAllElements();
        for (int i = 0; i < activeEffects.size(); i++) {
            ((Effect) activeEffects.elementAt(i)).release();
        }
        activeEffects.removeAllElements();
        for (int i = 0; i < activeParticles.size(); i++) {
            ((SpriteActor) activeParticles.elementAt(i)).release();
        }
        activeParticles.removeAllElements();
        SpriteCache.clearAll();
    }

    private void handleItemInput() {
        if (targetSelectOpen) {
            // choosing the party member the item is applied to
            if (isKeyJustPressed(2048)) {
                targetCursor--;
                if (targetCursor < 0) targetCursor = targetNames.size() - 1;
            }
            if (isKeyJustPressed(4096)) {
                targetCursor++;
                if (targetCursor > targetNames.size() - 1) targetCursor = 0;
            }
            if (isKeyJustPressed(32768)) {
                int cur = 0;
                while (cur < heroes.length && !heroes[cur].name.equals(targetNames.elementAt(targetCursor))) {
                    cur++;
                }
                if (itemTab == 0) {
                    if (heroes[cur].level < selectedStack.item.requiredLevel) {
                        showText("\u7b49\u7ea7\u4e0d\u591f", 0, 0, 0, true);
                    } else {
                        if (cur == 0) {
                            if (selectedStack.item.owner <= 2 && selectedStack.item.owner != cur) {
                                showText("\u4e13\u5c5e\u7269\u54c1\uff0c\u6b64\u4eba\u4e0d\u53ef\u4f7f\u7528", 0, 0, 0, true);
                            } else {
                                inventory.removeItem(selectedStack.item);
                                if (equipped[targetCursor][selectedStack.item.slot] != null) {
                                    inventory.addItem(equipped[targetCursor][selectedStack.item.slot]);
                                }
                                equipped[targetCursor][selectedStack.item.slot] = (Equipment) selectedStack.item;
                                targetSelectOpen = false;
                                itemDetailOpen = false;
                                showText("\u5df2\u88c5\u5907", 0, 0, 0, true);
                                showListItem();
                            }
                        } else {
                            if (selectedStack.item.owner <= 2 && selectedStack.item.owner != 1) {
                                showText("\u4e13\u5c5e\u7269\u54c1\uff0c\u6b64\u4eba\u4e0d\u53ef\u4f7f\u7528", 0, 0, 0, true);
                            } else {
                                inventory.removeItem(selectedStack.item);
                                if (equipped[targetCursor][selectedStack.item.slot] != null) {
                                    inventory.addItem(equipped[targetCursor][selectedStack.item.slot]);
                                }
                                equipped[targetCursor][selectedStack.item.slot] = (Equipment) selectedStack.item;
                                targetSelectOpen = false;
                                itemDetailOpen = false;
                                showText("\u5df2\u88c5\u5907", 0, 0, 0, true);
                                showListItem();
                            }
                        }
                    }
                } else {
                    if (selectedStack.item.kind != 9) {
                        inventory.removeItem(selectedStack.item);
                        heroes[cur].hp += selectedStack.item.hpRestore;
                        if (heroes[cur].hp > heroes[cur].maxHp + heroes[cur].getBonusHp()) {
                            heroes[cur].hp = heroes[cur].maxHp + heroes[cur].getBonusHp();
                        }
                        heroes[cur].mp += selectedStack.item.mpRestore;
                        if (heroes[cur].mp > heroes[cur].maxMp + heroes[cur].getBonusMp()) {
                            heroes[cur].mp = heroes[cur].maxMp + heroes[cur].getBonusMp();
                        }
                        heroes[cur].experience += selectedStack.item.expGain;
                        if (heroes[cur].experience > heroes[cur].maxExperience) {
                            heroes[cur].experience = heroes[cur].maxExperience;
                        }
                        targetSelectOpen = false;
                        itemDetailOpen = false;
                        showText("\u5df2\u4f7f\u7528", 0, 0, 0, true);
                        showListItem();
                    } else {
                        showText("\u8be5\u9053\u5177\u65e0\u6cd5\u4f7f\u7528", 0, 0, 0, true);
                    }
                }
            }
            if (isKeyJustPressed(524288)) {
                inputDelay = 0;
                targetSelectOpen = false;
                itemDetailOpen = false;
            }
        } else {
            if (!itemDetailOpen) {
                if (isKeyJustPressed(524288)) {
                    inputDelay = 0;
                    menuLevel = 0;
                }
                if (menuLevel == 2 && currentList.size() > 0) {
                    if (isKeyJustPressed(2048)) {
                        inputDelay = 0;
                        listCursor--;
                        if (listCursor < 0) {
                            listCursor = 0;
                            menuLevel = 1;
                        }
                        if (listCursor <= currentList.size() - 3) {
                            if (itemScroll > 0) {
                                itemScroll--;
                            }
                        }
                        String s = "\u65e0\u5c5e\u6027";
                        if (currentList.size() > 0) {
                            selectedStack = (ItemStack) currentList.elementAt(listCursor);
                            s = new StringBuffer().append(selectedStack.item.name)
                                    .append("\u3002\u6570\u91cf\uff1a")
                                    .append(selectedStack.count)
                                    .toString();
                        }
                        wrapText(s, infoBounds[2]);
                    }
                    if (isKeyJustPressed(4096)) {
                        inputDelay = 0;
                        if (listCursor < currentList.size() - 1) {
                            listCursor++;
                        }
                        if (listCursor >= 2) {
                            if (itemScroll < currentList.size() - 3) {
                                itemScroll++;
                            }
                        }
                        String s = "\u65e0\u5c5e\u6027";
                        if (currentList.size() > 0) {
                            selectedStack = (ItemStack) currentList.elementAt(listCursor);
                            s = new StringBuffer().append(selectedStack.item.name)
                                    .append("\u3002\u6570\u91cf\uff1a")
                                    .append(selectedStack.count)
                                    .toString();
                        }
                        wrapText(s, infoBounds[2]);
                    }
                    if (isKeyJustPressed(32768)) {
                        itemDetailOpen = true;
                    }
                }
                if (menuLevel == 1) {
                    if (isKeyJustPressed(8192)) {
                        inputDelay = 0;
                        if (itemTab == 1) {
                            itemTab = 0;
                        }
                        if (itemTab == 0) {
                            currentList = inventory.equipmentList;
                        } else {
                            currentList = inventory.consumableList;
                        }
                        String s = "\u65e0\u5c5e\u6027";
                        if (currentList.size() > 0) {
                            selectedStack = (ItemStack) currentList.elementAt(0);
                            s = new StringBuffer().append(selectedStack.item.name)
                                    .append("\u3002\u6570\u91cf\uff1a")
                                    .append((selectedStack.count))
                                    .toString();
                        }
                        wrapText(s, infoBounds[2]);
                    }
                    if (isKeyJustPressed(16384)) {
                        inputDelay = 0;
                        if (itemTab == 0) {
                            itemTab = 1;
                        }
                        if (itemTab == 0) {
                            currentList = inventory.equipmentList;
                        } else {
                            currentList = inventory.consumableList;
                        }
                        String s = "\u65e0\u5c5e\u6027";
                        if (currentList.size() > 0) {
                            selectedStack = (ItemStack) currentList.elementAt(0);
                            s = new StringBuffer().append(selectedStack.item.name)
                                    .append("\u3002\u6570\u91cf\uff1a")
                                    .append((selectedStack.count))
                                    .toString();
                        }
                        wrapText(s, infoBounds[2]);
                    }
                    if (isKeyJustPressed(4096)) {
                        if (currentList.size() > 0) {
                            menuLevel = 2;
                        }
                    }
                }
            } else {
                if (isKeyJustPressed(2048) || isKeyJustPressed(4096)) {
                    actionCursor = (actionCursor + 1) % 2;
                }
                if (isKeyJustPressed(32768)) {
                    switch (actionCursor) {
                        case 0: {
                            // list the unlocked party members as targets
                            targetSelectOpen = true;
                            itemDetailOpen = false;
                            targetCursor = 0;
                            targetNames = new Vector();
                            for (int i = 0; i < classUnlocked.length; i++) {
                                if (classUnlocked[i] == 1) {
                                    targetNames.addElement(heroes[i].name);
                                }
                            }
                            break;
                        }
                        case 1: {
                            inputDelay = 0;
                            itemDetailOpen = false;
                            actionCursor = 0;
                            break;
                        }
                    }
                }
                if (isKeyJustPressed(524288)) {
                    inputDelay = 0;
                    itemDetailOpen = false;
                    actionCursor = 0;
                }
            }
        }
    }

}
