package unnamed;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Runs inside the game's class loader: types a text with empty lines in TextPager's mode 2; answers whether it ends. */
public class PagerProbe implements Callable {

    public Object call() {
        TextPager pager = TextPager.getInstance();
        // An empty line in the middle and a trailing newline. The 200-render cap ends the loop
        // even if the pager never finishes, and the answer is then false.
        pager.setup("甲\n\n乙\n", Font.getDefaultFont(), 200, 100, 2);
        Graphics g = Image.createImage(200, 100).getGraphics();
        for (int i = 0; i < 200 && !pager.isFinished(); i++) {
            pager.render(g, 0, 0, 0, 0);
        }
        return new Boolean(pager.isFinished());
    }
}
