package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import mee.GameMIDlet;

/**
 * Stand-in for the SMS billing screen. The real screen belongs to an OUTSIDE billing service
 * (it sends a paid SMS); that service is not part of this project and is not present here.
 * This stand-in only shows the offer's text with 确定/返回 and always answers "not paid":
 * 确定 -> 1 (the SMS was not sent), 返回 -> 3 (cancelled); then it returns to the game canvas.
 * result: -1 = waiting, 2 or 5 = paid, any other value = not paid. Nothing here ever sets a paid
 * value; only a test's own code may assign one to the public static field.
 */
public class Dialog extends Form implements CommandListener {
    public static int result = -1;

    private Display display;
    private GameCanvas canvas;
    private Command okCommand = new Command("确定", Command.OK, 1);
    private Command backCommand = new Command("返回", Command.BACK, 1);

    public Dialog(GameMIDlet midlet, Display display, GameCanvas canvas, int type, int price, String tip,
                  int count, int extra) {
        super("");
        this.display = display;
        this.canvas = canvas;
        this.append(tip);
        this.addCommand(this.okCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    /** 每次打开时重新等待回答 */
    public void init() {
        result = -1;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == this.okCommand) {
            result = 1;
        } else {
            result = 3;
        }
        this.display.setCurrent(this.canvas);
    }
}
