/*
 * Represents one battle unit. The constructor takes stats from the shared hero table for side 0 or
 * from a unit record for enemies, and places the unit at
 * BattleScreen.spawnPositions[side][count-1][slot]. A turn runs in this order: the caller sets
 * mode, currentSkill or currentItem and adds targets. confirmAction then writes results into each
 * target's fields, and startAnim plays the animation. update runs each tick while isHitFrame marks
 * when to apply the results, and endTurn clears the action.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 战斗单位. side 0 = 我方 (stats 就是 GameCanvas.heroes[id], 战后保留), side 1 = 敌方 (UnitRecord id).
 * 精灵: 我方 "B0" + classIndex, 敌方 "U" + 两位 typeId. 序列: 0 站立 (循环), 1 普攻, 2 施法, 3 受击,
 * 4 倒下 (停在末帧), 5 登场. 普攻/施法序列中含 kind 0 部件的帧是命中帧 (每进入一次算一次).
 * confirmAction() 为每个目标算好结果, BattleScreen 在命中帧把它加到目标身上:
 * - 普攻: 伤害 = 攻击 getStat(3) - 防御 getStat(5), 至少 1; 暴击率 getStat(4)% 伤害加倍; 目标躲闪率 getStat(6)% 闪开.
 * - 技能 (SkillInfo): 施法者扣 manaCost 法力. 对敌 (enemyTarget): 攻击按 power% 算伤害, power 0 不伤血;
 *   duration > 0 时敌方目标虚弱 duration 回合 (防御减半). 对己: 回血 power, 回法 manaRestore, 倒下的目标复活;
 *   duration > 0 时我方目标 buffType == 0 振奋 (攻击 +50%), 否则护体 (受到伤害减半), 持续 duration 回合.
 * - 道具: 回血 hpRestore, 回法 mpRestore, 怒气 rageGain; scale == 100 时回满生命法力.
 */
public class Fighter extends BaseSprite {
    static final int WIDTH = 40;
    static final int HEIGHT = 44;
    static Random random = new Random();

    public int side;
    public int typeId;
    public int classIndex;
    public String name;
    public Hero stats;
    String spriteName;

    // 敌方: 掉落和技能 (UnitRecord)
    public int gold;
    public int[] itemIds;
    public int[] itemChances;
    public int[] skillIds;
    public int[] skillChances;
    /** 有技能可放 */
    public boolean hasSkills;

    public boolean acted;
    public boolean dead;
    /** 0 普攻, 1 技能, 2 道具 */
    public int mode;
    /** 1 单体, 其他 全体 */
    public int actionKind;
    public Vector targets = new Vector();
    public SkillInfo currentSkill;
    public Item currentItem;

    // 作为目标时, confirmAction() 的结果
    public int damage;
    public boolean evaded;
    public int healAmount;
    public int manaAmount;
    public int rageAmount;

    public boolean buffActive;
    public int buffTurns;
    public boolean guardActive;
    public int guardTurns;
    public boolean debuffActive;
    public int debuffTurns;

    /** 0 站立, 1 普攻, 2 施法, 3 受击, 4 倒下, 7 登场 */
    public int phase;

    // the last argument is false at every call site; nothing shows what it means
    public Fighter(int side, int id, int count, int slot, boolean flag) {
        this.side = side;
        this.typeId = id;
        if (side == 0) {
            // Side 0 uses the GameCanvas.heroes object itself, so HP and MP changes carry over
            // after battle.
            this.stats = GameCanvas.heroes[id];
            this.classIndex = id;
            this.spriteName = new StringBuffer().append("B0").append(id).toString();
        } else {
            UnitRecord rec = GameCanvas.loadUnitRecord(id);
            this.stats = new Hero();
            this.stats.load(3, id);
            this.gold = rec.gold;
            this.itemIds = rec.itemIds;
            this.itemChances = rec.itemChances;
            this.skillIds = rec.skillIds;
            this.skillChances = rec.skillChances;
            this.hasSkills = this.skillIds.length > 0;
            // Example: enemy type 7 uses sprite "U07" and type 12 uses "U12".
            this.spriteName = new StringBuffer().append(id < 10 ? "U0" : "U").append(id).toString();
        }
        this.name = this.stats.name;
        this.animator = new SpriteAnimator(this.spriteName);
        // count is the number of units on this side, starting at 1, and slot is this unit's index
        // starting at 0.
        int[] pos = BattleScreen.spawnPositions[side][count - 1][slot];
        this.setPosition(pos[0], pos[1]);
    }

    public void addTarget(Fighter target) {
        this.targets.addElement(target);
    }

    /** 为每个目标算出这次行动的结果 */
    public void confirmAction() {
        if (this.mode == 1) {
            // Mana is spent once per action, before the target loop, and is clamped at 0.
            // Sufficiency is not checked here.
            this.stats.currentMp -= this.currentSkill.manaCost;
            if (this.stats.currentMp < 0) {
                this.stats.currentMp = 0;
            }
        }
        for (int i = 0; i < this.targets.size(); i++) {
            Fighter t = (Fighter) this.targets.elementAt(i);
            // Each target's result fields are reset first, so values left from an earlier action
            // cannot be applied again.
            t.damage = 0;
            t.evaded = false;
            t.healAmount = 0;
            t.manaAmount = 0;
            t.rageAmount = 0;
            if (this.mode == 0) {
                // Damage is computed even when the target evades. The evaded flag carries the
                // outcome.
                t.evaded = roll(t.stats.getStat(6));
                t.damage = this.damageTo(t, 100);
            } else if (this.mode == 1) {
                SkillInfo skill = this.currentSkill;
                if (skill.enemyTarget) {
                    if (skill.power > 0) {
                        t.damage = this.damageTo(t, skill.power);
                    }
                    // Debuffs land only on side 1 targets and buffs only on side 0 targets,
                    // whoever casts.
                    if (skill.duration > 0 && t.side == 1) {
                        t.debuffActive = true;
                        t.debuffTurns = skill.duration;
                    }
                } else {
                    t.healAmount = skill.power;
                    t.manaAmount = skill.manaRestore;
                    // Only a positive heal revives, so a mana-only skill leaves the dead down.
                    if (t.dead && t.healAmount > 0) {
                        t.dead = false;
                    }
                    if (skill.duration > 0 && t.side == 0) {
                        if (skill.buffType == 0) {
                            t.buffActive = true;
                            t.buffTurns = skill.duration;
                        } else {
                            t.guardActive = true;
                            t.guardTurns = skill.duration;
                        }
                    }
                }
            } else {
                if (this.currentItem.scale == 100) {
                    // Full restore uses maximum HP and MP, counted as base plus equipment bonus.
                    t.healAmount = t.stats.baseMaxHp + t.stats.getBonusMaxHp();
                    t.manaAmount = t.stats.baseMaxMp + t.stats.getBonusMaxMp();
                } else {
                    t.healAmount = this.currentItem.hpRestore;
                    t.manaAmount = this.currentItem.mpRestore;
                }
                t.rageAmount = this.currentItem.rageGain;
            }
        }
    }

    private int damageTo(Fighter t, int percent) {
        // Example: attack 50 at 150% gives 75, and a buff raises it to 112. Defense 30 is halved
        // to 15 by a debuff, giving 97. A crit doubles this to 194, and guard halves it back to
        // 97. The result is never below 1.
        int attack = this.stats.getStat(3) * percent / 100;
        if (this.buffActive) {
            attack = attack * 3 / 2;
        }
        int defense = t.stats.getStat(5);
        if (t.debuffActive) {
            defense = defense / 2;
        }
        int dmg = attack - defense;
        if (roll(this.stats.getStat(4))) {
            dmg = dmg * 2;
        }
        if (t.guardActive) {
            dmg = dmg / 2;
        }
        if (dmg < 1) {
            dmg = 1;
        }
        return dmg;
    }

    private static boolean roll(int percent) {
        // nextInt can be negative, so % 100 gives -99..99 and abs maps it to 0..99. This makes
        // percent 0 never succeed and 100 always succeed.
        return Math.abs(random.nextInt() % 100) < percent;
    }

    /** 开始普攻或施法动画 */
    public void startAnim() {
        // Items use the cast sequence too, because any mode other than 0 gives phase 2.
        this.phase = this.mode == 0 ? 1 : 2;
        this.animator.setSequence(this.phase);
    }

    /** 普攻/施法动画正处在命中帧的第一拍 */
    public boolean isHitFrame() {
        return (this.phase == 1 || this.phase == 2) && this.animator.frameTick == 0 && this.animator.hasHitPart();
    }

    public void update() {
        // A fighter revived after falling leaves the fallen phase and goes back to standing.
        if (this.phase == 4 && !this.dead) {
            this.phase = 0;
        }
        // Phase 7 (entrance) plays sequence 5, and every other phase plays the sequence with its
        // own number.
        this.animator.setSequence(this.phase == 7 ? 5 : this.phase);
        // Standing (phase 0) never stops here and keeps looping through advanceFrame.
        if (this.phase != 0 && this.animator.isLastFrame()) {
            // 倒下的停在末帧, 其余动画放完回到站立
            if (this.phase != 4) {
                this.phase = 0;
                this.animator.setSequence(0);
            }
            return;
        }
        this.animator.advanceFrame();
    }

    public void endTurn() {
        this.targets.removeAllElements();
        this.currentSkill = null;
        this.currentItem = null;
    }

    public void release() {
        SpriteCache.releaseSprite(this.spriteName);
    }

    public int centerY() {
        // The centre is half the height above posY, so posY is the unit's feet.
        return this.posY - HEIGHT / 2;
    }

    public int halfWidth() {
        return WIDTH / 2;
    }

    public void paint(Graphics g) {
        this.animator.draw(g, this.posX + BattleScreen.shakeX, this.posY + BattleScreen.shakeY, 0);
    }
}
