/*
 * Builds an item with state 0 from the constructor values; a restore pair of 100 HP and 100 MP is
 * stored as a scale of 100 instead.
 */
package unnamed;

public class ScriptedEntity extends Item {
   public ScriptedEntity(int id,
                         String name,
                         String description,
                         int price,
                         int hpRestore, int mpRestore,
                         int rageGain,
                         int extra,
                         int category)
   {
      this.state = 0;
      this.id = id;
      this.name = name;
      this.description = description;
      this.price = price;
      this.hpRestore = hpRestore;
      this.mpRestore = mpRestore;
      // When both restores are exactly 100, both are zeroed and scale is set to 100.
      if (this.hpRestore == 100 && this.mpRestore ==100) {
         this.scale = 100;
         this.hpRestore = 0;
         this.mpRestore = 0;
      }
      this.rageGain = rageGain;
      this.category = category;
   }
}
