/*
 * Holds one party member's or unit's stats and levels it up from experience. load fills the fields
 * from one of two sources: the per-class player table when cls is below 3, or a unit record
 * otherwise. addExperience calls load again for each level gained. Equipment bonuses are summed
 * from the shared GameCanvas.equipped array, indexed by type. The bonus getters return 0 when type
 * is -1, so record-loaded units get base stats only, and getStat exposes the values by a numeric
 * index.
 */
package unnamed;

public class Hero {
    /**
     * Static, so one value is shared by every Hero instance.
     */
    public static int money;
    public String name;
    public int type;
    public int level;
    public int currentHp;
    public int currentMp;
    public int experience;
    public int baseMaxHp;
    public int baseMaxMp;
    public int levelUpExperience;
    public int baseAttack;
    public int baseCrit;
    public int baseDefense;
    public int baseEvasion;
    public int rage = 0;
    public int maxRage = 100;
    boolean leveledUp = false;
    boolean maxedOut = false;

    /**
     * For cls below 3, lvl is the level passed to the player table. Otherwise lvl selects a unit
     * record and the level is read from that record. In both branches HP and MP start full.
     */
    public void load(int cls, int lvl) {
        if (cls < 3) {
            // type must be assigned before the bonus getters run below, because they index
            // GameCanvas.equipped by it.
            this.type = cls;
            this.level = lvl;
            StatBlock blk = GameCanvas.loadPlayer(cls, lvl, false);
            this.name = blk.label;
            this.baseMaxHp = blk.values[1];
            this.baseMaxMp = blk.values[2];
            this.levelUpExperience = blk.total;
            // Starting HP and MP include equipment bonuses, so the reload done on level-up also
            // refills them.
            this.currentHp = this.baseMaxHp + this.getBonusMaxHp();
            this.currentMp = this.baseMaxMp + this.getBonusMaxMp();
            this.experience = 0;
            this.baseAttack = blk.values[3];
            this.baseCrit = blk.values[9];
            this.baseDefense = blk.values[11];
            this.baseEvasion = blk.values[13];
        } else {
            // type -1 makes every bonus getter return 0, so this unit's stats carry no equipment
            // bonuses.
            this.type = -1;
            UnitRecord rec = GameCanvas.loadUnitRecord(lvl);
            this.level = rec.stats[0];
            this.name = rec.name;
            this.experience = rec.experience;
            this.baseMaxHp = rec.stats[1];
            this.baseMaxMp = rec.stats[2];
            this.currentHp = this.baseMaxHp;
            this.currentMp = this.baseMaxMp;
            this.baseAttack = rec.stats[4];
            this.baseCrit = rec.stats[9];
            this.baseDefense = rec.stats[11];
            this.baseEvasion = rec.stats[13];
        }
    }

    /**
     * Levels up while experience strictly exceeds the threshold, carrying the excess over.
     * Example: with threshold 100 and experience 90, adding 30 gives 120. The overflow is 20,
     * level rises by one, load resets experience, and experience is then set to 20. Exactly 100
     * would not level. leveledUp is cleared on every call, so it reports only this call.
     */
    public void addExperience(int amount) {
        this.leveledUp = false;
        this.experience += amount;
        while (this.experience > this.levelUpExperience) {
            int overflow = this.experience - this.levelUpExperience;
            this.level++;
            // Level is capped at 55; any further pass reloads level 55 and sets maxedOut.
            if (this.level > 55) {
                this.maxedOut = true;
                this.level = 55;
            }
            // reloading resets the counter, so the overflow is restored afterwards
            this.load(this.type, this.level);
            this.experience = overflow;
            this.leveledUp = true;
        }
    }

    /**
     * Index 0 is level, 1 current HP, 2 current MP, 3 attack, 4 crit, 5 defense, 6 evasion and 7
     * experience. Attack, crit and evasion include equipment bonuses; any other index returns 0.
     */
    public int getStat(int stat) {
        int result = 0;
        switch (stat) {
            case 0:
                result = this.level;
                break;

            case 1:
                result = this.currentHp;
                break;

            case 2:
                result = this.currentMp;
                break;

            case 3:
                result = this.baseAttack + this.getBonusAttack();
                break;

            case 4:
                result = this.baseCrit + this.getBonusCrit();
                break;

            case 5:
                result = this.baseDefense;
                break;

            case 6:
                result = this.baseEvasion + this.getBonusEvasion();
                break;

            case 7:
                result = this.experience;
                break;
        }

        return result;
    }

    /**
     * Sums evasionBonus over the hero's equipped slots, skipping empty ones. The other bonus
     * getters follow the same pattern with their own field.
     */
    public int getBonusEvasion() {
        if (this.type == -1) {
            return 0;
        }
        int bonus = 0;
        for (int i = 0; i < GameCanvas.equipped[this.type].length; i++) {
            if (GameCanvas.equipped[this.type][i] != null) {
                bonus += GameCanvas.equipped[this.type][i].evasionBonus;
            }
        }
        return bonus;
    }

    public int getBonusCrit() {
        if (this.type == -1) {
            return 0;
        }
        int bonus = 0;
        for (int i = 0; i < GameCanvas.equipped[this.type].length; i++) {
            if (GameCanvas.equipped[this.type][i] != null) {
                bonus += GameCanvas.equipped[this.type][i].critBonus;
            }
        }
        return bonus;
    }

    public int getBonusMaxMp() {
        if (this.type == -1) {
            return 0;
        }
        int bonus = 0;
        for (int i = 0; i < GameCanvas.equipped[this.type].length; i++) {
            if (GameCanvas.equipped[this.type][i] != null) {
                bonus += GameCanvas.equipped[this.type][i].mpBonus;
            }
        }
        return bonus;
    }

    public int getBonusMaxHp() {
        if (this.type == -1) {
            return 0;
        }
        int bonus = 0;
        for (int i = 0; i < GameCanvas.equipped[this.type].length; i++) {
            if (GameCanvas.equipped[this.type][i] != null) {
                bonus += GameCanvas.equipped[this.type][i].hpBonus;
            }
        }
        return bonus;
    }

    public int getBonusAttack() {
        if (this.type == -1) {
            return 0;
        }
        int bonus = 0;
        for (int i = 0; i < GameCanvas.equipped[this.type].length; i++) {
            if (GameCanvas.equipped[this.type][i] != null) {
                bonus += GameCanvas.equipped[this.type][i].attackBonus;
            }
        }
        return bonus;
    }
}
