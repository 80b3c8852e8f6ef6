package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import mee.GameMIDlet;

public class GameCanvas extends Canvas implements Runnable {
	public static GameCanvas instance;
	public static GameMIDlet midlet;
	public static long frameCounter;

	public boolean finished = false;
	private boolean running = true;
	public static int screenWidth = 320;
	public static int screenHeight = 240;
	public static final Font font = Font.getFont(0, 0, 8);
	public static final int lineHeight = font.getHeight() + 2;
	public static final int cjkCharWidth = font.stringWidth("\u7530");
	public static int frameRate = 10;
	public static int frameDelay = 1000 / frameRate;
	private static int keysHeld = 0;
	private static int keysPressedPending = 0;
	private static int keysReleasedPending = 0;
	private static int keysHeldSnapshot = 0;
	private static int keysPressedSnapshot = 0;
	private static int frameTotal = 0;
	public int state2;
	public int counter = 101;
	public int stateArg2 = 3;
	public static int lastKey = 0;
	public static int cameraY = 0;
	public static boolean autoBattle;
	private int menuCursor = 0;
	private int spareSlot = 0;
	boolean[] archiveFlags = new boolean[3];
	String[] archiveNames = new String[3];
	private int startBattle;
	public boolean gameOver = false;
	private boolean loading = false;
	private int battleDelay = 100;
	private int debugMode = 0;
	static String[] dialogTexts = { "主角挂了", "游戏结束" };
	private int introTimer = 0;
	public int sceneId = 0;
	public int sceneTimer;
	private int cursorY = 0;
	private int listTop = screenHeight - cursorY;
	private int scrollPos;
	private int lastIndex;
	private int itemCount;
	private int overflow;
	private int textScrollX;
	private int charsPerTick = 3;
	private boolean listMode = false;
	int menuAction = 0;
	public boolean inventoryDone = false;
	private int pendingArg = 0;
	private int lives = 0;
	private int wipeLevel = 10;
	private int wipeLevelOut = 10;
	private int wipeLevelIn = 10;
	private boolean archiveConfirming = false;
	private int itemLimit = 3;
	private boolean itemDetailOpen = false;
	boolean paintLocked = false;
	private int selectedSlot = 0;
	private int totalChars = 0;
	private Vector creditLines = new Vector();
	private int lineCount = 0;
	private int pageIndex = 0;
	private int linesPerPage = 2;
	private char[] colorCodes;
	private int charCursor = 0;
	private int textColor = 16777215;
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	private int revealCount = 0;
	private boolean showStory = false;
	private int screenMode = 0;
	private int transitionX = 0;
	private int transitionY;
	private int transitionW;
	private int pendingAction;
	static Vector activeSprites = new Vector();
	static Vector activeEffects = new Vector();
	public static Hero2 hero;
	public static int[] unitLevels = new int[3];
	public static Hero[] heroes = new Hero[3];
	public static GameMap battleState;
	public static Vector pendingTasks = new Vector();
	Vector deadSprites = new Vector();
	Inventory inventory;
	Image[] logoImages;
	int frameTicks = 20;
	int frameIndex = 0;
	BattleScreen battleScreen;
	public static PathFinder battleView;
	Image backgroundImage;
	private int drawFlags;
	private boolean skipBattle = false;
	private String missionCsv;
	private String hardMode;
	static Vector allEntities = new Vector();
	public ScriptInterpreter currentScene;
	public static ScriptedEntity[] heroStats;
	public static Equipment[] equipSets;
	public static DropEntry[] effects;
	private Image storyImage;
	public int[] fullViewport = { 0, 0, 320, 240 };
	public int scrollOffset = 0;
	private boolean dialogShown = false;
	private boolean flashing = false;
	private int flashTimer = 10;
	private int saveChoice;
	private int exitChoice;
	Vector dialogLines;
	private int phase = 0;

	public final void run() {
		while (!finished) {
			long startTime = System.currentTimeMillis();

			if (paintLocked)
				continue;
			if (!running)
				continue;
			frameCounter++;
			if (frameCounter > 120L) {
				frameCounter = 0L;
			}

			updateKeyStates();
			try {
				if (flashing) {
					flashTimer--;
					if (flashTimer < 0) {
						flashing = false;
					}
				}

				if (dialogShown) {
					if (phase <= 1) {
						if (isAnyKeyHeld())
							dialogShown = false;
						if (state2 == 1511)
							updatePickups();
					} else if (phase == 2) {
						if (isKeyJustPressed(262144)) {
							if (saveChoice == 0) {
								setSaveStage(2);
								archiveFlags[2] = true;
								Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
								archiveNames[2] = battleState.areaName + " " + calendar.get(10) + ":" + calendar.get(12);
								saveSettings2();
								dialogShown = false;
								showText("存档成功", 0, 0, 0, true);
							}
							if (saveChoice == 12345) {
								midlet.notifyDestroyed();
								midlet.destroyApp(false);
							}
						}
						if (isKeyJustPressed(524288)) {
							if (exitChoice == 0)
								dialogShown = false;
							if (exitChoice == 101)
								dialogShown = false;
						}
					}
				} else {
					switch (state2) {
					case 0:
						if (isKeyJustPressed(32768)) {
							frameTicks = 0;
						}
						frameTicks--;
						if (frameTicks < 0) {
							frameTicks = 20;
							frameIndex++;

							if (frameIndex > logoImages.length - 1) {
								logoImages = null;
								state2 = 38;
							}
						}
						break;
					case 1:
						updateLoadingScreen();
						break;
					case 2:
						updateTransition();
						break;
					case 5:
						updateStatusScreen();
						break;
					case 22:
						wipeLevelOut--;
						if (wipeLevelOut < 0) {
							wipeLevelOut = 10;
							setScene(22, 2, 222);
						}
						break;
					case 38:
						updateIntro();
						break;
					case 39:
						updatePrologue();
						break;
					case 45:
						updateSaveSlots();
						break;
					case 48:
						checkBackKey();
						break;
					case 49:
						updatePauseMenu();
						break;
					case 50:
						battleScreen.update();
						break;
					case 101:
						updateMainMenu();
						break;
					case 102:
						handleKeys();
						break;
					case 11111:
						handleMenuInput2();
						break;
					case 104:
						handleMenuInput();
						break;
					case 106:
					case 107:
						updateSubMenu();
						break;
					case 1510:
						updateStoryPage();
						break;
					case 222:
						battleState.update();
						wipeLevelIn--;
						if (wipeLevelIn < 0) {
							wipeLevelIn = 10;
							state2 = 1511;
						}
						break;
					case 1511:
						updateGame();
						break;
					case 2000:
						updateIntro2();
						break;
					case 2012:
						updateEnding();
					}

				}

			} catch (Exception ex) {
				System.out.println("GameSystem.run");
				ex.printStackTrace();
			}
			repaint();
			serviceRepaints();
			long elapsed = System.currentTimeMillis() - startTime;
			if (elapsed < frameDelay)
				sleep(frameDelay - elapsed);
		}
		midlet.notifyDestroyed();
	}

	private void updatePrologue() {
		if (isKeyJustPressed(524288)) {
			state2 = 101;
			Analytics.trackEvent("KJ00");
			unloadLevel();
			backgroundImage = null;
		}
		itemCount++;
		if (itemCount % lastIndex == 0) {
			itemCount = 0;
			scrollPos += 2;
		}
		if (overflow > screenWidth / 2 / 20) {
			state2 = 101;
			Analytics.trackEvent("KJ00");
			unloadLevel();
			backgroundImage = null;
		}
	}

	private void updateSaveSlots() {
		textScrollX += 4;
		if (textScrollX >= font.stringWidth(archiveNames[selectedSlot])) {
			textScrollX = -116;
		}
		if (isKeyJustPressed(2048)) {
			textScrollX = 0;
			selectedSlot--;
			if (selectedSlot < 0) {
				selectedSlot = 2;
			}
		}
		if (isKeyJustPressed(4096)) {
			textScrollX = 0;
			selectedSlot++;
			if (selectedSlot > 2) {
				selectedSlot = 0;
			}
		}
		if ((isKeyJustPressed(32768)) || (isKeyJustPressed(262144))) {
			textScrollX = 0;
			if (archiveFlags[selectedSlot]) {
				resetState();
				setRunning(selectedSlot, false);
				setScene(45, 2, 222);
				refreshParty();
			} else {
				showText("无存档", 0, 0, 0, true);
			}
		}
		if (isKeyJustPressed(524288)) {
			textScrollX = 0;
			state2 = 101;
		}
	}

	private void updateStoryPage() {
		if (isKeyJustPressed(524288)) {
			if (screenMode == 0)
				revealCount = totalChars * charsPerTick + 20;
			else {
				listMode = true;
			}
		}
		if (screenMode == 0) {
			revealCount++;
			if (revealCount > totalChars * charsPerTick + 20) {
				revealCount = 0;
				state2 = 1511;
				showStory = false;
				storyImage = null;
			}
		} else if (listMode) {
			state2 = 1511;
			showStory = false;
			storyImage = null;
		}
	}

	private void updateEnding() {
		if (isKeyJustPressed(262144)) {
			if (lives < 2) {
				requestTransition(4);
			} else {
				state2 = 3;
			}
		}
		if (isKeyJustPressed(524288)) {
			state2 = 2000;
		}
	}

	public static void addEffect(int kind, int x, int y, int priority, boolean visibleFlag) {
		Effect effect = new Effect(kind);
		effect.sceneId = -1;
		effect.setPosition(x, y);
		effect.priority = priority;
		if ((kind != 15) && (kind != 23))
			effect.visible = false;
		if (((kind == 15) || (kind == 23)) && ((effects[0].flag == 1) || (effects[2].flag == 1))) {
			effect.visible = false;
		}

		if (kind == 24)
			if (effects[5].flag == 1) {
				effect.visible = true;
			} else {
				effect.visible = false;
			}
		if (kind == 25)
			if (effects[6].flag == 1) {
				effect.visible = true;
			} else {
				effect.visible = false;
			}
		if (kind == 26)
			if (effects[13].flag == 1) {
				effect.visible = true;
			} else {
				effect.visible = false;
			}
		if (kind == 27)
			if (effects[14].flag == 1) {
				effect.visible = true;
			} else {
				effect.visible = false;
			}
		activeEffects.addElement(effect);
		allEntities.addElement(effect);
	}

	private void updateSprites() {
		for (int i = 0; i < pendingTasks.size(); i++) {
			Sprite sprite = (Sprite) pendingTasks.elementAt(i);
			sprite.update();
			if (sprite.finished)
				deadSprites.addElement(sprite);
		}
		for (int i = 0; i < deadSprites.size(); i++) {
			for (int j = 0; j < pendingTasks.size(); j++) {
				if (pendingTasks.elementAt(j) == deadSprites.elementAt(i)) {
					Sprite sprite = (Sprite) pendingTasks.elementAt(j);
					sprite.release();
					pendingTasks.removeElement(sprite);
					break;
				}
			}
		}
		deadSprites.removeAllElements();
	}

	private void updateTransition() {
		wipeLevel--;
		if (wipeLevel < 0) {
			wipeLevel = 10;
			setScene(counter, stateArg2, stateArg2);
		}
		if ((counter == 22) && (stateArg2 == 222)) {
			if (wipeLevel == 8) {
				if (effects[3].flag == 0)
					((Hero2) hero).visible = false;
				else if (effects[3].flag == 1) {
					hero.setDirection(1);
					((Hero2) hero).visible = true;
				} else {
					((Hero2) hero).visible = true;
				}
				hero.setPosition(transitionY * 16 + 8, transitionW * 16 + 8);
				hero.moveX = 0;
				hero.moveY = 0;
				hero.stepCount = 0;
				hero.refresh();
				for (int i = 0; i < activeEffects.size(); i++)
					((Actor) activeEffects.elementAt(i)).dispose();
				activeEffects.removeAllElements();
				gameOver = false;
				startBattle = 0;
				resetHeroSpeed();
				pendingAction = 0;
				scrollOffset = 0;
				fullViewport[0] = 0;
				fullViewport[1] = 0;
				fullViewport[2] = 320;
				fullViewport[3] = 240;
			}
			if (wipeLevel == 5) {
				currentScene.reset();
				battleState.loadMap(transitionX, hero);
				refreshParty();
			}
			if (wipeLevel == 4) {
			}

			if (wipeLevel == 1) {
			}
		}
		if ((stateArg2 == 50) && (wipeLevel == 5)) {
			if (skipBattle) {
				loadBattleData();
				skipBattle = false;
				setTransitionCode(4);
			} else {
				prepareBattle();
				setTransitionCode(3);
			}
		}
		if (wipeLevel == 9) {
			resetHeroSpeedAll();
		}
		if ((wipeLevel == 0) && (autoBattle))
			startMusic();
	}

	private void refreshParty() {
		for (int i = 0; i < battleState.events.length; i++)
			if ((battleState.mapType == 0) || (battleState.mapType == 1))
				setTransitionCode(1);
			else
				setTransitionCode(2);
	}

	private void prepareBattle() {
		battleScreen = new BattleScreen(this);
		int[] partyIndices = selectedPartyIndices();
		int[] dropIds = rollDrops();
		battleScreen.loadUnits(partyIndices, dropIds, false);
		hero.stop();
		hero.moveX = 0;
		hero.moveY = 0;
		hero.stepCount = 0;
		hero.refresh();
	}

	private void loadBattleData() {
		boolean hard = false;
		if (hardMode.equals("T")) {
			hard = true;
		}
		// layout: count1, count1 values, count2, count2 values
		String[] parts = splitText(missionCsv, ",");
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			values[i] = Integer.valueOf(parts[i]).intValue();
		int count1 = values[0];
		int[] firstPart = new int[count1];
		for (int i = 0; i < count1; i++)
			firstPart[i] = values[(1 + i)];
		int count2 = values[(1 + count1)];
		int[] secondPart = new int[count2];
		for (int i = 0; i < count2; i++)
			secondPart[i] = values[(1 + count1 + 1 + i)];
		battleScreen = new BattleScreen(this);
		battleScreen.loadUnits(firstPart, secondPart, hard);
	}

	private void loadDebugConfig() {
		resetState();
		int debugOn = 0;
		String mapName = "";
		int bornX = 0;
		int bornY = 0;
		int unusedA = 0;
		int unusedB = 0;
		Object unusedC = null;
		Object unusedD = null;
		Object unusedE = null;
		int nowMission = -1;
		int level = -1;
		int[] duiwu = new int[3];
		int hasDuiwu = 0;
		try {
			DataInputStream stream = Utils.openStream("/debug.property");
			byte[] bytes = new byte[stream.available()];
			stream.read(bytes);
			String[] lines = Utils.split(new String(bytes), "\r\n");
			for (int i = 0; i < lines.length; i++) {
				String[] kv = Utils.split(lines[i], "=");
				if (kv[0].equals("debugOn"))
					debugOn = kv[1].equals("true") ? 1 : 0;
				else if (kv[0].equals("mapName"))
					mapName = kv[1];
				else if (kv[0].equals("movieName")) {
					String movieName = kv[1];
				} else if (kv[0].equals("debugType")) {
					String debugType = kv[1];
				} else if (kv[0].equals("bornX"))
					bornX = Integer.parseInt(kv[1]);
				else if (kv[0].equals("bornY"))
					bornY = Integer.parseInt(kv[1]);
				else if (kv[0].equals("mode"))
					Integer.parseInt(kv[1]);
				else if (kv[0].equals("item")) {
					int flag = kv[1].equals("0") ? 0 : 1;
				} else if (kv[0].equals("mission")) {
					String[] ids = Utils.split(kv[1], " ");
					Vector vector = new Vector();
					for (int j = 0; j < ids.length; j++)
						vector.addElement(new Integer(Integer.parseInt(ids[j])));
					int[] missionIds = new int[vector.size()];
					for (int j = 0; j < vector.size(); j++)
						missionIds[j] = ((Integer) vector.elementAt(j)).intValue();
				} else if (kv[0].equals("nowmission"))
					nowMission = Integer.parseInt(kv[1]);
				else if (kv[0].equals("level"))
					level = Integer.parseInt(kv[1]);
				else if (kv[0].equals("duiwu")) {
					String[] members = Utils.split(kv[1], "|");
					for (int j = 0; j < 3; j++)
						duiwu[j] = Integer.parseInt(members[j]);
					hasDuiwu = 1;
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		if (debugOn != 0) {
			Hero.gold = 100000;
			int missionCount = nowMission;
			if (nowMission > 0) {
				DropEntry first = ScriptOps.get(missionCount);
				if (first.flag == 0)
					first.activate();
			}
			for (int j = 0; j < missionCount; j++)
				ScriptOps.get(j).complete();
			inventory = new Inventory();
			for (int j = 0; j < equipSets.length; j++) {
				inventory.add(equipSets[j]);
				inventory.add(equipSets[j]);
			}
			for (int j = 0; j < heroStats.length; j++) {
				for (int k = 0; k < 10; k++)
					inventory.add(heroStats[j]);
			}
			if (level != -1) {
				for (int j = 0; j < heroes.length; j++) {
					heroes[j] = new Hero();
					heroes[j].init(j, level);
					heroes[j].energy = 100;
				}
			} else {
				for (int j = 0; j < heroes.length; j++) {
					heroes[j] = new Hero();
					heroes[j].init(j, 1);
				}
			}
			scrollOffset = 0;
			hero = new Hero2();
			hero.setPosition(bornX * 16 + 8, bornY * 16 + 8);
			hero.setDirection(1);
			activeSprites.addElement(hero);
			allEntities.addElement(hero);
			unitLevels[0] = 1;
			if (hasDuiwu != 0) {
				for (int j = 0; j < 3; j++) {
					unitLevels[j] = duiwu[j];
				}
			}
			battleState = new GameMap();
			battleState.loadMap(battleState.mapIndex(new StringBuffer().append(mapName).append(".map").toString()), hero);
			battleView = new PathFinder(battleState);
			refreshParty();
			setScene(2009, 2, 222);
		} else {
			inventory = new Inventory();
			for (int i = 0; i < heroStats.length; i++) {
				if ((i == 0) || (i == 4)) {
					inventory.add(heroStats[i]);
					inventory.add(heroStats[i]);
				}
				if ((i == 1) || (i == 5)) {
					inventory.add(heroStats[i]);
				}
				if ((i == 8) || (i == 9)) {
					inventory.add(heroStats[i]);
				}
			}

			for (int i = 0; i < heroes.length; i++) {
				heroes[i] = new Hero();
				if (i == 0)
					heroes[i].init(i, 1);
				else if (i == 1)
					heroes[i].init(i, 14);
				else if (i == 2)
					heroes[i].init(i, 15);
			}
			loadSpriteDefs();
			loadTileDefs();
			hero = new Hero2();
			((Hero2) hero).visible = false;
			hero.setPosition(248, 232);
			hero.setDirection(3);
			activeSprites.addElement(hero);
			allEntities.addElement(hero);
			unitLevels[0] = 1;
			unitLevels[1] = 0;
			unitLevels[2] = 0;
			battleState = new GameMap();
			battleState.loadMap(battleState.mapIndex("maptwsn.map"), hero);
			battleView = new PathFinder(battleState);
			refreshParty();
			setScene(101, 2, 222);
			inventoryDone = false;
		}
	}
	
	private void layoutText(String text, int maxWidth, int unusedArg) {
		int width = maxWidth;
		creditLines = null;
		creditLines = new Vector();
		creditLines.removeAllElements();
		int unusedCount = 0;
		// color codes are removed from the text and remembered by the position of the following character
		StringBuffer kept = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			if (ColorCodes.indexOf(text.charAt(i)) == -1)
				kept.append(text.charAt(i));
		}
		String plain = kept.toString();
		colorCodes = new char[plain.length()];
		int slot = 0;
		for (int i = 0; i < text.length(); i++) {
			if (ColorCodes.indexOf(text.charAt(i)) != -1)
				colorCodes[slot] = text.charAt(i);
			else if (text.charAt(i) != '|')
				slot++;
		}
		// '|' forces a line break
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < plain.length(); i++) {
			if ((font.stringWidth(line.toString()) > width - cjkCharWidth) || (plain.charAt(i) == '|')) {
				creditLines.addElement(line.toString());
				line.delete(0, line.toString().length());
				if (plain.charAt(i) != '|')
					line.append(plain.charAt(i));
			} else {
				line.append(plain.charAt(i));
			}
		}

		creditLines.addElement(line.toString());
		lineCount = (creditLines.size() / linesPerPage + 1);
		if (creditLines.size() % linesPerPage == 0) {
			lineCount -= 1;
		}
		pageIndex = 0;
		charCursor = 0;
		textColor = 16777215;
	}

	private void layoutDialog(String text, int maxWidth) {
		int width = maxWidth;
		dialogLines = null;
		dialogLines = new Vector();
		dialogLines.removeAllElements();
		int unusedCount = 0;
		StringBuffer kept = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			if (ColorCodes.indexOf(text.charAt(i)) == -1)
				kept.append(text.charAt(i));
		}
		String plain = kept.toString();
		colorCodes = new char[plain.length()];
		int slot = 0;
		for (int i = 0; i < text.length(); i++) {
			if (ColorCodes.indexOf(text.charAt(i)) != -1)
				colorCodes[slot] = text.charAt(i);
			else if (text.charAt(i) != '|')
				slot++;
		}
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < plain.length(); i++) {
			if ((font.stringWidth(line.toString()) > width - 20) || (plain.charAt(i) == '|')) {
				dialogLines.addElement(line.toString());
				line.delete(0, line.toString().length());
				if (plain.charAt(i) != '|')
					line.append(plain.charAt(i));
			} else {
				line.append(plain.charAt(i));
			}
		}

		dialogLines.addElement(line.toString());
		if (((String) dialogLines.lastElement()).length() == 0) {
			dialogLines.removeElement(dialogLines.lastElement());
		}

		charCursor = 0;
		textColor = 16777215;
		// a single line sizes the box to its text, otherwise the full width is used
		if (dialogLines.size() == 1)
			boxWidth = (((String) dialogLines.elementAt(0)).length() * cjkCharWidth + 20);
		else {
			boxWidth = (width + 10);
		}

		boxHeight = (dialogLines.size() * lineHeight + 10);
		boxX = (screenWidth / 2 - boxWidth / 2);
		boxY = (screenHeight / 2 - boxHeight / 2);
	}


}
