package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obrora.app.WidgetController;

/**
 * The inital splash screen 
 * 
 *
 */
public final class SplashScreen extends BaseScreen implements Runnable {
    
    /* Next screen to display */
    private String nextScreen;
    
    /* If the app is finished loading or not */
    private boolean finished;
    
    /**
     * Create the splash screen
     */
    public SplashScreen(WidgetController controller, String id, ItemMatcher labelMatcher, 
            Image point, String screen, int splashStyle) {
        
        super(controller, id);
        this.nextScreen = screen;
        this.finished = false;
        
        setBackgroundColor(0xBDDBFA);
        
        ImageSprite view = new ImageSprite("", true, true);
        // The image spans the full width and four fifths of the height plus 10. For example, a
        // 320-pixel-high screen gives (320 / 5) * 4 + 10 = 266.
        view.setSize(getDisplayWidth(), getDisplayHeight() / 5 * 4 + 10);
        view.setLayout(-1, -2);
        view.setFrames(new Image[] {ImageLoader.loadImage("/res/splash.png", false)});
        
        addComponent(view);
    }
    
    
    /**
     * Continue from the splash screen
     */
    public final synchronized void continueToHome() {
        // Setting this ends the refresh loop in run.
        finished = true;
        // Screens narrower than 176 or shorter than 200 pixels never reach the next screen. The
        // URL is opened and the app exits instead.
        if (getDisplayWidth() >= 176 && getDisplayHeight() >= 200) {
            controller.navigate(nextScreen);
        } else {    /* If small screen */
            try {
                String url = "http://mobile.example/m/widgets/home.php";
                
                /* Open the app */
                System.out.println("Opening " + url);
                controller.openUrl(url, false);
                controller.exitApp();
            } catch (Exception e) {
                controller.exitApp();
            }
        }
    }
    
    
    /**
     * @see BaseScreen#handleKey(int)
     */
    public final void handleKey(int keyCode) {
        // Local key handling runs before the key reaches the superclass dispatch.
        onKey(keyCode);
        super.dispatchKey(keyCode);
    }
    
    
    /**
     * Run the thread which refreshes the screen until loading progress has finished
     */
    public final void run() {
        // Repaints every 500 ms so status changes show while loading continues elsewhere.
        while (!finished) {
            refresh();
            try {
                Thread.sleep(500);
            } catch (Exception e) {}
        }
    }
    
    
    /**
     * Add custom graphics to the surface 
     * 
     * @see BaseScreen#paint(Graphics)
     */
    public final void paint(Graphics g) {
        super.paint(g);
        
        g.setColor(0x00A0A0A0);
        g.setFont(font);    
       
        /* Draw the initial wait text */
        if (status.startsWith("Initial")) {
            // Centred as half the screen width minus half the text width, one small-font row plus
            // margins above the bottom edge.
            g.drawString("[ This may take a while ]", (getDisplayWidth() / 2) - (font.stringWidth("[ This may take a while ]") / 2), getDisplayHeight() - 3 - (font.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
        }
       
        
        /* Draw the status */
        g.setColor(0x00FFFFFF);
        g.setFont(largeFont);
        // While the "Initial" hint is drawn, the status is raised by two large-font rows so it
        // stays above the hint.
        g.drawString(status, getDisplayWidth() / 2 - (largeFont.stringWidth(status) / 2), getDisplayHeight() - 3 - (largeFont.getHeight() + 3) * (status.startsWith("Initial") ? 2 : 1), Graphics.TOP | Graphics.LEFT);
    }
}
