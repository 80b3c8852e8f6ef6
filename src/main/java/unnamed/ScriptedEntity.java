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
      this.label = label;
      this.description = description;
      this.price = price;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      if (this.offsetX == 100 && this.offsetY ==100) {
         this.scale = 100;
         this.offsetX = 0;
         this.offsetY = 0;
      }
      this.maxCount = maxCount;
      this.value = value;
   }
}
