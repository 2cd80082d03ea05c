import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game loop: each frame while the view is shown it reads the input and has the frame painted.
 */
public final class GameLoop implements Runnable {
    public static Display display;
    // Set for each frame that paint is to draw; paint clears it.
    public static boolean needsRender;

    /** 1: the view is hidden, 3: shown, 4: its size changed. */
    public static void setState(int state) {
        GameView.hidden = state == 1;
        // A new size may bring a new screen: the next paint takes its Graphics.
        if (state == 4) GameView.renderer = null;
    }

    /** Draws the frame: the game's scenes are not part of this project, so it clears the screen. */
    public static void renderFrame() {
        GraphicsContext gfx = GameView.renderer;
        Graphics g = gfx.graphics;
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        gfx.setClip(0, 0, GameView.width, GameView.height);
        g.setColor(0);
        g.fillRect(0, 0, GameView.height, GameView.width);
    }

    public final void run() {
        while (GameView.active) {
            if (GameView.hidden) {
                GameView.resetInputState();
            } else {
                GameView.updateInput();
                needsRender = true;
                // The host takes the repaint area from the view's 400x240 size: ask for the
                // portrait screen.
                GameView view = GameView.instance;
                view.repaint(0, 0, view.getHeight(), view.getWidth());
                view.serviceRepaints();
            }
            try {
                Thread.sleep(40L);
            } catch (InterruptedException e) {
            }
        }
    }
}
