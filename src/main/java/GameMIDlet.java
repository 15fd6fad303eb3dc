/*
 * MIDlet entry point. The constructor keeps the first constructed MIDlet in a static field, gets
 * the Display for it, and shows a new BrickGameCanvas built with that instance. The lifecycle
 * callbacks do nothing except clear the stored instance on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {
    private static Display display;          // Canvas显示窗口
    private static GameMIDlet instance = null;
    private static BrickGameCanvas gameCanvas;      // 游戏画布对象

    /**
     * 构造函数，初始化游戏
     */
    public GameMIDlet() {
        // A later constructed MIDlet reuses the first instance for both the display and the
        // canvas.
        if (instance == null) {
            instance = this;
        }
        display = Display.getDisplay(instance);       // 获取当前显示窗口
        gameCanvas = new BrickGameCanvas(instance);   // 创建游戏画布
        display.setCurrent(gameCanvas);               // 设置当前显示为游戏画布
    }

    /**
     * 销毁应用程序，清空实例
     */
    public void destroyApp(boolean unconditional) {
        instance = null;
    }

    /**
     * 暂停应用程序，目前无特别操作
     */
    public void pauseApp() {
    }

    /**
     * 启动应用程序，目前无特别操作
     */
    public void startApp() throws MIDletStateChangeException {
    }
}
