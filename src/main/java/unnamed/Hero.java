package unnamed;

public class Hero {
    public static int instanceCount;
    public String name;
    public int type;
    public int level;
    public int screenX;
    public int screenY;
    public int tickCounter;
    public int baseAttack;
    public int baseDefense;
    public int ticksPerLevel;
    public int baseHp;
    public int baseMp;
    public int baseSpeed;
    public int baseLuck;
    public int experience = 0;
    public int maxExperience = 100;
    boolean leveledUp = false;
    boolean maxedOut = false;

    public void load(int cls, int lvl) {
        if (cls < 3) {
            this.type = cls;
            this.level = lvl;
            StatBlock blk = GameCanvas.loadPlayer(cls, lvl, false);
            this.name = blk.label;
            this.baseAttack = blk.values[1];
            this.baseDefense = blk.values[2];
            this.ticksPerLevel = blk.total;
            this.screenX = this.baseAttack + this.getBonusAttack();
            this.screenY = this.baseDefense + this.getBonusHp();
            this.tickCounter = 0;
            this.baseHp = blk.values[3];
            this.baseMp = blk.values[9];
            this.baseSpeed = blk.values[11];
            this.baseLuck = blk.values[13];
        } else {
            this.type = -1;
            UnitRecord rec = GameCanvas.loadFrame(lvl);
            this.level = rec.stats[0];
            this.name = rec.name;
            this.tickCounter = rec.tick;
            this.baseAttack = rec.stats[1];
            this.baseDefense = rec.stats[2];
            this.screenX = this.baseAttack;
            this.screenY = this.baseDefense;
            this.baseHp = rec.stats[4];
            this.baseMp = rec.stats[9];
            this.baseSpeed = rec.stats[11];
            this.baseLuck = rec.stats[13];
        }
    }

    public void addTicks(int amount) {
        this.leveledUp = false;
        this.tickCounter += amount;
        while (this.tickCounter > this.ticksPerLevel) {
            int overflow = this.tickCounter - this.ticksPerLevel;
            this.level++;
            if (this.level > 55) {
                this.maxedOut = true;
                this.level = 55;
            }
            // reloading resets the counter, so the overflow is restored afterwards
            this.load(this.type, this.level);
            this.tickCounter = overflow;
            this.leveledUp = true;
        }
    }

    public int getStat(int stat) {
        int result = 0;
        switch (stat) {
            case 0:
                result = this.level;
                break;

            case 1:
                result = this.screenX;
                break;

            case 2:
                result = this.screenY;
                break;

            case 3:
                result = this.baseHp + this.getBonusSpeed();
                break;

            case 4:
                result = this.baseMp + this.getBonusDefense();
                break;

            case 5:
                result = this.baseSpeed;
                break;

            case 6:
                result = this.baseLuck + this.getBonusMp();
                break;

            case 7:
                result = this.tickCounter;
                break;
        }

        return result;
    }

    public int getBonusMp() {
        if (this.type == -1) {
            return 0;
        }
        int bonus = 0;
        for (int i = 0; i < GameCanvas.equipped[this.type].length; i++) {
            if (GameCanvas.equipped[this.type][i] != null) {
                bonus += GameCanvas.equipped[this.type][i].critRate;
            }
        }
        return bonus;
    }

    public int getBonusDefense() {
        if (this.type == -1) {
            return 0;
        }
        int bonus = 0;
        for (int i = 0; i < GameCanvas.equipped[this.type].length; i++) {
            if (GameCanvas.equipped[this.type][i] != null) {
                bonus += GameCanvas.equipped[this.type][i].hitRate;
            }
        }
        return bonus;
    }

    public int getBonusHp() {
        if (this.type == -1) {
            return 0;
        }
        int bonus = 0;
        for (int i = 0; i < GameCanvas.equipped[this.type].length; i++) {
            if (GameCanvas.equipped[this.type][i] != null) {
                bonus += GameCanvas.equipped[this.type][i].maxUses;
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
                bonus += GameCanvas.equipped[this.type][i].cooldown;
            }
        }
        return bonus;
    }

    public int getBonusSpeed() {
        if (this.type == -1) {
            return 0;
        }
        int bonus = 0;
        for (int i = 0; i < GameCanvas.equipped[this.type].length; i++) {
            if (GameCanvas.equipped[this.type][i] != null) {
                bonus += GameCanvas.equipped[this.type][i].accuracy;
            }
        }
        return bonus;
    }
}
