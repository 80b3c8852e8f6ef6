package unnamed;

public class ScriptedEntity extends Item {
   public ScriptedEntity(int id,
                         String label,
                         String description,
                         int price,
                         int offsetX, int offsetY,
                         int maxCount,
                         int extra,
                         int value)
   {
      this.state = 0;
      this.id = id;
      this.name = label;
      this.description = description;
      this.price = price;
      this.hpRestore = offsetX;
      this.mpRestore = offsetY;
      if (this.hpRestore == 100 && this.mpRestore ==100) {
         this.scale = 100;
         this.hpRestore = 0;
         this.mpRestore = 0;
      }
      this.rageGain = maxCount;
      this.category = value;
   }
}
