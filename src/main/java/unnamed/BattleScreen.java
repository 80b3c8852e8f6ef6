/*
 * Runs one turn-based battle between the player's party and an enemy group as a frame-driven state
 * machine. update() reads keys and moves the integer state forward, and paint() draws the scene
 * for whatever state is current. Allies sit at the front of the units list and enemies at the
 * tail, and nearly every method indexes that shared list through allyCount and enemyCount. A
 * player action goes from the command menu through a list or target picker into animation states 3
 * and 4, where hit frames deal damage; enemies run a parallel path through states 5 to 9 with a
 * random AI choice. An action ends only when the actor's phase is back to 0 and the effects list
 * is empty; then the turn passes on, the battle ends, or the reward summary opens.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mee.GameMIDlet;

public class BattleScreen {
	/**
	 * Current phase of the battle: 0 picks the acting ally, 1 is the command menu, 2 picks
	 * targets, 3 and 4 play and resolve an ally action, 5 to 9 run an enemy turn, 10 shows
	 * rewards, 11 and 14 are the two skill lists, 12 and 15 the two bag lists, 13 the shop, and 20
	 * waits on the modal dialog. update() and paint() both switch on it.
	 */
	public int state;
	/**
	 * Set only by openDialog, to the state that was active when the dialog took over.
	 */
	public int previousState = 0;
	public GameCanvas canvas;
	public Random random;
	/**
	 * All fighters in one list. Indices 0 to allyCount-1 are the player's side, and allyCount to
	 * allyCount+enemyCount-1 are the enemies. addUnit keeps that split, and loops throughout
	 * compute an enemy's index as allyCount plus an offset.
	 */
	public Vector units;
	/**
	 * Live DamageText entries. Kind 0 entries carry an animator and a sprite name, kind 1 entries
	 * carry a number popup, and kind 2 is the ring added when a cast begins. States 3, 4 and 9
	 * take an empty list as the signal that an action's visuals have finished.
	 */
	public Vector effects;
	/**
	 * Rebuilt on every update as the paint order of units and effects, sorted by insertByDepth.
	 */
	public Vector drawables;
	/**
	 * The fighter whose turn it is. During target selection the HUD still reads its side to decide
	 * what to show.
	 */
	public Fighter currentUnit;
	/**
	 * The unit under the pointer, or the first target of an area action. It is used to place
	 * effects and for the HUD.
	 */
	public Fighter targetUnit;
	public int allyCount;
	public int enemyCount;
	/**
	 * Index of the selected ally. The enemy AI also reuses it as a random starting point, so after
	 * the enemy round the next ally is searched for from wherever the AI left it.
	 */
	public int cursor;
	/**
	 * Offset of the chosen target within its side. It is also reused as the iterator that finds
	 * the next enemy to act.
	 */
	public int targetIndex;
	/**
	 * Relative to the actor: 0 means the opposing side and 1 the actor's own side. For an ally, 0
	 * selects enemies; for an enemy, 0 selects the player's allies.
	 */
	public int targetSide;
	public static int[][][][] spawnPositions;
	Image hudBackgroundImage;
	Image hpmpImage;
	Image commandBgImage;
	Image commandHighlight;
	Image shopIcon;
	Image shopHighlight;
	Image[] pointerImages;
	Image portraitImage;
	Image battleBackground;
	Image skillsIcon;
	/**
	 * Static, so every instance shares it; release() clears it for all of them.
	 */
	static Image[] damageDigitImages;
	boolean isBossBattle;
	/**
	 * fleePending marks that the open message belongs to a flee attempt. resolveFlee acts on it
	 * and on fleeSucceeded once the message is dismissed.
	 */
	boolean fleeSucceeded;
	boolean fleePending;
	/**
	 * The two pages of the victory summary, built by settleBattle. Index 0 holds the experience
	 * and level lines, and index 1 the drops and gold. A '|' inside them marks a forced line break
	 * for wrapText.
	 */
	StringBuffer[] resultLines;
	/**
	 * Items dropped in this battle, kept apart only so they can be listed on the summary page.
	 */
	Inventory reward;
	int resultPage;
	/**
	 * While true, update() handles no battle input, and any held key dismisses the box.
	 */
	boolean messageVisible;
	boolean hasNotice;
	int noticeTimer;
	/**
	 * Lines produced by wrapText for the centered message box, with color codes and '|' removed.
	 */
	Vector textLines;
	/**
	 * Up to three non-blocking notices queued by showMessage; the oldest is dropped first.
	 */
	Vector notices;
	int messageTimer;
	/**
	 * One slot per visible character of the wrapped message. A slot holds the color code that came
	 * just before that character, so drawing can switch color at exactly that spot.
	 */
	char[] textColorCodes;
	int textColorIndex;
	int textColor;
	/**
	 * Geometry of the centered message box, computed by wrapText from the wrapped lines.
	 */
	int boxX;
	int boxY;
	int boxWidth;
	int boxHeight;
	boolean isActed;
	int actionCount;
	/**
	 * Cycles through 0, 1, 2 to index offsetsX, so consecutive number popups shift by -15, 0 and
	 * +15 pixels instead of stacking.
	 */
	int popupOffsetIndex;
	int[] offsetsX;
	/**
	 * Description text for the highlighted list entry, wrapped by setPopupText.
	 */
	Vector popupLines;
	/**
	 * Set by checkBattleEnd: 0 when all enemies are dead, 1 when all allies are dead.
	 */
	int battleOutcome;
	boolean gameOverPending;
	/**
	 * shakeTime counts the painted frames left in a shake. shakeType picks the axis: 0 is
	 * vertical, any other value horizontal.
	 */
	public int shakeTime;
	public int shakeType;
	boolean isShaking;
	int shakeFrame;
	/**
	 * Static offsets applied to the background image during a shake; updateShakeOffset writes them
	 * once per paint.
	 */
	static int shakeX;
	static int shakeY;
	/**
	 * Rectangles stored as {x, y, width, height}.
	 */
	int[] shopPanelRect;
	int[] shopTextPanelRect;
	int[] listPanelRect;
	/**
	 * Top-left corners of the three visible list rows; their count matches maxVisibleRows.
	 */
	int[][] listRowPositions;
	int[] rowSize;
	int[] textPanelRect;
	int[] scrollBarRect;
	/**
	 * selectedRow indexes currentList. scrollOffset is the index of the entry in the first visible
	 * row, so the rows show entries scrollOffset to scrollOffset+2.
	 */
	int selectedRow;
	int maxVisibleRows;
	int scrollOffset;
	/**
	 * Entries of whichever list is open: SkillInfo in states 11 and 14, ItemStack in 12 and 15,
	 * Item in 13.
	 */
	Vector currentList;
	SkillInfo selectedSkill;
	ItemStack selectedItem;
	Item selectedShopItem;
	/**
	 * Highest command index; menuIndex wraps between 0 and this value.
	 */
	int menuMax;
	int layoutOffset;
	int menuIndex;
	int[] hudOffset;
	int[] nameLabelPos;
	int[][] barPositions;
	int[] barSize;
	int[] levelPos;
	int[][] statLabelPositions;
	String[] statLabels;
	int[] menuOrigin;
	/**
	 * Screen positions of the seven command buttons. Buttons 0 to 2 form the left column, 3 sits
	 * in the middle, and 4 to 6 form the right column; the sideways keys in state 1 rely on this
	 * layout.
	 */
	int[][] commandButtonPos;
	String[] commandLabels;
	/**
	 * Scratch list that updateEffects uses to remove finished effects after its scan.
	 */
	Vector removedEffects;
	
	/**
	 * Sets every layout table and counter, then loads the battle images. The background file name
	 * depends on GameCanvas.currentMap.state, so a map must be active. An IOException only prints
	 * its trace, so the failing image and every image after it stay null.
	 */
	public BattleScreen(final GameCanvas canvas) {
		this.state = 0;
		this.previousState = 0;
		this.random = new Random();
		this.units = new Vector();
		this.effects = new Vector();
		this.drawables = new Vector();
		this.allyCount = 0;
		this.enemyCount = 0;
		this.cursor = 0;
		this.targetIndex = 0;
		this.targetSide = 0;
		this.isBossBattle = false;
		this.fleeSucceeded = false;
		this.fleePending = false;
		this.resultLines = new StringBuffer[2];
		this.resultPage = 0;
		this.messageVisible = false;
		this.hasNotice = false;
		this.noticeTimer = 10;
		this.messageTimer = 0;
		this.textColorIndex = 0;
		this.textColor = 16777215;
		this.isActed = false;
		this.actionCount = 0;
		this.popupOffsetIndex = 0;
		// Horizontal multipliers for popup placement, indexed by popupOffsetIndex.
		this.offsetsX = new int[] { -1, 0, 1 };
		this.popupLines = new Vector();
		this.battleOutcome = 0;
		this.gameOverPending = false;
		this.isShaking = false;
		this.shakeFrame = 0;
		this.shopPanelRect = new int[] { 90, 27, 140, 185 };
		this.shopTextPanelRect = new int[] { 95, 131, 130, 50 };
		this.listPanelRect = new int[] { 90, 27, 140, 185 };
		this.listRowPositions = new int[][] { { 100, 39 }, { 100, 69 }, { 100, 99 } };
		// Row width 108 and height 24. A row bar is two 12-pixel caps plus (108-24)/12 = 7 middle
		// tiles.
		this.rowSize = new int[] { 108, 24 };
		this.textPanelRect = new int[] { 95, 131, 130, 75 };
		this.scrollBarRect = new int[] { 217, 42, 4, 78 };
		this.selectedRow = 0;
		this.maxVisibleRows = 3;
		this.scrollOffset = 0;
		this.menuMax = 6;
		this.layoutOffset = 19;
		this.menuIndex = 0;
		this.hudOffset = new int[] { 0, 178 };
		this.nameLabelPos = new int[] { 98, 197 };
		this.barPositions = new int[][] { { 148, 194 }, { 148, 209 }, { 148, 224 } };
		this.barSize = new int[] { 138, 10 };
		this.levelPos = new int[] { 103, 219 };
		this.statLabelPositions = new int[][] { { 288, 192 }, { 288, 207 }, { 288, 222 } };
		this.statLabels = new String[] { "\u751f\u547d", "\u6cd5\u529b", "\u6012\u6c14" };
		this.menuOrigin = new int[] { 94, 84 };
		this.commandButtonPos = new int[][] { { 115, 97 }, { 109, 114 }, { 115, 133 }, { 143, 105 }, { 177, 97 }, { 183, 114 }, { 177, 133 } };
		this.commandLabels = new String[] { "\u653b\u51fb", "\u6280\u80fd", "\u9053\u5177", "\u5546", "\u6012\u706d", "\u65a9\u6740", "\u9003\u8dd1" };
		this.removedEffects = new Vector();
		this.canvas = canvas;
		try {
			this.hudBackgroundImage = Image.createImage("/bk_02.png");
			this.hpmpImage = Image.createImage("/hpmpsp.png");
			this.commandBgImage = Image.createImage("/bk_03.png");
			this.commandHighlight = Image.createImage("/btn_05.png");
			this.shopIcon = Image.createImage("/shang.png");
			this.shopHighlight = Image.createImage("/btn_08.png");
			this.pointerImages = new Image[2];
			for (int i = 0; i < this.pointerImages.length; ++i) {
				// Pointer 0 is drawn above allies and pointer 1 beside enemies; see paint.
				this.pointerImages[i] = Image.createImage(new StringBuffer().append("/zhizhen").append(i).append(".png").toString());
			}
			this.battleBackground = Image.createImage(new StringBuffer().append("/zdbj").append(GameCanvas.currentMap.state).append(".png").toString());
			this.portraitImage = Image.createImage("/zdtouxiang.png");
			BattleScreen.damageDigitImages = new Image[2];
			for (int i = 0; i < BattleScreen.damageDigitImages.length; ++i) {
				BattleScreen.damageDigitImages[i] = Image.createImage(new StringBuffer().append("/xieshuzi").append(i).append(".png").toString());
			}
			this.skillsIcon = Image.createImage("/skills_ico.png");
		}
		catch (IOException e) {
			// Failure only prints here, so later draws receive whatever images were loaded before
			// the error.
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the roster from unit type ids. Allies are inserted at the front, so the last id ends
	 * up at index 0. Passing army.length-1-i as the fourth argument makes each ally's list index
	 * equal that argument: army {a,b,c} gives units [c,b,a] with values 0, 1, 2. Enemies are
	 * appended in order with value i.
	 */
	public void loadUnits(final int[] army, final int[] enemies, final boolean boss) {
		for (int i = 0; i < army.length; ++i) {
			System.out.println(new StringBuffer().append("mid=").append(army[i]).append(" ").append(army.length).toString());
			this.addUnit(new Fighter(0, army[i], army.length, army.length - 1 - i, false));
		}
		for (int i = 0; i < enemies.length; ++i) {
			System.out.println(new StringBuffer().append("did=").append(enemies[i]).append(" ").append(enemies.length).toString());
			this.addUnit(new Fighter(1, enemies[i], enemies.length, i, false));
		}
		// Expects at least one ally, since the first list entry becomes the actor.
		this.currentUnit = (Fighter) this.units.elementAt(0);
		this.isBossBattle = boss;
	}
	
	/**
	 * Keeps the allies-then-enemies split of units and counts each side. An ally added later still
	 * lands before every enemy.
	 */
	public void addUnit(final Fighter unit) {
		if (unit.side == 0) {
			++this.allyCount;
			this.units.insertElementAt(unit, 0);
		}
		else {
			++this.enemyCount;
			this.units.addElement(unit);
		}
	}
	
	/**
	 * Called once per frame. A visible blocking message holds the state machine; otherwise the
	 * current state consumes input or advances animations. Every frame that does not return early
	 * then ticks effects and rebuilds the depth-sorted draw list.
	 */
	public void update() {
		if (this.messageVisible) {
			// Any held key closes the message. A pending flee is resolved first, so the battle
			// ends or the turn passes as the message goes away.
			if (GameCanvas.isAnyKeyHeld()) {
				this.resolveFlee();
				this.messageVisible = false;
			}
		}
		else {
			switch (this.state) {
				case 0: {
					// Keys 2048 and 4096 step the ally cursor back or forward with wraparound,
					// skipping allies that already acted or are dead. At least one ready ally must
					// exist, or this loop never ends.
					if (GameCanvas.isKeyJustPressed(2048)) {
						do {
							--this.cursor;
							if (this.cursor < 0) {
								this.cursor = this.allyCount - 1;
							}
							// The cursor and currentUnit always move together, so the HUD and
							// pointer follow the selection at once.
							this.currentUnit = (Fighter) this.units.elementAt(this.cursor);
						} while (this.currentUnit.acted || this.currentUnit.dead);
					}
					if (GameCanvas.isKeyJustPressed(4096)) {
						do {
							++this.cursor;
							if (this.cursor == this.allyCount) {
								this.cursor = 0;
							}
							this.currentUnit = (Fighter) this.units.elementAt(this.cursor);
						} while (this.currentUnit.acted || this.currentUnit.dead);
					}
					// Key 32768 opens the command menu for the selected ally.
					if (GameCanvas.isKeyJustPressed(32768)) {
						this.state = 1;
						break;
					}
					break;
				}
				case 1: {
					// Keys 2048 and 4096 cycle through all seven commands, 0 to menuMax.
					if (GameCanvas.isKeyJustPressed(2048)) {
						--this.menuIndex;
						if (this.menuIndex < 0) {
							this.menuIndex = this.menuMax;
						}
					}
					if (GameCanvas.isKeyJustPressed(4096)) {
						++this.menuIndex;
						if (this.menuIndex > this.menuMax) {
							this.menuIndex = 0;
						}
					}
					// Key 8192 moves left in the button layout: from the right column to the
					// middle button 3, and from 3 to command 0 at the top of the left column.
					if (GameCanvas.isKeyJustPressed(8192)) {
						if (this.menuIndex > 3) {
							this.menuIndex = 3;
						}
						else if (this.menuIndex == 3) {
							this.menuIndex = 0;
						}
					}
					// Key 16384 mirrors this: the left column goes to 3, and 3 goes to command 4
					// at the top of the right column.
					if (GameCanvas.isKeyJustPressed(16384)) {
						if (this.menuIndex < 3) {
							this.menuIndex = 3;
						}
						else if (this.menuIndex == 3) {
							this.menuIndex = 4;
						}
					}
					if (GameCanvas.isKeyJustPressed(32768)) {
						switch (this.menuIndex) {
							case 0: { // attack
								this.currentUnit.actionKind = 1;
								this.currentUnit.mode = 0;
								this.targetSide = 0;
								// The search starts at -1 and increments before each check, so the
								// pointer lands on the first living enemy. One always exists here,
								// since the battle has not ended.
								this.targetIndex = -1;
								do {
									++this.targetIndex;
									if (this.targetIndex == this.enemyCount) {
										this.targetIndex = 0;
									}
									// Enemy offsets are converted to list indices by adding
									// allyCount.
									this.targetUnit = (Fighter) this.units.elementAt(this.allyCount + this.targetIndex);
								} while (this.targetUnit.dead);
								this.state = 2;
								break;
							}
							case 1: { // skill 技能
								// Selects the first entry of the class's normal skill list. If it
								// is unusable, the frame returns at once, which skips the popup
								// text and the effect and draw-list refresh at the end of update.
								this.state = 11;
								this.currentList = GameCanvas.classSkills[this.currentUnit.classIndex][0];
								this.selectedRow = 0;
								this.scrollOffset = 0;
								this.selectedSkill = (SkillInfo) this.currentList.elementAt(this.selectedRow);
								if (!this.selectedSkill.usable) {
									return;
								}
								this.setPopupText(this.selectedSkill.description, this.textPanelRect[2]);
								break;
							}
							case 2: { // items 道具
								this.state = 12;
								// Bag entries other than category 9. The list can be empty, so the
								// description is set only when there is something to select.
								this.currentList = this.collectBagItems(0);
								this.selectedRow = 0;
								this.scrollOffset = 0;
								if (this.currentList.size() > 0) {
									this.selectedItem = (ItemStack) this.currentList.elementAt(this.selectedRow);
									this.setPopupText(this.selectedItem.item.description, this.textPanelRect[2]);
									break;
								}
								break;
							}
							case 3: { // shop 商
								this.state = 13;
								// Assumes at least one shop item, since entry 0 is read
								// unconditionally.
								this.currentList = this.collectShopItems(0);
								this.selectedRow = 0;
								this.scrollOffset = 0;
								this.selectedShopItem = (Item) this.currentList.elementAt(this.selectedRow);
								this.setPopupText(this.selectedShopItem.description, this.textPanelRect[2]);
								break;
							}
							case 4: { // rage skills 怒灭
								this.state = 14;
								// The class's second skill list; usability against rage is checked
								// later in updateSkillSelect.
								this.currentList = GameCanvas.classSkills[this.currentUnit.classIndex][1];
								this.selectedRow = 0;
								this.scrollOffset = 0;
								this.selectedSkill = (SkillInfo) this.currentList.elementAt(this.selectedRow);
								this.setPopupText(this.selectedSkill.description, this.textPanelRect[2]);
								break;
							}
							case 5: { // slay items 斩杀
								this.state = 15;
								// Only category-9 bag entries.
								this.currentList = this.collectBagItems(1);
								this.selectedRow = 0;
								this.scrollOffset = 0;
								if (this.currentList.size() > 0) {
									this.selectedItem = (ItemStack) this.currentList.elementAt(this.selectedRow);
									this.setPopupText(this.selectedItem.item.description, this.textPanelRect[2]);
									break;
								}
								break;
							}
							case 6: { // escape 逃跑
								// Flee rule: if any enemy has skills, the flee always succeeds.
								// Otherwise the roll Math.abs(nextInt() % 100), which lies in
								// 0..99, fails the flee when it is below 80, so roughly four tries
								// in five fail. Either way a blocking message is shown, and
								// resolveFlee applies the result when it is dismissed.
								if (!this.anyEnemyHasSkills() && Math.abs(this.random.nextInt() % 100) < 80) {
									this.fleePending = true;
									this.fleeSucceeded = false;
									this.showMessage("\u9003\u8dd1\u5931\u8d25", 0, true);
									break;
								}
								this.fleePending = true;
								this.fleeSucceeded = true;
								this.showMessage("\u9003\u8dd1\u6210\u529f", 0, true);
								break;
							}
						}
					}
					// Key 524288 backs out to ally selection and drops any description text.
					if (GameCanvas.isKeyJustPressed(524288)) {
						this.popupLines.removeAllElements();
						this.state = 0;
						break;
					}
					break;
				}
				case 2: {
					this.updateTargetSelect();
					break;
				}
				case 3: {
					// A plain attack waits for the actor's current animation to reach its last
					// frame before the strike starts.
					if (this.currentUnit.mode == 0) {
						if (this.currentUnit.animator.isLastFrame()) {
							this.currentUnit.startAnim();
							this.state = 4;
						}
						break;
					}
					// Skills wait instead for the effects list to empty, which first lets the cast
					// ring finish. A whole-body skill aimed at enemies also starts an 8-frame
					// vertical shake.
					if (this.effects.size() == 0) {
						this.currentUnit.startAnim();
						this.state = 4;
						if (this.currentUnit.currentSkill != null && this.currentUnit.currentSkill.wholeBody && this.currentUnit.currentSkill.enemyTarget) {
							this.startShake(8, 0);
						}
					}
					break;
				}
				case 4: {
					// For one named unit, each hit frame of a plain attack adds an extra effect on
					// the target.
					if (this.currentUnit.name.equals("\u7eb3\u82b8") && this.currentUnit.mode == 0 && this.currentUnit.isHitFrame()) {
						final DamageText bloodSplatter = new DamageText(0, 0, this.targetUnit.centerX(), this.targetUnit.centerY() + 1, 0, "M12");
						bloodSplatter.setFrame(0, 0);
						this.effects.addElement(bloodSplatter);
					}
					// Runs every frame of state 4 and only moves the battle on once the action has
					// finished.
					this.finishAllyAction();
					break;
				}
				case 5: { // enemy turn start
					// Waits until the chosen enemy's phase returns to 0 before it decides on an
					// action.
					if (this.currentUnit.phase == 0) {
						this.state = 6;
						break;
					}
					break;
				}
				case 6: { // ai pick skill
					// An enemy with skills draws one skill at random and uses it only if a 0..99
					// roll is below that skill's chance; a chance of 30 passes on the roll values
					// 0 to 29. A failed roll, or an enemy without skills, falls back to a plain
					// attack on a random living ally.
					if (this.currentUnit.hasSkills) {
						final int randomSkillIndex = Math.abs(this.random.nextInt() % this.currentUnit.skillIds.length);
						if (Math.abs(this.random.nextInt() % 100) < this.currentUnit.skillChances[randomSkillIndex]) {
							// One named unit aims its skills at its own side.
							if (this.currentUnit.name.equals("\u7eb3\u82b8")) {
								this.targetSide = 1;
							}
							else {
								this.targetSide = 0;
							}
							this.selectedSkill = SkillInfo.findById(this.currentUnit.skillIds[randomSkillIndex]);
							// Single-target skills always pick a living ally. The start index is
							// random and the loop increments before checking, so with 3 allies and
							// a draw of 2, the first ally tried is index 0.
							if (!this.selectedSkill.wholeBody) {
								this.currentUnit.currentSkill = this.selectedSkill;
								this.currentUnit.actionKind = 1;
								this.currentUnit.mode = 1;
								this.cursor = Math.abs(this.random.nextInt() % this.allyCount);
								do {
									++this.cursor;
									if (this.cursor == this.allyCount) {
										this.cursor = 0;
									}
									this.targetUnit = (Fighter) this.units.elementAt(this.cursor);
								} while (this.targetUnit.dead);
								// The chosen ally is recorded on the actor so the hit and damage
								// code can walk its targets.
								this.currentUnit.addTarget(this.targetUnit);
							}
							else {
								// Whole-body skills target every living unit on the chosen side.
								// targetUnit is set to the first unit of that side for the HUD,
								// even if that unit is dead.
								this.currentUnit.currentSkill = this.selectedSkill;
								this.currentUnit.actionKind = 3;
								this.currentUnit.mode = 1;
								if (this.targetSide == 0) {
									for (int i = 0; i < this.allyCount; ++i) {
										final Fighter unit = (Fighter) this.units.elementAt(i);
										if (!unit.dead) {
											this.currentUnit.addTarget(unit);
										}
									}
									this.targetUnit = (Fighter) this.units.elementAt(0);
								}
								else {
									for (int i = 0; i < this.enemyCount; ++i) {
										final Fighter unit = (Fighter) this.units.elementAt(i + this.allyCount);
										if (!unit.dead) {
											this.currentUnit.addTarget(unit);
										}
									}
									this.targetUnit = (Fighter) this.units.elementAt(this.allyCount);
								}
							}
							// Skills skip states 7 and 8 and go straight to hit resolution in
							// state 9.
							this.currentUnit.confirmAction();
							this.currentUnit.startAnim();
							this.state = 9;
							break;
						}
						// The roll failed, so the enemy makes a plain attack, which state 7
						// confirms on the next frame.
						this.currentUnit.actionKind = 1;
						this.currentUnit.mode = 0;
						this.cursor = Math.abs(this.random.nextInt() % this.allyCount);
						do {
							++this.cursor;
							if (this.cursor == this.allyCount) {
								this.cursor = 0;
							}
							this.targetUnit = (Fighter) this.units.elementAt(this.cursor);
						} while (this.targetUnit.dead);
						this.currentUnit.addTarget(this.targetUnit);
						this.state = 7;
						break;
					}
					else {
						this.currentUnit.actionKind = 1;
						this.currentUnit.mode = 0;
						this.cursor = Math.abs(this.random.nextInt() % this.allyCount);
						do {
							++this.cursor;
							if (this.cursor == this.allyCount) {
								this.cursor = 0;
							}
							this.targetUnit = (Fighter) this.units.elementAt(this.cursor);
						} while (this.targetUnit.dead);
						this.currentUnit.addTarget(this.targetUnit);
						this.state = 7;
						break;
					}
				}
				case 7: { // ai post
					// Confirms the plain attack; state 8 then waits for the actor's animation to
					// end before the strike starts.
					this.currentUnit.confirmAction();
					this.state = 8;
					break;
				}
				case 8: {
					if (this.currentUnit.animator.isLastFrame()) {
						this.currentUnit.startAnim();
						this.state = 9;
					}
					break;
				}
				case 9: {
					// Unit-specific hit effects spawned on the hit frame. The last branch applies
					// only to two type ids of one named unit, and only for plain attacks.
					if (this.currentUnit.isHitFrame()) {
						if (this.currentUnit.name.equals("\u86ca\u6811")) {
							final DamageText effect = new DamageText(0, 0, this.targetUnit.centerX(), this.targetUnit.centerY() + 1, 0, "E14");
							effect.setFrame(2, 0);
							this.effects.addElement(effect);
						}
						else if (this.currentUnit.name.equals("\u86ca\u866b")) {
							final DamageText effect = new DamageText(0, 0, this.targetUnit.centerX(), this.targetUnit.centerY() + 1, 0, "E15");
							effect.setFrame(2, 0);
							this.effects.addElement(effect);
						}
						else if (this.currentUnit.name.equals("\u7eb3\u82b8")) {
							if (this.currentUnit.mode == 0) {
								final DamageText effect = new DamageText(0, 0, this.targetUnit.centerX(), this.targetUnit.centerY() + 1, 0, "M18");
								effect.setFrame(0, 0);
								this.effects.addElement(effect);
							}
						}
						else if (this.currentUnit.name.equals("\u837c\u7efe") && (this.currentUnit.typeId == 56 || this.currentUnit.typeId == 58) && this.currentUnit.mode == 0) {
							final DamageText effect = new DamageText(0, 0, this.targetUnit.centerX(), this.targetUnit.centerY() + 1, 0, "M14");
							effect.setFrame(0, 0);
							this.effects.addElement(effect);
						}
					}
					// Runs every frame of state 9 until the action has finished.
					this.finishEnemyAction();
					break;
				}
				case 10: {
					this.updateResult();
					break;
				}
				// skill / item / shop
				case 11:
				case 14: { // skill menu
					this.updateSkillSelect();
					break;
				}
				case 12:
				case 15: { // item menu
					this.updateItemSelect();
					break;
				}
				case 13: { // shop
					this.updateShopSelect();
					break;
				}
				case 20: { // dialog modal
					// A Dialog.result of -1 means the dialog is still open, so this frame returns
					// before any refresh.
					switch (Dialog.result) {
						case -1: {
							return;
						}
						case 0:
						case 1:
						case 3:
						case 4: {
							// For the dialog that openDialog opens (menuAction 7), results 0, 1, 3
							// and 4 end the battle as a loss. They return without clearing the
							// canvas dialog fields.
							if (this.canvas.menuAction == 7) {
								this.gameOverPending = true;
								this.canvas.endBattle();
								return;
							}
							break;
						}
						case 2:
						case 5: {
							// Results 2 and 5 refill the party and give it a free area attack
							// through beginPlayerAttack.
							if (this.canvas.menuAction == 7) {
								this.restorePartyHpMp();
								this.beginPlayerAttack();
								break;
							}
							break;
						}
					}
					// Drops the dialog and its flags so the canvas stops routing to it.
					this.canvas.confirmOpen = false;
					this.canvas.menuAction = 0;
					this.canvas.dialog = null;
					break;
				}
			}
		}
		// Everything from here runs on each frame that did not return early.
		this.updateEffects();
		this.drawables.removeAllElements();
		// Dead enemies leave the draw list, but dead allies stay drawn.
		for (int i = 0; i < this.units.size(); ++i) {
			final Fighter unit = (Fighter) this.units.elementAt(i);
			unit.update();
			if (unit.side == 1) {
				if (unit.dead) {
					continue;
				}
				this.insertByDepth(this.drawables, unit);
			}
			else {
				this.insertByDepth(this.drawables, unit);
			}
		}
		for (int i = 0; i < this.effects.size(); ++i) {
			final BaseSprite sprite = (BaseSprite) this.effects.elementAt(i);
			this.insertByDepth(this.drawables, sprite);
		}
	}
	
	/**
	 * Used after a dialog choice. A random ally becomes the actor and casts the first skill from
	 * SkillInfo.listByCategory(0, 2) on every living enemy. Entering state 3 in mode 1 with a cast
	 * ring means state 3 waits for the ring to finish before the animation starts.
	 */
	private void beginPlayerAttack() {
		final int allyIndex = Utils.randomBelow(this.allyCount);
		this.currentUnit = (Fighter) this.units.elementAt(allyIndex);
		this.selectedSkill = (SkillInfo) SkillInfo.listByCategory(0, 2).elementAt(0);
		this.currentUnit.currentSkill = this.selectedSkill;
		this.targetSide = 0;
		this.currentUnit.actionKind = 3;
		this.currentUnit.mode = 1;
		for (int i = 0; i < this.enemyCount; ++i) {
			final Fighter unit = (Fighter) this.units.elementAt(this.allyCount + i);
			if (!unit.dead) {
				this.currentUnit.addTarget(unit);
			}
		}
		// targetUnit becomes the first living enemy, so the HUD and effect code have a reference
		// unit.
		this.targetIndex = -1;
		do {
			++this.targetIndex;
			if (this.targetIndex == this.enemyCount) {
				this.targetIndex = 0;
			}
			this.targetUnit = (Fighter) this.units.elementAt(this.allyCount + this.targetIndex);
		} while (this.targetUnit.dead);
		this.currentUnit.confirmAction();
		this.state = 3;
		final DamageText info = new DamageText(2, 1, this.currentUnit.posX, this.currentUnit.posY - 20, 0, "");
		// This ring is the effect that state 3 waits on.
		this.effects.addElement(info);
	}
	
	/**
	 * Hands control to the modal dialog. State 20 then polls Dialog.result. menuAction 7 selects
	 * the dialog text, at index menuAction-1 = 6 of GameConstants.slots and tips, and also how
	 * state 20 reads the result.
	 */
	private void openDialog() {
		this.previousState = this.state;
		this.state = 20;
		this.canvas.confirmOpen = true;
		this.canvas.menuAction = 7;
		this.canvas.dialog = new Dialog(GameCanvas.midlet, GameMIDlet.display, GameCanvas.instance, 1, GameConstants.slots[this.canvas.menuAction - 1], GameConstants.tips[this.canvas.menuAction - 1], 1, 0);
		this.canvas.dialog.init();
		GameMIDlet.display.setCurrent(this.canvas.dialog);
	}
	
	/**
	 * Acts only when the dismissed message came from a flee. A failed flee spends the actor's turn
	 * and moves on exactly as a finished ally action does, but without a battle-end check, since
	 * no HP changed.
	 */
	private void resolveFlee() {
		if (this.fleePending) {
			this.fleePending = false;
			if (this.fleeSucceeded) {
				this.canvas.endBattle();
			}
			else {
				this.currentUnit.acted = true;
				this.currentUnit.endTurn();
				// When every living ally has acted, buffs tick down and the enemy round starts
				// with the first enemy that has neither acted nor died.
				if (this.areAlliesDone()) {
					this.tickAllyBuffs();
					this.state = 5;
					this.targetIndex = -1;
					do {
						++this.targetIndex;
						if (this.targetIndex == this.enemyCount) {
							this.targetIndex = 0;
						}
						this.currentUnit = (Fighter) this.units.elementAt(this.allyCount + this.targetIndex);
					} while (this.currentUnit.acted || this.currentUnit.dead);
				}
				else {
					// Otherwise control returns to the next ready ally after the cursor.
					this.state = 0;
					do {
						++this.cursor;
						if (this.cursor == this.allyCount) {
							this.cursor = 0;
						}
						this.currentUnit = (Fighter) this.units.elementAt(this.cursor);
					} while (this.currentUnit.acted || this.currentUnit.dead);
				}
			}
		}
	}
	
	/**
	 * Feeds the flee rule in state 1: a single enemy with skills is enough to make fleeing always
	 * succeed.
	 */
	private boolean anyEnemyHasSkills() {
		for (int i = 0; i < this.enemyCount; ++i) {
			final Fighter unit = (Fighter) this.units.elementAt(this.allyCount + i);
			if (unit.hasSkills) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Called on each frame of state 9. Effects and damage are applied first. The turn closes only
	 * once the actor's phase is 0 and no effect remains, which lets the animation and popups
	 * finish.
	 */
	private void finishEnemyAction() {
		this.applyEnemyActionEffects();
		if (this.currentUnit.phase == 0 && this.effects.size() == 0) {
			// Marking the actor as acted before the end check keeps areEnemiesDone accurate when
			// the round is not over.
			this.currentUnit.acted = true;
			this.currentUnit.endTurn();
			// Victory settles the rewards and shows the summary. A loss opens the continue dialog
			// in a normal battle, while a lost boss battle refills the party's HP and MP and ends
			// the battle.
			if (this.checkBattleEnd()) {
				if (this.battleOutcome == 0) {
					this.settleBattle();
					this.state = 10;
				}
				else if (!this.isBossBattle) {
					this.openDialog();
				}
				else {
					this.restorePartyHpMp();
					this.canvas.endBattle();
				}
			}
			else if (!this.areEnemiesDone()) {
				this.state = 5;
				this.targetIndex = -1;
				do {
					++this.targetIndex;
					if (this.targetIndex == this.enemyCount) {
						this.targetIndex = 0;
					}
					this.currentUnit = (Fighter) this.units.elementAt(this.allyCount + this.targetIndex);
				} while (this.currentUnit.acted || this.currentUnit.dead);
			}
			else {
				// The enemy round is over: debuffs tick, every unit's acted flag is cleared for
				// the new round, and the cursor moves to the next ready ally.
				this.tickEnemyDebuffs();
				this.resetTurnFlags();
				this.state = 0;
				do {
					++this.cursor;
					if (this.cursor == this.allyCount) {
						this.cursor = 0;
					}
					this.currentUnit = (Fighter) this.units.elementAt(this.cursor);
				} while (this.currentUnit.acted || this.currentUnit.dead);
			}
		}
	}
	
	/**
	 * Sets each ally's HP and MP to the base maximum plus the bonus maximum. The dead and acted
	 * flags are left as they are.
	 */
	private void restorePartyHpMp() {
		for (int i = 0; i < this.allyCount; ++i) {
			final Fighter unit = (Fighter) this.units.elementAt(i);
			unit.stats.currentHp = unit.stats.baseMaxHp + unit.stats.getBonusMaxHp();
			unit.stats.currentMp = unit.stats.baseMaxMp + unit.stats.getBonusMaxMp();
		}
	}
	
	/**
	 * Builds both summary pages after a victory. Experience and gold are summed over every enemy,
	 * and each ally receives the whole sum rather than a share: two enemies worth 10 and 15 give
	 * every ally 25.
	 */
	private void settleBattle() {
		if (this.battleOutcome == 0) {
			for (int i = 0; i < this.resultLines.length; ++i) {
				this.resultLines[i] = new StringBuffer();
			}
			int totalExp = 0;
			int totalGold = 0;
			this.reward = new Inventory();
			for (int i = 0; i < this.enemyCount; ++i) {
				final Fighter unit = (Fighter) this.units.elementAt(this.allyCount + i);
				totalExp += unit.stats.experience;
				totalGold += unit.gold;
				for (int k = 0; k < unit.itemIds.length; ++k) {
					// Each drop is rolled separately against its chance; a chance of 40 passes
					// when the roll is 0 to 39.
					if (Math.abs(this.random.nextInt()) % 100 < unit.itemChances[k]) {
						// A drop that passes goes to both the real inventory and the summary list.
						this.canvas.inventory.add(GameCanvas.consumables[unit.itemIds[k]]);
						this.reward.add(GameCanvas.consumables[unit.itemIds[k]]);
					}
				}
			}
			for (int i = 0; i < this.allyCount; ++i) {
				final Fighter unit = (Fighter) this.units.elementAt(i);
				unit.stats.addExperience(totalExp);
				// Only the first ally's name goes through displayName; the other allies use their
				// raw names.
				if (i == 0) {
					this.resultLines[0].append(new StringBuffer().append(this.displayName(unit)).append("\u5f97\u5230").append(totalExp).append("\u7ecf\u9a8c").toString());
				}
				else {
					this.resultLines[0].append(new StringBuffer().append(unit.name).append("\u5f97\u5230").append(totalExp).append("\u7ecf\u9a8c").toString());
				}
				// The '|' before the level-up note forces it onto its own line.
				if (unit.stats.leveledUp) {
					this.resultLines[0].append(new StringBuffer().append("|(\u5347\u5230").append(unit.stats.level).append("\u7ea7)").toString());
				}
				this.resultLines[0].append("|");
			}
			// Stacks in reward merge repeated drops, so the count shown is the total per item.
			for (int i = 0; i < this.reward.items.size(); ++i) {
				final ItemStack entry = (ItemStack) this.reward.items.elementAt(i);
				this.resultLines[1].append(new StringBuffer().append(entry.item.name).append(" X ").append(entry.count).append("|").toString());
			}
			this.resultLines[1].append(new StringBuffer().append("\u91d1\u94b1\uff1a").append(totalGold).toString());
			// Gold is credited here, before the player sees the summary.
			Hero.money += totalGold;
			this.resultPage = 0;
			this.messageTimer = 0;
			// Page 0 is wrapped now; updateResult wraps page 1 when the confirm key moves on.
			this.wrapText(this.resultLines[0].toString(), GameCanvas.screenWidth - 50);
		}
		else {
			System.out.println("gameover");
		}
	}
	
	/**
	 * Confirm on page 0 shows the drops page, and confirm on page 1 leaves the battle.
	 */
	private void updateResult() {
		if (GameCanvas.isKeyJustPressed(32768)) {
			if (this.resultPage == 0) {
				this.resultPage = 1;
				this.messageTimer = 0;
				this.wrapText(this.resultLines[1].toString(), GameCanvas.screenWidth - 50);
			}
			else {
				this.canvas.endBattle();
			}
		}
	}
	
	/**
	 * With wait true, the text becomes the blocking message box. Key state is cleared so the press
	 * that caused it does not count, and update() closes it on the next held key. With wait false,
	 * the text joins the notice queue instead, which holds at most three entries, and the 50-tick
	 * notice timer restarts.
	 */
	public void showMessage(final String text, final int duration, final boolean wait) {
		if (wait) {
			this.messageVisible = true;
			GameCanvas.clearKeyState();
			this.messageTimer = duration;
			this.wrapText(text, GameCanvas.screenWidth - 50);
		}
		else {
			this.hasNotice = true;
			this.noticeTimer = 50;
			if (this.notices == null) {
				this.notices = new Vector();
			}
			if (this.notices.size() >= 3) {
				this.notices.removeElementAt(0);
			}
			this.notices.addElement(text);
		}
	}
	
	/**
	 * Splits text into lines for the centered box. Color-code characters are removed from the text
	 * and recorded in textColorCodes at the index of the visible character they precede. A '|'
	 * forces a break and is never drawn. A line keeps growing while the pixels already in its
	 * buffer fit within maxWidth-20, so a line can end one character past that limit.
	 */
	private void wrapText(final String text, final int maxWidth) {
		this.textLines = new Vector();
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			if (ColorCodes.indexOfColorCode(text.charAt(i)) == -1) {
				sb.append(text.charAt(i));
			}
		}
		final String cleanText = sb.toString();
		// Sized to the stripped text, which still contains every '|', so the array has at least
		// one slot per drawn character.
		this.textColorCodes = new char[cleanText.length()];
		int i = 0;
		// i counts only drawn characters: neither '|' nor the codes themselves advance it, so each
		// code lands on the character drawn right after it. Slots without a code keep the default
		// char.
		for (int j = 0; j < text.length(); ++j) {
			if (ColorCodes.indexOfColorCode(text.charAt(j)) != -1) {
				this.textColorCodes[i] = text.charAt(j);
			}
			else if (text.charAt(j) != '|') {
				++i;
			}
		}
		// The same buffer is reused for building lines.
		sb.delete(0, sb.toString().length());
		for (int j = 0; j < cleanText.length(); ++j) {
			// A '|' or a full line flushes the buffer. After a '|', the next line starts empty;
			// any other character starts the next line itself.
			if (GameCanvas.font.stringWidth(sb.toString()) <= maxWidth - 20 && cleanText.charAt(j) != '|') {
				sb.append(cleanText.charAt(j));
			}
			else {
				this.textLines.addElement(sb.toString());
				sb.delete(0, sb.toString().length());
				if (cleanText.charAt(j) != '|') {
					sb.append(cleanText.charAt(j));
				}
			}
		}
		this.textLines.addElement(sb.toString());
		// Text ending in '|' would leave an empty last line, so that line is dropped. Empty text
		// therefore yields no lines and a box 20 wide and 10 high.
		if (((String) this.textLines.lastElement()).length() == 0) {
			this.textLines.removeElement(this.textLines.lastElement());
		}
		this.textColorIndex = 0;
		this.textColor = 16777215;
		// Width assumes every character is cjkCharWidth wide, plus 20 of padding; with a width of
		// 12, a 5-character line gives 80. Multi-line boxes use the line with the most characters.
		if (this.textLines.size() == 1) {
			this.boxWidth = ((String) this.textLines.elementAt(0)).length() * GameCanvas.cjkCharWidth + 20;
		}
		else {
			this.boxWidth = maxWidth;
			String longestLine = "";
			for (i = 0; i < this.textLines.size(); ++i) {
				final String line = (String) this.textLines.elementAt(i);
				if (line.length() > longestLine.length()) {
					longestLine = line;
				}
			}
			this.boxWidth = longestLine.length() * GameCanvas.cjkCharWidth + 20;
		}
		// Height is one lineHeight per line plus 10, and the box is centered on the screen.
		this.boxHeight = this.textLines.size() * GameCanvas.lineHeight + 10;
		this.boxX = GameCanvas.screenWidth / 2 - this.boxWidth / 2;
		this.boxY = GameCanvas.screenHeight / 2 - this.boxHeight / 2;
	}
	
	/**
	 * Draws the wrapped summary page the same way drawDialogText does. The color index walks every
	 * drawn character across all lines, matching how wrapText numbered them. A color stays in
	 * effect until the next recorded code.
	 */
	private void drawResultText(final Graphics g) {
		this.canvas.drawRoundPanel(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
		g.setColor(16777215);
		this.textColorIndex = 0;
		for (int i = 0; i < this.textLines.size(); ++i) {
			final String line = (String) this.textLines.elementAt(i);
			// Each line is centered by its pixel width; characters then advance by their own
			// widths.
			int x = this.boxX + (this.boxWidth - GameCanvas.font.stringWidth(line)) / 2;
			for (int j = 0; j < line.length(); ++j) {
				final char ch = line.charAt(j);
				// Reading by textColorIndex only works if textLines and textColorCodes come from
				// the same wrapText call.
				if (ColorCodes.indexOfColorCode(this.textColorCodes[this.textColorIndex]) != -1) {
					g.setColor(ColorCodes.colors[ColorCodes.indexOfColorCode(this.textColorCodes[this.textColorIndex])]);
				}
				g.drawChar(ch, x, this.boxY + 6 + i * GameCanvas.font.getHeight(), 0);
				x += g.getFont().charWidth(ch);
				++this.textColorIndex;
			}
		}
	}
	
	/**
	 * Draws the blocking message box. It is identical to drawResultText and relies on the same
	 * textColorCodes layout from the last wrapText call.
	 */
	private void drawDialogText(final Graphics g) {
		this.canvas.drawRoundPanel(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
		g.setColor(16777215);
		this.textColorIndex = 0;
		for (int i = 0; i < this.textLines.size(); ++i) {
			final String line = (String) this.textLines.elementAt(i);
			int x = this.boxX + (this.boxWidth - GameCanvas.font.stringWidth(line)) / 2;
			for (int j = 0; j < line.length(); ++j) {
				final char ch = line.charAt(j);
				if (ColorCodes.indexOfColorCode(this.textColorCodes[this.textColorIndex]) != -1) {
					g.setColor(ColorCodes.colors[ColorCodes.indexOfColorCode(this.textColorCodes[this.textColorIndex])]);
				}
				g.drawChar(ch, x, this.boxY + 6 + i * GameCanvas.font.getHeight(), 0);
				x += g.getFont().charWidth(ch);
				++this.textColorIndex;
			}
		}
	}
	
	/**
	 * Applies an enemy action frame by frame. Strikes act on the actor's hit frame, while skill
	 * damage or healing lands when the first spawned animation reports isHit. Allies whose HP
	 * reached 0 are marked dead, with phase 4, only once the actor's phase is back to 0.
	 */
	private void applyEnemyActionEffects() {
		if (this.currentUnit.mode == 0) {
			if (this.currentUnit.isHitFrame()) {
				// Plain attack: an evade shows only a marker. Otherwise HP drops by the target's
				// precomputed damage, with jitter, and a target that took nonzero damage gains 5
				// rage, capped at maxRage.
				if (this.targetUnit.evaded) {
					final DamageText evadeInfo = new DamageText(1, 0, this.targetUnit.centerX(), this.targetUnit.centerY() + 1, 1, "");
					this.effects.addElement(evadeInfo);
				}
				else {
					final DamageText blood = new DamageText(0, 0, this.targetUnit.centerX(), this.targetUnit.centerY() + 1, 0, "M11");
					blood.setFrame(0, 0);
					this.effects.addElement(blood);
					int dmg = this.targetUnit.damage;
					// Values above 1 get random.nextInt() % 2 added, which is -1, 0 or 1. A damage
					// of 10 therefore shows and removes 9, 10 or 11, and the same jitter is used
					// everywhere damage lands.
					if (dmg > 1) {
						dmg += this.random.nextInt() % 2;
					}
					final DamageText dmgText = new DamageText(1, -dmg, this.targetUnit.centerX(), this.targetUnit.centerY() + 1, 0, "");
					this.effects.addElement(dmgText);
					// HP is clamped at 0 so the HUD bars never go negative.
					this.targetUnit.stats.currentHp -= dmg;
					if (this.targetUnit.stats.currentHp < 0) {
						this.targetUnit.stats.currentHp = 0;
					}
					if (this.targetUnit.damage != 0) {
						this.targetUnit.stats.rage += 5;
						if (this.targetUnit.stats.rage > this.targetUnit.stats.maxRage) {
							this.targetUnit.stats.rage = this.targetUnit.stats.maxRage;
						}
					}
				}
				// Phase 3 is set on the target whether it was hit or evaded.
				this.targetUnit.phase = 3;
			}
		}
		else if (this.targetSide == 0) {
			// Single-target skill: every kind-0 effect that reports isHit this frame deals one
			// round of damage, with popups staggered by popupOffsetIndex.
			if (this.currentUnit.actionKind == 1) {
				if (this.currentUnit.isHitFrame()) {
					final DamageText skillAnim = new DamageText(0, 0, this.targetUnit.centerX(), this.targetUnit.centerY() + 1, 0, this.selectedSkill.animName);
					skillAnim.setFrame(0, 0);
					this.effects.addElement(skillAnim);
				}
				for (int i = 0; i < this.effects.size(); ++i) {
					final DamageText skillEffect = (DamageText) this.effects.elementAt(i);
					if (skillEffect.kind == 0 && skillEffect.isHit()) {
						++this.popupOffsetIndex;
						if (this.popupOffsetIndex > 2) {
							this.popupOffsetIndex = 0;
						}
						// Offsets cycle through -15, 0 and +15 pixels. The index advances before
						// use, so starting from 0 the first popup is centered.
						final int dx = this.targetUnit.centerX() + 15 * this.offsetsX[this.popupOffsetIndex];
						int dmg = this.targetUnit.damage;
						if (dmg > 1) {
							dmg += this.random.nextInt() % 2;
						}
						final DamageText dmgPopup = new DamageText(1, -dmg, dx, this.targetUnit.centerY() + 1, 0, "");
						this.effects.addElement(dmgPopup);
						this.targetUnit.stats.currentHp -= dmg;
						if (this.targetUnit.stats.currentHp < 0) {
							this.targetUnit.stats.currentHp = 0;
						}
					}
				}
			}
			else {
				// Area skill aimed at allies. On the hit frame, one named skill plays a single
				// screen-centered animation and four others play one per target. Both are on layer
				// 1, so they draw above the units.
				if (this.currentUnit.isHitFrame()) {
					if (this.selectedSkill.name.equals("\u523a\u76ee\u95ea\u8000")) {
						final DamageText skillCut = new DamageText(0, 0, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, this.selectedSkill.animName);
						skillCut.layer = 1;
						skillCut.setFrame(0, 0);
						this.effects.addElement(skillCut);
					}
					else if (this.selectedSkill.name.equals("\u627c\u6740\u86ca") || this.selectedSkill.name.equals("\u5929\u6012") || this.selectedSkill.name.equals("\u6bd2\u6c14") || this.selectedSkill.name.equals("\u96f7\u7535")) {
						for (int i = 0; i < this.currentUnit.targets.size(); ++i) {
							final Fighter target = (Fighter) this.currentUnit.targets.elementAt(i);
							final DamageText effect = new DamageText(0, 0, target.centerX(), target.centerY() + 1, 0, this.selectedSkill.animName);
							effect.layer = 1;
							effect.setFrame(0, 0);
							this.effects.addElement(effect);
						}
					}
				}
				// Only the first effect is checked, and when it hits, every target takes its own
				// damage value.
				if (this.effects.size() > 0) {
					final DamageText skillEffect = (DamageText) this.effects.elementAt(0);
					if (skillEffect.kind == 0 && skillEffect.isHit()) {
						++this.popupOffsetIndex;
						if (this.popupOffsetIndex > 2) {
							this.popupOffsetIndex = 0;
						}
						for (int i = 0; i < this.currentUnit.targets.size(); ++i) {
							final Fighter target = (Fighter) this.currentUnit.targets.elementAt(i);
							final int dx = target.centerX() + 15 * this.offsetsX[this.popupOffsetIndex];
							int dmg = target.damage;
							if (dmg > 1) {
								dmg += this.random.nextInt() % 2;
							}
							final DamageText dmgPopup = new DamageText(1, -dmg, dx, target.centerY() + 1, 0, "");
							this.effects.addElement(dmgPopup);
							target.stats.currentHp -= dmg;
							if (target.stats.currentHp < 0) {
								target.stats.currentHp = 0;
							}
						}
					}
				}
			}
		}
		else {
			// Enemy skill aimed at its own side: one animation plays per target, and when the
			// first effect hits, each target heals by its healAmount.
			if (this.currentUnit.isHitFrame()) {
				for (int i = 0; i < this.currentUnit.targets.size(); ++i) {
					final Fighter target = (Fighter) this.currentUnit.targets.elementAt(i);
					final DamageText skillAnim = new DamageText(0, 0, target.centerX(), target.centerY() + 1, 0, this.selectedSkill.animName);
					skillAnim.setFrame(0, 0);
					this.effects.addElement(skillAnim);
				}
			}
			if (this.effects.size() > 0) {
				final DamageText skillEffect = (DamageText) this.effects.elementAt(0);
				if (skillEffect.kind == 0 && skillEffect.isHit()) {
					++this.popupOffsetIndex;
					if (this.popupOffsetIndex > 2) {
						this.popupOffsetIndex = 0;
					}
					for (int i = 0; i < this.currentUnit.targets.size(); ++i) {
						final Fighter target = (Fighter) this.currentUnit.targets.elementAt(i);
						final int dx = target.centerX() + 15 * this.offsetsX[this.popupOffsetIndex];
						final DamageText healPopup = new DamageText(1, target.healAmount, dx, target.centerY() + 1, 0, "");
						this.effects.addElement(healPopup);
						target.stats.currentHp += target.healAmount;
						// Healing is capped at the base maximum HP plus the bonus maximum.
						if (target.stats.currentHp > target.stats.baseMaxHp + target.stats.getBonusMaxHp()) {
							target.stats.currentHp = target.stats.baseMaxHp + target.stats.getBonusMaxHp();
						}
					}
				}
			}
		}
		// Marking deaths waits until the actor is back in phase 0.
		if (this.currentUnit.phase == 0) {
			for (int i = 0; i < this.allyCount; ++i) {
				final Fighter unit = (Fighter) this.units.elementAt(i);
				if (unit.stats.currentHp <= 0 && !unit.dead) {
					unit.dead = true;
					unit.phase = 4;
				}
			}
		}
	}
	
	/**
	 * Type 0 lists consumables with a category below 7; any other type lists every equipment set.
	 */
	private Vector collectShopItems(final int type) {
		final Vector list = new Vector();
		if (type == 0) {
			for (int i = 0; i < GameCanvas.consumables.length; ++i) {
				if (GameCanvas.consumables[i].category < 7) {
					list.addElement(GameCanvas.consumables[i]);
				}
			}
		}
		else {
			for (int i = 0; i < GameCanvas.equipSets.length; ++i) {
				list.addElement(GameCanvas.equipSets[i]);
			}
		}
		return list;
	}
	
	/**
	 * Type 0 returns bag stacks with a category below 9, and type 1 only category 9. The stacks
	 * are the inventory's own objects, so the counts shown are live.
	 */
	private Vector collectBagItems(final int type) {
		final Vector list = new Vector();
		for (int i = 0; i < this.canvas.inventory.items.size(); ++i) {
			final ItemStack entry = (ItemStack) this.canvas.inventory.items.elementAt(i);
			if (type == 0) {
				if (entry.item.category < 9) {
					list.addElement(entry);
				}
			}
			else if (type == 1 && entry.item.category == 9) {
				list.addElement(entry);
			}
		}
		return list;
	}
	
	/**
	 * Handles both bag lists. Scrolling keeps the selection within the three visible rows. With 5
	 * entries, moving down to rows 2 and 3 raises scrollOffset to 1 and then 2, and row 4 keeps it
	 * at 2 because 2 is not below 5-3. Moving up lowers it only while selectedRow <= size-3, so
	 * rows 2 and 1 bring it back to 1 and then 0.
	 */
	private void updateItemSelect() {
		if (this.currentList.size() > 0) {
			if (GameCanvas.isKeyJustPressed(2048)) {
				if (this.selectedRow > 0) {
					--this.selectedRow;
				}
				// The description is rewrapped on every move, even when the row did not change at
				// the top.
				this.selectedItem = (ItemStack) this.currentList.elementAt(this.selectedRow);
				this.setPopupText(this.selectedItem.item.description, this.textPanelRect[2]);
				if (this.selectedRow <= this.currentList.size() - 1 - 2 && this.scrollOffset > 0) {
					--this.scrollOffset;
				}
			}
			if (GameCanvas.isKeyJustPressed(4096)) {
				if (this.selectedRow < this.currentList.size() - 1) {
					++this.selectedRow;
				}
				this.selectedItem = (ItemStack) this.currentList.elementAt(this.selectedRow);
				this.setPopupText(this.selectedItem.item.description, this.textPanelRect[2]);
				if (this.selectedRow >= 2 && this.scrollOffset < this.currentList.size() - this.maxVisibleRows) {
					++this.scrollOffset;
				}
			}
			// selectedItem is set whenever the list is non-empty, which is the only case that
			// reaches this point.
			if (GameCanvas.isKeyJustPressed(32768) && this.selectedItem != null) {
				// One named item acts as an area attack. It borrows the first skill of
				// SkillInfo.listByCategory(0, 2) against every living enemy and goes to target
				// confirmation, where the item is removed only if that skill's subKind is 3.
				if (this.selectedItem.item.name.equals("\u60ca\u96f7\u7b26")) {
					this.selectedSkill = (SkillInfo) SkillInfo.listByCategory(0, 2).elementAt(0);
					this.currentUnit.currentSkill = this.selectedSkill;
					this.targetSide = 0;
					this.currentUnit.actionKind = 3;
					this.currentUnit.mode = 1;
					for (int i = 0; i < this.enemyCount; ++i) {
						final Fighter unit = (Fighter) this.units.elementAt(this.allyCount + i);
						if (!unit.dead) {
							this.currentUnit.addTarget(unit);
						}
					}
					this.targetIndex = -1;
					do {
						++this.targetIndex;
						if (this.targetIndex == this.enemyCount) {
							this.targetIndex = 0;
						}
						this.targetUnit = (Fighter) this.units.elementAt(this.allyCount + this.targetIndex);
					} while (this.targetUnit.dead);
					this.state = 2;
				}
				else {
					this.currentUnit.actionKind = 1;
					// Another named item affects the whole party, dead members included; any other
					// item targets one ally. Mode 2 makes updateTargetSelect apply the item's
					// amounts directly.
					if (this.selectedItem.item.name.equals("\u8fd4\u9b42\u4e39")) {
						this.currentUnit.actionKind = 3;
						for (int i = 0; i < this.allyCount; ++i) {
							final Fighter unit = (Fighter) this.units.elementAt(i);
							this.currentUnit.addTarget(unit);
						}
					}
					this.currentUnit.mode = 2;
					this.currentUnit.currentItem = this.selectedItem.item;
					this.targetSide = 1;
					// The pointer starts on the first living ally.
					this.targetIndex = -1;
					do {
						++this.targetIndex;
						if (this.targetIndex == this.allyCount) {
							this.targetIndex = 0;
						}
						this.targetUnit = (Fighter) this.units.elementAt(this.targetIndex);
					} while (this.targetUnit.dead);
					this.state = 2;
				}
				this.popupLines.removeAllElements();
			}
		}
		// Back returns to the command menu without consuming anything.
		if (GameCanvas.isKeyJustPressed(524288)) {
			this.popupLines.removeAllElements();
			this.state = 1;
		}
	}
	
	/**
	 * Counterpart of finishEnemyAction for state 4. Effects are applied every frame, and the turn
	 * closes only when the actor's phase is 0 and the effects list is empty.
	 */
	private void finishAllyAction() {
		this.applyAllyActionEffects();
		if (this.currentUnit.phase == 0 && this.effects.size() == 0) {
			this.currentUnit.acted = true;
			this.currentUnit.endTurn();
			if (this.checkBattleEnd()) {
				if (this.battleOutcome == 0) {
					// Victory goes to the summary in state 10.
					this.settleBattle();
					this.state = 10;
				}
				else {
					// A lost normal battle sets gameOverPending, and a lost boss battle refills
					// the party instead. Both end the battle directly, without the dialog that the
					// enemy path opens.
					if (!this.isBossBattle) {
						this.gameOverPending = true;
					}
					else {
						this.restorePartyHpMp();
					}
					this.canvas.endBattle();
				}
			}
			else if (this.areAlliesDone()) {
				this.tickAllyBuffs();
				this.state = 5;
				this.targetIndex = -1;
				do {
					++this.targetIndex;
					if (this.targetIndex == this.enemyCount) {
						this.targetIndex = 0;
					}
					this.currentUnit = (Fighter) this.units.elementAt(this.allyCount + this.targetIndex);
				} while (this.currentUnit.acted || this.currentUnit.dead);
			}
			else {
				this.state = 0;
				do {
					++this.cursor;
					if (this.cursor == this.allyCount) {
						this.cursor = 0;
					}
					this.currentUnit = (Fighter) this.units.elementAt(this.cursor);
				} while (this.currentUnit.acted || this.currentUnit.dead);
			}
		}
	}
	
	/**
	 * Ally-side counterpart of applyEnemyActionEffects, with per-skill visuals. Mode 0 is a plain
	 * attack and mode 1 a skill. Items were already applied in updateTargetSelect, so only their
	 * popups pass through here. Several skills play in two parts: when the first animation reports
	 * hasGuardPart, it is swapped for a follow-up animation at frame 1 near the target.
	 */
	private void applyAllyActionEffects() {
		if (this.currentUnit.mode == 0) {
			if (this.currentUnit.isHitFrame()) {
				if (this.targetUnit.evaded) {
					final DamageText evadeInfo = new DamageText(1, 0, this.targetUnit.centerX(), this.targetUnit.centerY() + 1, 1, "");
					this.effects.addElement(evadeInfo);
				}
				else {
					final DamageText blood = new DamageText(0, 0, this.targetUnit.centerX(), this.targetUnit.centerY() + 1, 0, "M11");
					this.effects.addElement(blood);
					// Unlike the enemy path, the blood effect here starts without setFrame.
					int dmg = this.targetUnit.damage;
					if (dmg > 1) {
						dmg += this.random.nextInt() % 2;
					}
					final DamageText dmgText = new DamageText(1, -dmg, this.targetUnit.centerX(), this.targetUnit.centerY() + 1, 0, "");
					this.effects.addElement(dmgText);
					this.targetUnit.stats.currentHp -= dmg;
					if (this.targetUnit.stats.currentHp < 0) {
						this.targetUnit.stats.currentHp = 0;
					}
					if (this.targetUnit.damage != 0) {
						// Unlike the enemy path, here the attacker gains the 5 rage.
						this.currentUnit.stats.rage += 5;
						if (this.currentUnit.stats.rage > this.currentUnit.stats.maxRage) {
							this.currentUnit.stats.rage = this.currentUnit.stats.maxRage;
						}
					}
				}
				this.targetUnit.phase = 3;
			}
		}
		else if (this.currentUnit.mode == 1) {
			if (this.targetSide == 0) {
				if (this.currentUnit.actionKind == 1) {
					if (this.currentUnit.isHitFrame()) {
						// Two named skills start their animation beside the caster, offset left by
						// halfWidth, instead of on the target.
						if (!this.selectedSkill.name.equals("\u5deb\u86c7\u7d2b\u7634") && !this.selectedSkill.name.equals("\u85e4\u8513\u675f\u884c")) {
							final DamageText skillAnim = new DamageText(0, 0, this.targetUnit.centerX(), this.targetUnit.centerY() + 1, 0, this.selectedSkill.animName);
							skillAnim.setFrame(0, 0);
							this.effects.addElement(skillAnim);
						}
						else {
							final DamageText casterAnim = new DamageText(0, 0, this.currentUnit.centerX() - this.currentUnit.halfWidth(), this.currentUnit.centerY() + 1, 0, this.selectedSkill.animName);
							casterAnim.setFrame(0, 0);
							this.effects.addElement(casterAnim);
						}
					}
					if (this.selectedSkill.subKind == 0) {
						// This skill's follow-up appears to the right of the target, halfWidth+10
						// pixels past its center. Damage still lands on each kind-0 effect's hit
						// frame.
						if (this.selectedSkill.name.equals("\u5deb\u86c7\u7d2b\u7634")) {
							for (int i = 0; i < this.effects.size(); ++i) {
								final DamageText effect = (DamageText) this.effects.elementAt(i);
								if (effect.kind == 0) {
									if (effect.animator.hasGuardPart()) {
										this.effects.removeElement(effect);
										final DamageText follow = new DamageText(0, 0, this.targetUnit.centerX() + this.targetUnit.halfWidth() + 10, this.targetUnit.centerY() + 1, 0, this.selectedSkill.animName);
										follow.setFrame(1, 0);
										this.effects.addElement(follow);
									}
									if (effect.isHit()) {
										++this.popupOffsetIndex;
										if (this.popupOffsetIndex > 2) {
											this.popupOffsetIndex = 0;
										}
										final int dx = this.targetUnit.centerX() + 15 * this.offsetsX[this.popupOffsetIndex];
										int dmg = this.targetUnit.damage;
										if (dmg > 1) {
											dmg += this.random.nextInt() % 2;
										}
										final DamageText dmgPopup = new DamageText(1, -dmg, dx, this.targetUnit.centerY() + 1, 0, "");
										this.effects.addElement(dmgPopup);
										this.targetUnit.stats.currentHp -= dmg;
										if (this.targetUnit.stats.currentHp < 0) {
											this.targetUnit.stats.currentHp = 0;
										}
									}
								}
							}
						}
						else {
							for (int i = 0; i < this.effects.size(); ++i) {
								final DamageText effect = (DamageText) this.effects.elementAt(i);
								if (effect.kind == 0 && effect.isHit()) {
									++this.popupOffsetIndex;
									if (this.popupOffsetIndex > 2) {
										this.popupOffsetIndex = 0;
									}
									final int dx = this.targetUnit.centerX() + 15 * this.offsetsX[this.popupOffsetIndex];
									int dmg = this.targetUnit.damage;
									if (dmg > 1) {
										dmg += this.random.nextInt() % 2;
									}
									final DamageText dmgPopup = new DamageText(1, -dmg, dx, this.targetUnit.centerY() + 1, 0, "");
									this.effects.addElement(dmgPopup);
									this.targetUnit.stats.currentHp -= dmg;
									if (this.targetUnit.stats.currentHp < 0) {
										this.targetUnit.stats.currentHp = 0;
									}
								}
							}
						}
					}
					else if (this.selectedSkill.subKind == 1) {
						for (int i = 0; i < this.effects.size(); ++i) {
							final DamageText effect = (DamageText) this.effects.elementAt(i);
							if (effect.kind == 0) {
								if (effect.animator.hasGuardPart()) {
									this.effects.removeElement(effect);
									final DamageText follow = new DamageText(0, 0, this.targetUnit.centerX(), this.targetUnit.centerY() + 1, 0, this.selectedSkill.animName);
									follow.setFrame(1, 0);
									this.effects.addElement(follow);
								}
								if (effect.isHit()) {
									++this.popupOffsetIndex;
									if (this.popupOffsetIndex > 2) {
										this.popupOffsetIndex = 0;
									}
									final int dx = this.targetUnit.centerX() + 15 * this.offsetsX[this.popupOffsetIndex];
									int dmg = this.targetUnit.damage;
									if (dmg > 1) {
										dmg += this.random.nextInt() % 2;
									}
									final DamageText dmgPopup = new DamageText(1, -dmg, dx, this.targetUnit.centerY() + 1, 0, "");
									this.effects.addElement(dmgPopup);
									this.targetUnit.stats.currentHp -= dmg;
									if (this.targetUnit.stats.currentHp < 0) {
										this.targetUnit.stats.currentHp = 0;
									}
								}
							}
						}
					}
				}
				else {
					// Area skill on enemies: one named skill starts beside the caster, two named
					// skills play once at screen center on layer 1, two more play on each target
					// on layer 1, and any other skill plays nothing at this point.
					if (this.currentUnit.isHitFrame()) {
						if (this.selectedSkill.name.equals("\u9e23\u866b\u523b\u5370")) {
							final DamageText casterAnim = new DamageText(0, 0, this.currentUnit.centerX() - this.currentUnit.halfWidth(), this.currentUnit.centerY() + 1, 0, this.selectedSkill.animName);
							casterAnim.setFrame(0, 0);
							this.effects.addElement(casterAnim);
						}
						else if (!this.selectedSkill.name.equals("\u9b54\u97f3\u704c\u8033") && !this.selectedSkill.name.equals("\u523a\u76ee\u95ea\u8000")) {
							if (this.selectedSkill.name.equals("\u627c\u6740\u86ca") || this.selectedSkill.name.equals("\u5929\u6012")) {
								for (int i = 0; i < this.currentUnit.targets.size(); ++i) {
									final Fighter target = (Fighter) this.currentUnit.targets.elementAt(i);
									final DamageText effect = new DamageText(0, 0, target.centerX(), target.centerY() + 1, 0, this.selectedSkill.animName);
									effect.layer = 1;
									effect.setFrame(0, 0);
									this.effects.addElement(effect);
								}
							}
						}
						else {
							final DamageText skillCut = new DamageText(0, 0, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, this.selectedSkill.animName);
							skillCut.layer = 1;
							skillCut.setFrame(0, 0);
							this.effects.addElement(skillCut);
						}
					}
					// For the caster-side skill, its first animation is replaced by one follow-up
					// per target before damage lands on the first effect's hit.
					if (this.selectedSkill.name.equals("\u9e23\u866b\u523b\u5370")) {
						if (this.effects.size() > 0) {
							final DamageText effect = (DamageText) this.effects.elementAt(0);
							if (effect.kind == 0) {
								if (effect.animator.hasGuardPart()) {
									this.effects.removeElement(effect);
									for (int i = 0; i < this.currentUnit.targets.size(); ++i) {
										final Fighter target = (Fighter) this.currentUnit.targets.elementAt(i);
										final DamageText follow = new DamageText(0, 0, target.centerX(), target.centerY() + 1, 0, this.selectedSkill.animName);
										follow.layer = 1;
										follow.setFrame(1, 0);
										this.effects.addElement(follow);
									}
								}
								if (effect.isHit()) {
									++this.popupOffsetIndex;
									if (this.popupOffsetIndex > 2) {
										this.popupOffsetIndex = 0;
									}
									for (int i = 0; i < this.currentUnit.targets.size(); ++i) {
										final Fighter target = (Fighter) this.currentUnit.targets.elementAt(i);
										final int dx = target.centerX() + 15 * this.offsetsX[this.popupOffsetIndex];
										int dmg = target.damage;
										if (dmg > 1) {
											dmg += this.random.nextInt() % 2;
										}
										final DamageText dmgPopup = new DamageText(1, -dmg, dx, target.centerY() + 1, 0, "");
										this.effects.addElement(dmgPopup);
										target.stats.currentHp -= dmg;
										if (target.stats.currentHp < 0) {
											target.stats.currentHp = 0;
										}
									}
								}
							}
						}
					}
					else if (this.effects.size() > 0) {
						final DamageText effect = (DamageText) this.effects.elementAt(0);
						if (effect.kind == 0 && effect.isHit()) {
							++this.popupOffsetIndex;
							if (this.popupOffsetIndex > 2) {
								this.popupOffsetIndex = 0;
							}
							for (int i = 0; i < this.currentUnit.targets.size(); ++i) {
								final Fighter target = (Fighter) this.currentUnit.targets.elementAt(i);
								final int dx = target.centerX() + 15 * this.offsetsX[this.popupOffsetIndex];
								int dmg = target.damage;
								if (dmg > 1) {
									dmg += this.random.nextInt() % 2;
								}
								final DamageText dmgPopup = new DamageText(1, -dmg, dx, target.centerY() + 1, 0, "");
								this.effects.addElement(dmgPopup);
								target.stats.currentHp -= dmg;
								if (target.stats.currentHp < 0) {
									target.stats.currentHp = 0;
								}
							}
						}
					}
				}
			}
			else {
				// Skills on the player's own side: one named single-target skill starts beside the
				// caster, and one named area skill shifts each target's animation left by
				// halfWidth.
				if (this.currentUnit.isHitFrame()) {
					if (this.currentUnit.actionKind == 1) {
						if (this.selectedSkill.name.equals("\u8776\u821e\u6108\u75d5")) {
							final DamageText casterAnim = new DamageText(0, 0, this.currentUnit.centerX() - this.currentUnit.halfWidth(), this.currentUnit.centerY() + 1, 0, this.selectedSkill.animName);
							casterAnim.setFrame(0, 0);
							this.effects.addElement(casterAnim);
						}
						else {
							final DamageText skillAnim = new DamageText(0, 0, this.targetUnit.centerX(), this.targetUnit.centerY() + 1, 0, this.selectedSkill.animName);
							skillAnim.setFrame(0, 0);
							this.effects.addElement(skillAnim);
						}
					}
					else {
						for (int i = 0; i < this.currentUnit.targets.size(); ++i) {
							final Fighter target = (Fighter) this.currentUnit.targets.elementAt(i);
							if (this.selectedSkill.name.equals("\u5927\u5730\u6069\u8d50")) {
								final DamageText effect = new DamageText(0, 0, target.centerX() - target.halfWidth(), target.centerY() + 1, 0, this.selectedSkill.animName);
								effect.setFrame(0, 0);
								this.effects.addElement(effect);
							}
							else {
								final DamageText effect = new DamageText(0, 0, target.centerX(), target.centerY() + 1, 0, this.selectedSkill.animName);
								effect.setFrame(0, 0);
								this.effects.addElement(effect);
							}
						}
					}
				}
				// Only subKind 0 and 2 restore anything here. The two-part skill heals HP only;
				// the others restore both HP and MP, each capped at its base plus bonus maximum.
				if ((this.selectedSkill.subKind == 0 || this.selectedSkill.subKind == 2) && this.effects.size() > 0) {
					final DamageText effect = (DamageText) this.effects.elementAt(0);
					if (effect.kind == 0) {
						if (this.selectedSkill.name.equals("\u8776\u821e\u6108\u75d5")) {
							if (effect.animator.hasGuardPart()) {
								this.effects.removeElement(effect);
								final DamageText follow = new DamageText(0, 0, this.targetUnit.centerX(), this.targetUnit.centerY() + 1, 0, this.selectedSkill.animName);
								follow.setFrame(1, 0);
								this.effects.addElement(follow);
							}
							if (effect.isHit()) {
								++this.popupOffsetIndex;
								if (this.popupOffsetIndex > 2) {
									this.popupOffsetIndex = 0;
								}
								for (int i = 0; i < this.currentUnit.targets.size(); ++i) {
									final Fighter target = (Fighter) this.currentUnit.targets.elementAt(i);
									final int dx = target.centerX() + 15 * this.offsetsX[this.popupOffsetIndex];
									final DamageText healPopup = new DamageText(1, target.healAmount, dx, target.centerY() + 1, 0, "");
									this.effects.addElement(healPopup);
									target.stats.currentHp += target.healAmount;
									if (target.stats.currentHp > target.stats.baseMaxHp + target.stats.getBonusMaxHp()) {
										target.stats.currentHp = target.stats.baseMaxHp + target.stats.getBonusMaxHp();
									}
								}
							}
						}
						else if (effect.isHit()) {
							++this.popupOffsetIndex;
							if (this.popupOffsetIndex > 2) {
								this.popupOffsetIndex = 0;
							}
							for (int i = 0; i < this.currentUnit.targets.size(); ++i) {
								final Fighter target = (Fighter) this.currentUnit.targets.elementAt(i);
								final int dx = target.centerX() + 15 * this.offsetsX[this.popupOffsetIndex];
								final DamageText healPopup = new DamageText(1, target.healAmount, dx, target.centerY() + 1, 0, "");
								this.effects.addElement(healPopup);
								target.stats.currentHp += target.healAmount;
								if (target.stats.currentHp > target.stats.baseMaxHp + target.stats.getBonusMaxHp()) {
									target.stats.currentHp = target.stats.baseMaxHp + target.stats.getBonusMaxHp();
								}
								// MP restoration uses the per-target manaAmount, capped at the
								// base plus bonus maximum MP.
								target.stats.currentMp += target.manaAmount;
								if (target.stats.currentMp > target.stats.baseMaxMp + target.stats.getBonusMaxMp()) {
									target.stats.currentMp = target.stats.baseMaxMp + target.stats.getBonusMaxMp();
								}
							}
						}
					}
				}
			}
		}
		// Enemy deaths are marked once the actor's phase is 0. A named enemy with type id 56 or 58
		// gives way to a fresh unit of type 57 or 59 in phase 7. Because one unit leaves and one
		// joins, enemyCount stays right, but the new unit goes to the end of the list.
		if (this.currentUnit.phase == 0) {
			for (int i = 0; i < this.enemyCount; ++i) {
				final Fighter unit = (Fighter) this.units.elementAt(this.allyCount + i);
				// Only enemies not yet flagged are processed, so each death is handled once.
				if (unit.stats.currentHp <= 0 && !unit.dead) {
					if (unit.name.equals("\u837c\u7efe")) {
						unit.dead = true;
						unit.release();
						// this enemy is replaced by its next form
						if (unit.typeId == 56) {
							this.units.removeElement(unit);
							final Fighter nextForm = new Fighter(1, 57, 1, 0, false);
							nextForm.phase = 7;
							this.units.addElement(nextForm);
						}
						else if (unit.typeId == 58) {
							this.units.removeElement(unit);
							final Fighter nextForm = new Fighter(1, 59, 1, 0, false);
							nextForm.phase = 7;
							this.units.addElement(nextForm);
						}
					}
					else {
						unit.dead = true;
					}
				}
			}
		}
	}
	
	/**
	 * Runs once at the end of each ally round. A buff or guard with N turns left expires when its
	 * count reaches 0, so 2 turns cover two round ends.
	 */
	private void tickAllyBuffs() {
		for (int i = 0; i < this.allyCount; ++i) {
			final Fighter unit = (Fighter) this.units.elementAt(i);
			if (unit.buffActive) {
				--unit.buffTurns;
				if (unit.buffTurns <= 0) {
					unit.buffActive = false;
				}
			}
			if (unit.guardActive) {
				--unit.guardTurns;
				if (unit.guardTurns <= 0) {
					unit.guardActive = false;
				}
			}
		}
	}
	
	/**
	 * Runs once at the end of each enemy round and counts enemy debuffs down the same way.
	 */
	private void tickEnemyDebuffs() {
		for (int i = 0; i < this.enemyCount; ++i) {
			final Fighter unit = (Fighter) this.units.elementAt(this.allyCount + i);
			if (unit.debuffActive) {
				--unit.debuffTurns;
				if (unit.debuffTurns <= 0) {
					unit.debuffActive = false;
				}
			}
		}
	}
	
	/**
	 * Moves the pointer and confirms the action. Back returns to the command menu and clears the
	 * pending targets, skill and item; the rest of the method still runs in that frame. Confirming
	 * a skill enters state 3 with a cast ring, a plain attack enters state 3 without one, and an
	 * item applies at once and jumps to state 4.
	 */
	private void updateTargetSelect() {
		if (GameCanvas.isKeyJustPressed(524288)) {
			this.state = 1;
			// Targets collected for an area action are discarded so the next choice starts clean.
			this.currentUnit.targets.removeAllElements();
			this.currentUnit.currentSkill = null;
			this.currentUnit.currentItem = null;
			this.targetUnit = null;
			this.selectedSkill = null;
		}
		if (this.targetSide == 0) {
			if (this.currentUnit.actionKind == 1) {
				// Single enemy target: step through the living enemies with wraparound.
				if (GameCanvas.isKeyJustPressed(2048)) {
					do {
						--this.targetIndex;
						if (this.targetIndex < 0) {
							this.targetIndex = this.enemyCount - 1;
						}
						this.targetUnit = (Fighter) this.units.elementAt(this.allyCount + this.targetIndex);
					} while (this.targetUnit.dead);
				}
				if (GameCanvas.isKeyJustPressed(4096)) {
					do {
						++this.targetIndex;
						if (this.targetIndex == this.enemyCount) {
							this.targetIndex = 0;
						}
						this.targetUnit = (Fighter) this.units.elementAt(this.allyCount + this.targetIndex);
					} while (this.targetUnit.dead);
				}
				if (GameCanvas.isKeyJustPressed(32768)) {
					// A subKind 2 skill spends all rage when confirmed.
					if (this.currentUnit.currentSkill != null && this.currentUnit.currentSkill.subKind == 2) {
						this.currentUnit.stats.rage = 0;
					}
					if (this.currentUnit.mode == 1) {
						this.currentUnit.addTarget(this.targetUnit);
						this.currentUnit.confirmAction();
						this.state = 3;
						// The ring makes state 3 wait before the skill animation begins.
						final DamageText castRing = new DamageText(2, 1, this.currentUnit.posX, this.currentUnit.posY - 20, 0, "");
						this.effects.addElement(castRing);
					}
					else if (this.currentUnit.mode == 0) {
						this.currentUnit.addTarget(this.targetUnit);
						this.currentUnit.confirmAction();
						this.state = 3;
					}
				}
			}
			else if (GameCanvas.isKeyJustPressed(32768)) {
				if (this.currentUnit.currentSkill != null) {
					if (this.currentUnit.currentSkill.subKind == 2) {
						this.currentUnit.stats.rage = 0;
					}
					if (this.currentUnit.currentSkill.subKind == 3) {
						this.canvas.inventory.remove(this.selectedItem.item);
					}
				}
				this.currentUnit.confirmAction();
				this.state = 3;
				final DamageText castRing = new DamageText(2, 1, this.currentUnit.posX, this.currentUnit.posY - 20, 0, "");
				this.effects.addElement(castRing);
			}
		}
		else if (this.currentUnit.actionKind == 1 || this.currentUnit.mode == 2) {
			if (GameCanvas.isKeyJustPressed(2048)) {
				// revive targets may also be dead allies
				if (this.currentUnit.currentItem != null && this.currentUnit.currentItem.name.equals("\u8fd4\u9b42\u9999")) {
					--this.targetIndex;
					if (this.targetIndex < 0) {
						this.targetIndex = this.allyCount - 1;
					}
					this.targetUnit = (Fighter) this.units.elementAt(this.targetIndex);
					return;
				}
				// A named skill also lets the pointer rest on dead allies, and confirming it
				// requires a dead target.
				if (this.currentUnit.currentSkill != null && this.currentUnit.currentSkill.name.equals("\u5f03\u9b42\u86ca")) {
					--this.targetIndex;
					if (this.targetIndex < 0) {
						this.targetIndex = this.allyCount - 1;
					}
					this.targetUnit = (Fighter) this.units.elementAt(this.targetIndex);
					return;
				}
				// Otherwise only living allies can be selected.
				do {
					--this.targetIndex;
					if (this.targetIndex < 0) {
						this.targetIndex = this.allyCount - 1;
					}
					this.targetUnit = (Fighter) this.units.elementAt(this.targetIndex);
				} while (this.targetUnit.dead);
			}
			if (GameCanvas.isKeyJustPressed(4096)) {
				if (this.currentUnit.currentItem != null && this.currentUnit.currentItem.name.equals("\u8fd4\u9b42\u9999")) {
					++this.targetIndex;
					if (this.targetIndex == this.allyCount) {
						this.targetIndex = 0;
					}
					this.targetUnit = (Fighter) this.units.elementAt(this.targetIndex);
					return;
				}
				if (this.currentUnit.currentSkill != null && this.currentUnit.currentSkill.name.equals("\u5f03\u9b42\u86ca")) {
					++this.targetIndex;
					if (this.targetIndex == this.allyCount) {
						this.targetIndex = 0;
					}
					this.targetUnit = (Fighter) this.units.elementAt(this.targetIndex);
					return;
				}
				do {
					++this.targetIndex;
					if (this.targetIndex == this.allyCount) {
						this.targetIndex = 0;
					}
					this.targetUnit = (Fighter) this.units.elementAt(this.targetIndex);
				} while (this.targetUnit.dead);
			}
			if (GameCanvas.isKeyJustPressed(32768)) {
				if (this.currentUnit.currentSkill != null && this.currentUnit.currentSkill.name.equals("\u5f03\u9b42\u86ca")) {
					// The named skill refuses living targets with a blocking message and keeps the
					// picker open.
					if (!this.targetUnit.dead) {
						this.showMessage("\u53ea\u80fd\u5bf9\u6b7b\u4ea1\u961f\u53cb\u4f7f\u7528", 0, true);
						return;
					}
					if (this.currentUnit.currentSkill.subKind == 2) {
						this.currentUnit.stats.rage = 0;
					}
				}
				if (this.currentUnit.mode == 1) {
					this.currentUnit.addTarget(this.targetUnit);
					this.currentUnit.confirmAction();
					this.state = 3;
					final DamageText castRing = new DamageText(2, 1, this.currentUnit.posX, this.currentUnit.posY - 20, 0, "");
					this.effects.addElement(castRing);
				}
				else if (this.currentUnit.mode == 2) {
					// Single-use items add the ally under the pointer; party items already hold
					// every ally.
					if (this.currentUnit.actionKind == 1) {
						this.currentUnit.addTarget(this.targetUnit);
					}
					this.currentUnit.confirmAction();
					// Item amounts are read from each target after confirmAction and applied
					// immediately, each with its own popup and cap.
					for (int i = 0; i < this.currentUnit.targets.size(); ++i) {
						final Fighter target = (Fighter) this.currentUnit.targets.elementAt(i);
						if (target.healAmount != 0) {
							if (this.currentUnit.currentItem.name.equals("\u8fd4\u9b42\u9999")) {
								// The named revive item treats healAmount as a percentage of base
								// max HP and clears the dead flag: a base of 200 and an amount of
								// 30 restore 60 HP.
								final int amount = target.stats.baseMaxHp * target.healAmount / 100;
								target.stats.currentHp += amount;
								target.dead = false;
								if (target.stats.currentHp > target.stats.baseMaxHp + target.stats.getBonusMaxHp()) {
									target.stats.currentHp = target.stats.baseMaxHp + target.stats.getBonusMaxHp();
								}
								final DamageText healPopup = new DamageText(1, amount, target.centerX(), target.centerY() + 1, 0, "");
								this.effects.addElement(healPopup);
							}
							else {
								target.stats.currentHp += target.healAmount;
								if (target.stats.currentHp > target.stats.baseMaxHp + target.stats.getBonusMaxHp()) {
									target.stats.currentHp = target.stats.baseMaxHp + target.stats.getBonusMaxHp();
								}
								final DamageText healPopup = new DamageText(1, target.healAmount, target.centerX(), target.centerY() + 1, 0, "");
								this.effects.addElement(healPopup);
							}
						}
						if (target.manaAmount != 0) {
							target.stats.currentMp += target.manaAmount;
							if (target.stats.currentMp > target.stats.baseMaxMp + target.stats.getBonusMaxMp()) {
								target.stats.currentMp = target.stats.baseMaxMp + target.stats.getBonusMaxMp();
							}
							final DamageText manaPopup = new DamageText(1, target.manaAmount, target.centerX(), target.centerY() + 1, 0, "");
							this.effects.addElement(manaPopup);
						}
						if (target.rageAmount != 0) {
							target.stats.rage += target.rageAmount;
							if (target.stats.rage > target.stats.maxRage) {
								target.stats.rage = target.stats.maxRage;
							}
							final DamageText ragePopup = new DamageText(1, target.rageAmount, target.centerX(), target.centerY() + 1, 0, "");
							this.effects.addElement(ragePopup);
						}
					}
					// One unit of the item is taken from the inventory, and state 4 then waits for
					// the popups to clear.
					this.canvas.inventory.remove(this.selectedItem.item);
					this.state = 4;
				}
			}
		}
		else if (GameCanvas.isKeyJustPressed(32768)) {
			if (this.currentUnit.currentSkill != null && this.currentUnit.currentSkill.subKind == 2) {
				this.currentUnit.stats.rage = 0;
			}
			if (this.currentUnit.mode == 1) {
				this.currentUnit.confirmAction();
				this.state = 3;
				final DamageText castRing = new DamageText(2, 1, this.currentUnit.posX, this.currentUnit.posY - 20, 0, "");
				this.effects.addElement(castRing);
			}
		}
	}
	
	/**
	 * Wraps list descriptions for the side panel like wrapText does, but with a 25-pixel margin
	 * and no color codes. With the 130-pixel panel, a line grows while its buffer is at most 105
	 * pixels wide. A trailing empty line is kept.
	 */
	private void setPopupText(final String text, final int maxWidth) {
		this.popupLines.removeAllElements();
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			if (GameCanvas.font.stringWidth(sb.toString()) <= maxWidth - 25 && text.charAt(i) != '|') {
				sb.append(text.charAt(i));
			}
			else {
				this.popupLines.addElement(sb.toString());
				sb.delete(0, sb.toString().length());
				if (text.charAt(i) != '|') {
					sb.append(text.charAt(i));
				}
			}
		}
		this.popupLines.addElement(sb.toString());
	}
	
	/**
	 * Returns true when either side is wiped out. Enemies are checked first, so if both sides are
	 * dead the outcome is a victory; with no enemies at all it is also a victory.
	 */
	private boolean checkBattleEnd() {
		boolean enemiesDead = true;
		boolean alliesDead = true;
		for (int i = 0; i < this.enemyCount; ++i) {
			if (!((Fighter) this.units.elementAt(this.allyCount + i)).dead) {
				enemiesDead = false;
			}
		}
		if (enemiesDead) {
			this.battleOutcome = 0;
			return enemiesDead;
		}
		for (int i = 0; i < this.allyCount; ++i) {
			if (!((Fighter) this.units.elementAt(i)).dead) {
				alliesDead = false;
			}
		}
		if (alliesDead) {
			this.battleOutcome = 1;
		}
		return alliesDead;
	}
	
	/**
	 * Insertion sort into the draw list: lower layers first, then lower posY. The new sprite goes
	 * before the first entry in its layer whose posY is greater than or equal to its own, so among
	 * equal posY values the most recently inserted sprite draws first. With layer-0 sprites at
	 * posY 100 and 140, a layer-0 sprite at 120 lands between them, while any layer-1 effect stays
	 * after every layer-0 entry.
	 */
	private int insertByDepth(final Vector list, final BaseSprite sprite) {
		int i;
		for (i = 0; i < list.size(); ++i) {
			final BaseSprite other = (BaseSprite) list.elementAt(i);
			if (other.layer == sprite.layer ? other.posY >= sprite.posY : other.layer > sprite.layer) {
				break;
			}
		}
		list.insertElementAt(sprite, i);
		return i;
	}
	
	/**
	 * Clears acted on every unit, which starts a new round for both sides.
	 */
	private void resetTurnFlags() {
		for (int i = 0; i < this.units.size(); ++i) {
			final Fighter unit = (Fighter) this.units.elementAt(i);
			unit.acted = false;
		}
	}
	
	/**
	 * Dead enemies count as done; with no enemies the result is true.
	 */
	private boolean areEnemiesDone() {
		for (int i = 0; i < this.enemyCount; ++i) {
			final Fighter unit = (Fighter) this.units.elementAt(this.allyCount + i);
			if (!unit.dead) {
				if (!unit.acted) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Dead allies count as done, so a round can close with part of the party down.
	 */
	private boolean areAlliesDone() {
		for (int i = 0; i < this.allyCount; ++i) {
			final Fighter unit = (Fighter) this.units.elementAt(i);
			if (!unit.dead) {
				if (!unit.acted) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Duration is counted in painted frames. Axis 0 shakes vertically; any other value shakes
	 * horizontally.
	 */
	public void startShake(final int duration, final int axis) {
		this.isShaking = true;
		this.shakeTime = duration;
		this.shakeType = axis;
	}
	
	/**
	 * Flips the offset's sign every frame with a magnitude of 1 or 2 pixels, then zeroes both
	 * offsets when shakeTime reaches 0.
	 */
	private void updateShakeOffset(final Graphics g) {
		if (this.isShaking) {
			++this.shakeFrame;
			if (this.shakeType == 0) {
				if (this.shakeFrame % 2 == 0) {
					BattleScreen.shakeY = -(1 + Math.abs(this.random.nextInt() % 2));
				}
				else {
					BattleScreen.shakeY = 1 + Math.abs(this.random.nextInt() % 2);
				}
			}
			else if (this.shakeFrame % 2 == 0) {
				BattleScreen.shakeX = -(1 + Math.abs(this.random.nextInt() % 2));
			}
			else {
				BattleScreen.shakeX = 1 + Math.abs(this.random.nextInt() % 2);
			}
			--this.shakeTime;
			// Both offsets are zeroed so the background returns exactly to its origin.
			if (this.shakeTime == 0) {
				BattleScreen.shakeX = 0;
				BattleScreen.shakeY = 0;
				this.shakeFrame = 0;
				this.isShaking = false;
			}
		}
	}
	
	/**
	 * Draws the shaken background, then all depth-sorted sprites, then the overlay for the current
	 * state, and finally any blocking message on top.
	 */
	public void paint(final Graphics g) {
		this.updateShakeOffset(g);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The color set here is the one the sprites' paint calls start with: white in the resolve
		// states 4 and 9, black otherwise.
		if (this.state == 4 || this.state == 9) {
			g.setColor(16777215);
		}
		else {
			g.setColor(0);
		}
		// Only the background takes the shake offset; sprites draw at their own positions.
		g.drawImage(this.battleBackground, BattleScreen.shakeX, BattleScreen.shakeY, 0);
		for (int i = 0; i < this.drawables.size(); ++i) {
			final BaseSprite sprite = (BaseSprite) this.drawables.elementAt(i);
			sprite.paint(g);
		}
		switch (this.state) {
			case 0: { // ally select
				this.drawHud(g, 0, 0, 0);
				// Pointer 0 is centered above the unit, 45 pixels above posY plus its own height.
				g.drawImage(this.pointerImages[0], this.currentUnit.posX - this.pointerImages[0].getWidth() / 2, this.currentUnit.posY - 45 - this.pointerImages[0].getHeight(), 0);
				break;
			}
			case 1: { // command menu
				this.drawHud(g, 0, 0, 0);
				this.drawCommandMenu(g, 120, 150);
				break;
			}
			case 2: { // target select
				// HUD mode 1 shows the target instead of the actor.
				this.drawHud(g, 0, 0, 1);
				if (this.targetSide == 0) {
					if (this.currentUnit.actionKind == 1) {
						// Enemy targets get pointer 1, offset 25 pixels right of and above the
						// unit's position.
						g.drawImage(this.pointerImages[1], this.targetUnit.posX + 25, this.targetUnit.posY - 25, 0);
						break;
					}
					for (int i = 0; i < this.currentUnit.targets.size(); ++i) {
						final Fighter target = (Fighter) this.currentUnit.targets.elementAt(i);
						g.drawImage(this.pointerImages[1], target.posX + 25, target.posY - 25, 0);
					}
				}
				else {
					if (this.currentUnit.actionKind == 1) {
						g.drawImage(this.pointerImages[0], this.targetUnit.posX - this.pointerImages[0].getWidth() / 2, this.targetUnit.posY - 45 - this.pointerImages[0].getHeight(), 0);
						break;
					}
					for (int i = 0; i < this.currentUnit.targets.size(); ++i) {
						final Fighter target = (Fighter) this.currentUnit.targets.elementAt(i);
						g.drawImage(this.pointerImages[0], target.posX - this.pointerImages[0].getWidth() / 2, target.posY - 45 - this.pointerImages[0].getHeight(), 0);
					}
				}
				break;
			}
			case 3:
			case 4:
			case 8:
			case 9: {
				// During skill states the background is covered with black, and the sprites are
				// painted again on top.
				if (this.currentUnit.mode == 1) {
					g.setColor(0);
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					for (int i = 0; i < this.drawables.size(); ++i) {
						final BaseSprite sprite = (BaseSprite) this.drawables.elementAt(i);
						sprite.paint(g);
					}
					this.drawHud(g, 0, 0, 1);
					break;
				}
				this.drawHud(g, 0, 0, 1);
				break;
			}
			case 5:
			case 6: {
				this.drawHud(g, 0, 0, 0);
				break;
			}
			case 7: {
				this.drawHud(g, 0, 0, 1);
				break;
			}
			case 10: { // battle result
				this.drawHud(g, 0, 0, 0);
				this.drawResultText(g);
				break;
			}
			case 11:
			case 14: { // skill menu
				this.drawHud(g, 0, 0, 0);
				this.drawSkillPanel(g);
				break;
			}
			case 12:
			case 15: { // item menu
				this.drawHud(g, 0, 0, 0);
				this.drawItemList(g);
				break;
			}
			case 13: { // shop
				this.drawHud(g, 0, 0, 0);
				this.drawShopPanel(g);
				break;
			}
		}
		if (this.messageVisible) {
			this.drawDialogText(g);
		}
	}
	
	/**
	 * Draws three row bars, using the highlighted bar for selectedRow, with each row showing an
	 * item and how many the player owns. Then it draws the scroll bar, the description, and the
	 * player's money below the text panel.
	 */
	private void drawShopPanel(final Graphics g) {
		this.drawRoundBox(g, this.shopPanelRect);
		for (int i = 0; i < this.listRowPositions.length; ++i) {
			Image bar;
			if (this.selectedRow == i + this.scrollOffset) {
				bar = this.canvas.barImages[1];
			}
			else {
				bar = this.canvas.barImages[0];
			}
			// A bar is built from 12-pixel slices: 7 middle tiles taken from source x 12 cover
			// x+12 to x+95, the left cap comes from source x 0, and the same cap slice drawn with
			// transform argument 2 at x+96 forms the right end, 108 pixels in total.
			for (int w = (this.rowSize[0] - 24) / 12, k = 0; k < w; ++k) {
				GameCanvas.drawImageClipped(g, bar, 12, 0, 12, bar.getHeight(), 0, this.listRowPositions[i][0] + 12 + k * 12, this.listRowPositions[i][1], 0);
			}
			GameCanvas.drawImageClipped(g, bar, 0, 0, 12, bar.getHeight(), 0, this.listRowPositions[i][0], this.listRowPositions[i][1], 0);
			GameCanvas.drawRegionClipped(g, bar, 0, 0, 12, bar.getHeight(), 2, this.listRowPositions[i][0] + this.rowSize[0] - 12, this.listRowPositions[i][1], 0);
			// Rows beyond the list's end keep their empty bar.
			if (this.scrollOffset + i < this.currentList.size()) {
				final Item item = (Item) this.currentList.elementAt(this.scrollOffset + i);
				g.setColor(16777215);
				// Text is centered vertically in the 24-pixel row, then moved down 2 pixels.
				g.drawString(new StringBuffer().append(item.name).append(" x ").append(this.ownedCount(item)).toString(), this.listRowPositions[i][0] + 6, this.listRowPositions[i][1] + (this.rowSize[1] - GameCanvas.lineHeight) / 2 + 2, 0);
			}
		}
		// The scroll bar always assumes at least three entries.
		this.canvas.drawScrollBar(g, this.scrollBarRect[0], this.scrollBarRect[1], this.scrollBarRect[2], this.scrollBarRect[3], this.selectedRow, (this.currentList.size() > this.maxVisibleRows) ? this.currentList.size() : this.maxVisibleRows, this.maxVisibleRows, this.scrollOffset);
		this.canvas.drawPanelAt(g, 0, 0, this.shopTextPanelRect);
		for (int i = 0; i < this.popupLines.size(); ++i) {
			final String line = (String) this.popupLines.elementAt(i);
			g.setColor(16777215);
			g.drawString(line, this.shopTextPanelRect[0] + 4, this.shopTextPanelRect[1] + 3 + i * GameCanvas.lineHeight, 0);
		}
		g.setColor(16777215);
		// Money is drawn at the bottom edge of the text panel, at y = 131 + 50.
		g.drawString(new StringBuffer().append("\u91d1\u94b1\uff1a").append(Hero.money).toString(), this.shopTextPanelRect[0], this.shopTextPanelRect[1] + this.shopTextPanelRect[3], 0);
	}
	
	/**
	 * Matches by name and returns the count of the first matching stack, or 0 if there is none.
	 */
	private int ownedCount(final Item item) {
		for (int i = 0; i < this.canvas.inventory.items.size(); ++i) {
			final ItemStack entry = (ItemStack) this.canvas.inventory.items.elementAt(i);
			if (entry.item.name.equals(item.name)) {
				return entry.count;
			}
		}
		return 0;
	}
	
	/**
	 * Follows the same scrolling rules as updateItemSelect. Confirm buys one of the highlighted
	 * item when money covers its price and otherwise shows a blocking message; the shop stays open
	 * for more purchases.
	 */
	private void updateShopSelect() {
		if (GameCanvas.isKeyJustPressed(2048)) {
			if (this.selectedRow > 0) {
				--this.selectedRow;
			}
			this.selectedShopItem = (Item) this.currentList.elementAt(this.selectedRow);
			this.setPopupText(this.selectedShopItem.description, this.textPanelRect[2]);
			if (this.selectedRow <= this.currentList.size() - 1 - 2 && this.scrollOffset > 0) {
				--this.scrollOffset;
			}
		}
		if (GameCanvas.isKeyJustPressed(4096)) {
			if (this.selectedRow < this.currentList.size() - 1) {
				++this.selectedRow;
			}
			this.selectedShopItem = (Item) this.currentList.elementAt(this.selectedRow);
			this.setPopupText(this.selectedShopItem.description, this.textPanelRect[2]);
			if (this.selectedRow >= 2 && this.scrollOffset < this.currentList.size() - this.maxVisibleRows) {
				++this.scrollOffset;
			}
		}
		if (GameCanvas.isKeyJustPressed(32768)) {
			// The price is taken before the item is added, and each confirm buys exactly one.
			if (Hero.money >= this.selectedShopItem.price) {
				Hero.money -= this.selectedShopItem.price;
				this.canvas.inventory.add(this.selectedShopItem);
			}
			else {
				this.showMessage("\u94b1\u4e0d\u591f", 0, true);
			}
		}
		if (GameCanvas.isKeyJustPressed(524288)) {
			this.popupLines.removeAllElements();
			this.state = 1;
		}
	}
	
	/**
	 * Same row layout as the shop, but with bag stacks. An empty list still draws the empty bars
	 * and a fixed text in the panel.
	 */
	private void drawItemList(final Graphics g) {
		this.drawRoundBox(g, this.listPanelRect);
		if (this.currentList.size() > 0) {
			for (int i = 0; i < this.listRowPositions.length; ++i) {
				Image bar;
				if (this.selectedRow == i + this.scrollOffset) {
					bar = this.canvas.barImages[1];
				}
				else {
					bar = this.canvas.barImages[0];
				}
				for (int w = (this.rowSize[0] - 24) / 12, k = 0; k < w; ++k) {
					GameCanvas.drawImageClipped(g, bar, 12, 0, 12, bar.getHeight(), 0, this.listRowPositions[i][0] + 12 + k * 12, this.listRowPositions[i][1], 0);
				}
				GameCanvas.drawImageClipped(g, bar, 0, 0, 12, bar.getHeight(), 0, this.listRowPositions[i][0], this.listRowPositions[i][1], 0);
				GameCanvas.drawRegionClipped(g, bar, 0, 0, 12, bar.getHeight(), 2, this.listRowPositions[i][0] + this.rowSize[0] - 12, this.listRowPositions[i][1], 0);
				if (this.scrollOffset + i < this.currentList.size()) {
					final ItemStack entry = (ItemStack) this.currentList.elementAt(this.scrollOffset + i);
					g.setColor(16777215);
					g.drawString(new StringBuffer().append(entry.item.name).append("   x  ").append(entry.count).toString(), this.listRowPositions[i][0] + 6, this.listRowPositions[i][1] + (this.rowSize[1] - GameCanvas.lineHeight) / 2 + 2, 0);
				}
			}
			this.canvas.drawScrollBar(g, this.scrollBarRect[0], this.scrollBarRect[1], this.scrollBarRect[2], this.scrollBarRect[3], this.selectedRow, (this.currentList.size() > this.maxVisibleRows) ? this.currentList.size() : this.maxVisibleRows, this.maxVisibleRows, this.scrollOffset);
			this.canvas.drawPanelAt(g, 0, 0, this.textPanelRect);
			for (int i = 0; i < this.popupLines.size(); ++i) {
				final String line = (String) this.popupLines.elementAt(i);
				g.setColor(16777215);
				g.drawString(line, this.textPanelRect[0] + 4, this.textPanelRect[1] + 3 + i * GameCanvas.lineHeight, 0);
			}
		}
		else {
			for (int i = 0; i < this.listRowPositions.length; ++i) {
				Image bar;
				if (this.selectedRow == i + this.scrollOffset) {
					bar = this.canvas.barImages[1];
				}
				else {
					bar = this.canvas.barImages[0];
				}
				for (int w = (this.rowSize[0] - 24) / 12, k = 0; k < w; ++k) {
					GameCanvas.drawImageClipped(g, bar, 12, 0, 12, bar.getHeight(), 0, this.listRowPositions[i][0] + 12 + k * 12, this.listRowPositions[i][1], 0);
				}
				GameCanvas.drawImageClipped(g, bar, 0, 0, 12, bar.getHeight(), 0, this.listRowPositions[i][0], this.listRowPositions[i][1], 0);
				GameCanvas.drawRegionClipped(g, bar, 0, 0, 12, bar.getHeight(), 2, this.listRowPositions[i][0] + this.rowSize[0] - 12, this.listRowPositions[i][1], 0);
			}
			this.canvas.drawScrollBar(g, this.scrollBarRect[0], this.scrollBarRect[1], this.scrollBarRect[2], this.scrollBarRect[3], this.selectedRow, (this.currentList.size() > this.maxVisibleRows) ? this.currentList.size() : this.maxVisibleRows, this.maxVisibleRows, this.scrollOffset);
			this.canvas.drawPanelAt(g, 0, 0, this.textPanelRect);
			g.setColor(16777215);
			g.drawString("\u65e0\u9053\u5177", this.textPanelRect[0] + 5, this.textPanelRect[1] + 3, 0);
		}
	}
	
	/**
	 * Each row shows a 22-pixel icon cut from skillsIcon at 22*iconIndex, with the name 26 pixels
	 * in; unusable skills leave their row blank. The scroll bar is given a fixed total of 4.
	 */
	private void drawSkillPanel(final Graphics g) {
		this.drawRoundBox(g, this.listPanelRect);
		for (int i = 0; i < this.listRowPositions.length; ++i) {
			Image bar;
			if (this.selectedRow == i + this.scrollOffset) {
				bar = this.canvas.barImages[1];
			}
			else {
				bar = this.canvas.barImages[0];
			}
			for (int w = (this.rowSize[0] - 24) / 12, k = 0; k < w; ++k) {
				GameCanvas.drawImageClipped(g, bar, 12, 0, 12, bar.getHeight(), 0, this.listRowPositions[i][0] + 12 + k * 12, this.listRowPositions[i][1], 0);
			}
			GameCanvas.drawImageClipped(g, bar, 0, 0, 12, bar.getHeight(), 0, this.listRowPositions[i][0], this.listRowPositions[i][1], 0);
			GameCanvas.drawRegionClipped(g, bar, 0, 0, 12, bar.getHeight(), 2, this.listRowPositions[i][0] + this.rowSize[0] - 12, this.listRowPositions[i][1], 0);
			if (this.scrollOffset + i < this.currentList.size()) {
				final SkillInfo skill = (SkillInfo) this.currentList.elementAt(this.scrollOffset + i);
				if (skill.usable) {
					GameCanvas.drawImageClipped(g, this.skillsIcon, 22 * skill.iconIndex, 0, 22, 22, 0, this.listRowPositions[i][0] + 6, this.listRowPositions[i][1] + 1, 0);
					g.setColor(16777215);
					g.drawString(skill.name, this.listRowPositions[i][0] + 6 + 26, this.listRowPositions[i][1] + (this.rowSize[1] - GameCanvas.lineHeight) / 2 + 2, 0);
				}
			}
		}
		this.canvas.drawScrollBar(g, this.scrollBarRect[0], this.scrollBarRect[1], this.scrollBarRect[2], this.scrollBarRect[3], this.selectedRow, 4, this.maxVisibleRows, this.scrollOffset);
		this.canvas.drawPanelAt(g, 0, 0, this.textPanelRect);
		for (int i = 0; i < this.popupLines.size(); ++i) {
			final String line = (String) this.popupLines.elementAt(i);
			g.setColor(16777215);
			g.drawString(line, this.textPanelRect[0] + 4, this.textPanelRect[1] + 3 + i * GameCanvas.lineHeight, 0);
		}
	}
	
	/**
	 * Handles both skill lists. Moving onto an unusable entry is refused: moving down steps back
	 * and returns, and moving up returns before updating the text, so unusable skills act as the
	 * end of the list. State 11 requires MP of at least manaCost, and state 14 requires full rage.
	 * Both then set up targeting the same way: enemyTarget picks the side, and wholeBody chooses
	 * between a single pointer (actionKind 1) and a pre-filled target list (actionKind 3).
	 */
	private void updateSkillSelect() {
		if (GameCanvas.isKeyJustPressed(2048)) {
			if (this.selectedRow > 0) {
				--this.selectedRow;
			}
			this.selectedSkill = (SkillInfo) this.currentList.elementAt(this.selectedRow);
			if (!this.selectedSkill.usable) {
				return;
			}
			this.setPopupText(this.selectedSkill.description, this.textPanelRect[2]);
			if (this.selectedRow <= this.currentList.size() - 1 - 2 && this.scrollOffset > 0) {
				--this.scrollOffset;
			}
		}
		if (GameCanvas.isKeyJustPressed(4096)) {
			if (this.selectedRow < this.currentList.size() - 1) {
				++this.selectedRow;
			}
			this.selectedSkill = (SkillInfo) this.currentList.elementAt(this.selectedRow);
			if (!this.selectedSkill.usable) {
				--this.selectedRow;
				return;
			}
			this.setPopupText(this.selectedSkill.description, this.textPanelRect[2]);
			if (this.selectedRow >= 2 && this.scrollOffset < this.currentList.size() - this.maxVisibleRows) {
				++this.scrollOffset;
			}
		}
		// State 11 is the MP-based list; the else branch below serves state 14.
		if (this.state == 11) {
			if (GameCanvas.isKeyJustPressed(32768)) {
				if (!this.selectedSkill.usable) {
					this.showMessage("\u6ca1\u6709\u6280\u80fd", 0, true);
					return;
				}
				// MP is only compared here and is not deducted.
				if (this.currentUnit.stats.currentMp >= this.selectedSkill.manaCost) {
					this.currentUnit.currentSkill = this.selectedSkill;
					if (this.selectedSkill.enemyTarget) {
						this.targetSide = 0;
						if (!this.selectedSkill.wholeBody) {
							this.currentUnit.actionKind = 1;
							this.currentUnit.mode = 1;
							this.targetIndex = -1;
							do {
								++this.targetIndex;
								if (this.targetIndex == this.enemyCount) {
									this.targetIndex = 0;
								}
								this.targetUnit = (Fighter) this.units.elementAt(this.allyCount + this.targetIndex);
							} while (this.targetUnit.dead);
							this.state = 2;
						}
						else {
							this.currentUnit.actionKind = 3;
							this.currentUnit.mode = 1;
							for (int i = 0; i < this.enemyCount; ++i) {
								final Fighter unit = (Fighter) this.units.elementAt(this.allyCount + i);
								if (!unit.dead) {
									this.currentUnit.addTarget(unit);
								}
							}
							this.targetIndex = -1;
							do {
								++this.targetIndex;
								if (this.targetIndex == this.enemyCount) {
									this.targetIndex = 0;
								}
								this.targetUnit = (Fighter) this.units.elementAt(this.allyCount + this.targetIndex);
							} while (this.targetUnit.dead);
							this.state = 2;
						}
					}
					else {
						this.targetSide = 1;
						if (!this.selectedSkill.wholeBody) {
							this.currentUnit.actionKind = 1;
							this.currentUnit.mode = 1;
							this.targetIndex = -1;
							do {
								++this.targetIndex;
								if (this.targetIndex == this.allyCount) {
									this.targetIndex = 0;
								}
								this.targetUnit = (Fighter) this.units.elementAt(this.targetIndex);
							} while (this.targetUnit.dead);
							this.state = 2;
						}
						else {
							this.currentUnit.actionKind = 3;
							this.currentUnit.mode = 1;
							for (int i = 0; i < this.allyCount; ++i) {
								final Fighter unit = (Fighter) this.units.elementAt(i);
								if (!unit.dead) {
									this.currentUnit.addTarget(unit);
								}
							}
							// Area skills on allies point the HUD at the first ally.
							this.targetUnit = (Fighter) this.units.elementAt(0);
							this.state = 2;
						}
					}
				}
				else {
					this.showMessage("\u6cd5\u529b\u4e0d\u8db3", 0, true);
				}
			}
		}
		else if (GameCanvas.isKeyJustPressed(32768)) {
			// Rage must be exactly full, at maxRage or above, to open a skill from this list.
			if (this.currentUnit.stats.rage >= this.currentUnit.stats.maxRage) {
				this.currentUnit.currentSkill = this.selectedSkill;
				if (this.selectedSkill.enemyTarget) {
					this.targetSide = 0;
					if (!this.selectedSkill.wholeBody) {
						this.currentUnit.actionKind = 1;
						this.currentUnit.mode = 1;
						this.targetIndex = -1;
						do {
							++this.targetIndex;
							if (this.targetIndex == this.enemyCount) {
								this.targetIndex = 0;
							}
							this.targetUnit = (Fighter) this.units.elementAt(this.allyCount + this.targetIndex);
						} while (this.targetUnit.dead);
						this.state = 2;
					}
					else {
						this.currentUnit.actionKind = 3;
						this.currentUnit.mode = 1;
						for (int i = 0; i < this.enemyCount; ++i) {
							final Fighter unit = (Fighter) this.units.elementAt(this.allyCount + i);
							if (!unit.dead) {
								this.currentUnit.addTarget(unit);
							}
						}
						this.targetIndex = -1;
						do {
							++this.targetIndex;
							if (this.targetIndex == this.enemyCount) {
								this.targetIndex = 0;
							}
							this.targetUnit = (Fighter) this.units.elementAt(this.allyCount + this.targetIndex);
						} while (this.targetUnit.dead);
						this.state = 2;
					}
				}
				else {
					this.targetSide = 1;
					if (!this.selectedSkill.wholeBody) {
						this.currentUnit.actionKind = 1;
						this.currentUnit.mode = 1;
						this.targetIndex = -1;
						do {
							++this.targetIndex;
							if (this.targetIndex == this.allyCount) {
								this.targetIndex = 0;
							}
							this.targetUnit = (Fighter) this.units.elementAt(this.targetIndex);
						} while (this.targetUnit.dead);
						this.state = 2;
					}
					else {
						this.currentUnit.actionKind = 3;
						this.currentUnit.mode = 1;
						for (int i = 0; i < this.allyCount; ++i) {
							final Fighter unit = (Fighter) this.units.elementAt(i);
							if (!unit.dead) {
								this.currentUnit.addTarget(unit);
							}
						}
						this.targetUnit = (Fighter) this.units.elementAt(0);
						this.state = 2;
					}
				}
			}
			else {
				this.showMessage("\u6012\u6c14\u4e0d\u8db3", 0, true);
			}
			// In the rage list, the description is cleared after confirm whether or not the skill
			// could be used.
			this.popupLines.removeAllElements();
		}
		if (GameCanvas.isKeyJustPressed(524288)) {
			this.popupLines.removeAllElements();
			this.state = 1;
		}
	}
	
	/**
	 * Two stacked rounded rectangles give a 2-pixel border in the first color around the second.
	 */
	private void drawRoundBox(final Graphics g, final int[] rect) {
		g.setColor(30283);
		g.fillRoundRect(rect[0], rect[1], rect[2], rect[3], 12, 12);
		g.setColor(417079);
		g.fillRoundRect(rect[0] + 2, rect[1] + 2, rect[2] - 4, rect[3] - 4, 12, 12);
	}
	
	/**
	 * Mode 0 shows the acting unit and mode 1 the target. Bar fill widths are proportional: with
	 * barSize 138, HP of 50 out of 100 fills 69 pixels. Numbers are centered assuming 10 pixels
	 * per digit, so 150 starts at (138-30)/2 = 54. Allies get HP, MP and rage bars measured
	 * against base plus bonus maxima, plus their portrait; enemies show only HP, against
	 * baseMaxHp.
	 */
	private void drawHud(final Graphics g, final int offsetX, final int offsetY, final int mode) {
		g.drawImage(this.hudBackgroundImage, this.hudOffset[0] + offsetX, this.hudOffset[1] + offsetY, 0);
		for (int i = 0; i < this.statLabelPositions.length; ++i) {
			GameCanvas.textRenderer.drawText(g, this.statLabels[i], this.statLabelPositions[i][0] + offsetX, this.statLabelPositions[i][1] + offsetY, 0);
		}
		if (mode == 0) {
			GameCanvas.textRenderer.drawText(g, this.displayName(this.currentUnit), this.nameLabelPos[0] + offsetX, this.nameLabelPos[1] + offsetY, 2);
			for (int i = 0; i < this.barPositions.length; ++i) {
				// Row 0 of the bar image is the empty bar, and rows 10, 20 and 30 hold the HP, MP
				// and rage fills.
				GameCanvas.drawImageClipped(g, this.hpmpImage, 0, 0, this.barSize[0], this.barSize[1], 0, this.barPositions[i][0] + offsetX, this.barPositions[i][1] + offsetY, 0);
				if (this.currentUnit.side == 0) {
					if (i == 0) {
						GameCanvas.drawImageClipped(g, this.hpmpImage, 0, 10, this.barSize[0] * this.currentUnit.stats.currentHp / (this.currentUnit.stats.baseMaxHp + this.currentUnit.stats.getBonusMaxHp()), this.barSize[1], 0, this.barPositions[i][0] + offsetX, this.barPositions[i][1] + offsetY, 0);
						GameCanvas.drawNumber(g, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.currentUnit.stats.currentHp).length() * 10) / 2 + offsetX, this.barPositions[i][1] + (this.barSize[1] - 10) / 2 + offsetY, this.currentUnit.stats.currentHp, -1);
					}
					else if (i == 1) {
						GameCanvas.drawImageClipped(g, this.hpmpImage, 0, 20, this.barSize[0] * this.currentUnit.stats.currentMp / (this.currentUnit.stats.baseMaxMp + this.currentUnit.stats.getBonusMaxMp()), this.barSize[1], 0, this.barPositions[i][0] + offsetX, this.barPositions[i][1] + offsetY, 0);
						GameCanvas.drawNumber(g, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.currentUnit.stats.currentMp).length() * 10) / 2 + offsetX, this.barPositions[i][1] + (this.barSize[1] - 10) / 2 + offsetY, this.currentUnit.stats.currentMp, -1);
					}
					else if (i == 2) {
						GameCanvas.drawImageClipped(g, this.hpmpImage, 0, 30, this.barSize[0] * this.currentUnit.stats.rage / this.currentUnit.stats.maxRage, this.barSize[1], 0, this.barPositions[i][0] + offsetX, this.barPositions[i][1] + offsetY, 0);
						GameCanvas.drawNumber(g, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.currentUnit.stats.rage).length() * 10) / 2 + offsetX, this.barPositions[i][1] + (this.barSize[1] - 10) / 2 + offsetY, this.currentUnit.stats.rage, -1);
					}
				}
				else if (i == 0) {
					GameCanvas.drawImageClipped(g, this.hpmpImage, 0, 10, this.barSize[0] * this.currentUnit.stats.currentHp / this.currentUnit.stats.baseMaxHp, this.barSize[1], 0, this.barPositions[i][0] + offsetX, this.barPositions[i][1] + offsetY, 0);
					GameCanvas.drawNumber(g, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.currentUnit.stats.currentHp).length() * 10) / 2 + offsetX, this.barPositions[i][1] + (this.barSize[1] - 10) / 2 + offsetY, this.currentUnit.stats.currentHp, -1);
				}
			}
			// The level number is drawn for both sides.
			GameCanvas.drawNumber(g, this.levelPos[0] + offsetX, this.levelPos[1] + offsetY, this.currentUnit.stats.level, -1);
			if (this.currentUnit.side == 0) {
				// Portraits are 92-by-86 cells indexed by classIndex, drawn at the bottom-left.
				GameCanvas.drawImageClipped(g, this.portraitImage, 92 * this.currentUnit.classIndex, 0, 92, 86, 0, 0 + offsetX, GameCanvas.screenHeight - 86 + offsetY, 0);
			}
		}
		else {
			GameCanvas.textRenderer.drawText(g, this.displayName(this.targetUnit), this.nameLabelPos[0] + offsetX, this.nameLabelPos[1] + offsetY, 2);
			// When an ally acts, full bars and a portrait appear only for targets on its own side,
			// and enemy targets show HP only. When an enemy acts, its target is shown with full
			// bars and a portrait.
			if (this.currentUnit.side == 0) {
				for (int i = 0; i < this.barPositions.length; ++i) {
					GameCanvas.drawImageClipped(g, this.hpmpImage, 0, 0, this.barSize[0], this.barSize[1], 0, this.barPositions[i][0] + offsetX, this.barPositions[i][1] + offsetY, 0);
					if (this.targetSide == 1) {
						if (i == 0) {
							GameCanvas.drawImageClipped(g, this.hpmpImage, 0, 10, this.barSize[0] * this.targetUnit.stats.currentHp / (this.targetUnit.stats.baseMaxHp + this.targetUnit.stats.getBonusMaxHp()), this.barSize[1], 0, this.barPositions[i][0] + offsetX, this.barPositions[i][1] + offsetY, 0);
							GameCanvas.drawNumber(g, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.targetUnit.stats.currentHp).length() * 10) / 2 + offsetX, this.barPositions[i][1] + (this.barSize[1] - 10) / 2 + offsetY, this.targetUnit.stats.currentHp, -1);
						}
						else if (i == 1) {
							GameCanvas.drawImageClipped(g, this.hpmpImage, 0, 20, this.barSize[0] * this.targetUnit.stats.currentMp / (this.targetUnit.stats.baseMaxMp + this.targetUnit.stats.getBonusMaxMp()), this.barSize[1], 0, this.barPositions[i][0] + offsetX, this.barPositions[i][1] + offsetY, 0);
							GameCanvas.drawNumber(g, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.targetUnit.stats.currentMp).length() * 10) / 2 + offsetX, this.barPositions[i][1] + (this.barSize[1] - 10) / 2 + offsetY, this.targetUnit.stats.currentMp, -1);
						}
						else if (i == 2) {
							GameCanvas.drawImageClipped(g, this.hpmpImage, 0, 30, this.barSize[0] * this.targetUnit.stats.rage / this.currentUnit.stats.maxRage, this.barSize[1], 0, this.barPositions[i][0] + offsetX, this.barPositions[i][1] + offsetY, 0);
							GameCanvas.drawNumber(g, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.targetUnit.stats.rage).length() * 10) / 2 + offsetX, this.barPositions[i][1] + (this.barSize[1] - 10) / 2 + offsetY, this.targetUnit.stats.rage, -1);
						}
					}
					else if (i == 0) {
						GameCanvas.drawImageClipped(g, this.hpmpImage, 0, 10, this.barSize[0] * this.targetUnit.stats.currentHp / this.targetUnit.stats.baseMaxHp, this.barSize[1], 0, this.barPositions[i][0] + offsetX, this.barPositions[i][1] + offsetY, 0);
						GameCanvas.drawNumber(g, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.targetUnit.stats.currentHp).length() * 10) / 2 + offsetX, this.barPositions[i][1] + (this.barSize[1] - 10) / 2 + offsetY, this.targetUnit.stats.currentHp, -1);
					}
				}
				if (this.targetSide == 1) {
					GameCanvas.drawImageClipped(g, this.portraitImage, 92 * this.targetUnit.classIndex, 0, 92, 86, 0, 0 + offsetX, GameCanvas.screenHeight - 86 + offsetY, 0);
				}
			}
			else {
				GameCanvas.textRenderer.drawText(g, this.displayName(this.targetUnit), this.nameLabelPos[0] + offsetX, this.nameLabelPos[1] + offsetY, 2);
				for (int i = 0; i < this.barPositions.length; ++i) {
					GameCanvas.drawImageClipped(g, this.hpmpImage, 0, 0, this.barSize[0], this.barSize[1], 0, this.barPositions[i][0] + offsetX, this.barPositions[i][1] + offsetY, 0);
					if (i == 0) {
						GameCanvas.drawImageClipped(g, this.hpmpImage, 0, 10, this.barSize[0] * this.targetUnit.stats.currentHp / (this.targetUnit.stats.baseMaxHp + this.targetUnit.stats.getBonusMaxHp()), this.barSize[1], 0, this.barPositions[i][0] + offsetX, this.barPositions[i][1] + offsetY, 0);
						GameCanvas.drawNumber(g, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.targetUnit.stats.currentHp).length() * 10) / 2 + offsetX, this.barPositions[i][1] + (this.barSize[1] - 10) / 2 + offsetY, this.targetUnit.stats.currentHp, -1);
					}
					else if (i == 1) {
						GameCanvas.drawImageClipped(g, this.hpmpImage, 0, 20, this.barSize[0] * this.targetUnit.stats.currentMp / (this.targetUnit.stats.baseMaxMp + this.targetUnit.stats.getBonusMaxMp()), this.barSize[1], 0, this.barPositions[i][0] + offsetX, this.barPositions[i][1] + offsetY, 0);
						GameCanvas.drawNumber(g, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.targetUnit.stats.currentMp).length() * 10) / 2 + offsetX, this.barPositions[i][1] + (this.barSize[1] - 10) / 2 + offsetY, this.targetUnit.stats.currentMp, -1);
					}
					else if (i == 2) {
						GameCanvas.drawImageClipped(g, this.hpmpImage, 0, 30, this.barSize[0] * this.targetUnit.stats.rage / this.targetUnit.stats.maxRage, this.barSize[1], 0, this.barPositions[i][0] + offsetX, this.barPositions[i][1] + offsetY, 0);
						GameCanvas.drawNumber(g, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.targetUnit.stats.rage).length() * 10) / 2 + offsetX, this.barPositions[i][1] + (this.barSize[1] - 10) / 2 + offsetY, this.targetUnit.stats.rage, -1);
					}
				}
				GameCanvas.drawImageClipped(g, this.portraitImage, 92 * this.targetUnit.classIndex, 0, 92, 86, 0, 0 + offsetX, GameCanvas.screenHeight - 86 + offsetY, 0);
			}
			GameCanvas.drawNumber(g, this.levelPos[0] + offsetX, this.levelPos[1] + offsetY, this.targetUnit.stats.level, -1);
		}
	}
	
	/**
	 * One unit name is shown as an alternate name while no mission has left state 0.
	 */
	private String displayName(final Fighter unit) {
		if (unit.name.equals("\u666f\u9b42")) {
			if (this.noMissionTaken()) {
				return "\u666f\u9038";
			}
			return "\u666f\u9b42";
		}
		else {
			return unit.name;
		}
	}
	
	/**
	 * True when every mission is in state 0, including when there are no missions.
	 */
	private boolean noMissionTaken() {
		for (int i = 0; i < GameCanvas.missions.length; ++i) {
			if (GameCanvas.missions[i].state != 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Button 3 is an icon with its own highlight; the other buttons are text labels with the
	 * highlight drawn 2 pixels to the left.
	 */
	private void drawCommandMenu(final Graphics g, final int x, final int y) {
		g.drawImage(this.commandBgImage, this.menuOrigin[0], this.menuOrigin[1], 0);
		for (int i = 0; i < this.commandButtonPos.length; ++i) {
			if (i == 3) {
				if (this.menuIndex == i) {
					g.drawImage(this.shopHighlight, this.commandButtonPos[i][0], this.commandButtonPos[i][1], 0);
				}
				g.drawImage(this.shopIcon, this.commandButtonPos[i][0] + 8, this.commandButtonPos[i][1] + 10, 0);
			}
			else {
				if (this.menuIndex == i) {
					g.drawImage(this.commandHighlight, this.commandButtonPos[i][0] - 2, this.commandButtonPos[i][1], 0);
				}
				GameCanvas.textRenderer.drawText(g, this.commandLabels[i], this.commandButtonPos[i][0] + 3, this.commandButtonPos[i][1] + 2, 0);
			}
		}
	}
	
	/**
	 * Ticks every effect, then removes the finished ones in a second pass so the list is not
	 * changed while it is being walked. Animations finish at their last frame and release their
	 * cached sprite by name; other kinds leave once removable. Removal matches by identity.
	 */
	private void updateEffects() {
		for (int i = 0; i < this.effects.size(); ++i) {
			final DamageText effect = (DamageText) this.effects.elementAt(i);
			effect.update();
			if (effect.kind == 0) {
				if (effect.animator.isLastFrame()) {
					this.removedEffects.addElement(effect);
				}
			}
			else if (effect.removable) {
				this.removedEffects.addElement(effect);
			}
		}
		for (int i = 0; i < this.removedEffects.size(); ++i) {
			for (int j = 0; j < this.effects.size(); ++j) {
				if (this.effects.elementAt(j) == this.removedEffects.elementAt(i)) {
					final DamageText effect = (DamageText) this.effects.elementAt(j);
					if (effect.kind == 0) {
						// Only animation effects hold a cached sprite, so only they release one.
						SpriteCache.releaseSprite(effect.spriteName);
					}
					this.effects.removeElement(effect);
					break;
				}
			}
		}
		this.removedEffects.removeAllElements();
	}
	
	/**
	 * Drops image references, releases every unit and empties the roster. damageDigitImages is
	 * static, so clearing it affects any other instance too. System.gc() is only a request.
	 */
	public void release() {
		this.hudBackgroundImage = null;
		this.hpmpImage = null;
		this.commandBgImage = null;
		this.commandHighlight = null;
		this.shopIcon = null;
		this.shopHighlight = null;
		for (int i = 0; i < this.pointerImages.length; ++i) {
			this.pointerImages[i] = null;
		}
		this.pointerImages = null;
		this.portraitImage = null;
		this.battleBackground = null;
		BattleScreen.damageDigitImages = null;
		for (int i = 0; i < this.units.size(); ++i) {
			final Fighter unit = (Fighter) this.units.elementAt(i);
			unit.release();
		}
		this.currentUnit = null;
		this.targetUnit = null;
		this.units.removeAllElements();
		System.gc();
	}
	
	static {
		// Two groups of layouts, each holding sets of 1, 2 and 3 {x, y} points; the first group
		// lies around x 250 to 280 and the second around x 40 to 70.
		BattleScreen.spawnPositions = new int[][][][] { { { { 260, 130 } }, { { 255, 100 }, { 265, 145 } }, { { 265, 85 }, { 250, 120 }, { 280, 160 } } }, { { { 60, 120 } }, { { 65, 95 }, { 55, 140 } }, { { 50, 75 }, { 70, 110 }, { 40, 150 } } } };
	}
}
