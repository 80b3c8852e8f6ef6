/*
 * Builds a hero and an enemy Fighter and pins the random stats, crit and evasion, at 0 or 100. It
 * then calls confirmAction once per case and appends the resulting damage, evaded flag, heal
 * amount and MP to one string. The cases run in order on the same two fighters, so each case
 * inherits the stats the previous one left. endTurn runs before mode switches to skill and then to
 * item.
 */
package unnamed;

import java.util.concurrent.Callable;

/** Runs inside the game's class loader, in a battle: Fighter.confirmAction's results for set stats. */
public class FighterProbe implements Callable {

    public Object call() {
        Fighter hero = new Fighter(0, 0, 1, 0, false);
        Fighter enemy = new Fighter(1, 0, 1, 0, false);
        hero.stats.baseAttack = 16;        // attack
        hero.stats.baseCrit = 0;           // no crits
        enemy.stats.baseDefense = 6;       // defense
        enemy.stats.baseEvasion = 0;       // no evading
        hero.mode = 0;
        hero.addTarget(enemy);
        hero.confirmAction();
        StringBuffer answer = new StringBuffer("attack=").append(enemy.damage);
        hero.stats.baseCrit = 100;
        hero.confirmAction();
        answer.append(" crit=").append(enemy.damage);
        enemy.stats.baseEvasion = 100;
        hero.confirmAction();
        answer.append(" evaded=").append(enemy.evaded);
        enemy.stats.baseEvasion = 0;
        hero.stats.baseCrit = 0;
        // Evasion and crit were reset to 0 just above, so the guard is the only change from the
        // first attack.
        enemy.guardActive = true;
        hero.confirmAction();
        answer.append(" guarded=").append(enemy.damage);
        hero.endTurn();
        hero.mode = 1;
        hero.currentSkill = (SkillInfo) GameCanvas.classSkills[0][0].elementAt(2);  // 回春: heal 120, 8 MP
        // With the 8 MP skill this leaves the 25 MP that the mp= value expects.
        hero.stats.currentMp = 33;
        hero.addTarget(hero);
        hero.confirmAction();
        answer.append(" heal=").append(hero.healAmount).append(" mp=").append(hero.stats.currentMp);
        hero.endTurn();
        hero.mode = 2;
        hero.currentItem = GameCanvas.consumables[4];                               // 大还丹: full
        hero.addTarget(hero);
        hero.confirmAction();
        answer.append(" full=").append(hero.healAmount);
        return answer.toString();
    }
}
