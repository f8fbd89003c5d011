/*
 * A full-screen MIDP canvas that runs its own loop thread and passes key input to whichever
 * controller is current. keyPressed and keyReleased record events in a 100-slot ring buffer. The
 * loop thread drains that buffer, handles presses, auto-repeats a held key, repaints when needed,
 * sleeps 50 ms and ticks the screen. setScreen swaps controllers. A static lock flag sends presses
 * to onKeyPressed instead of onSoftKey and stops repeats.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class CanvasHost extends Canvas implements Runnable {

    private boolean keyDown = false;
    
    /**
     * Time a key has been held since its last press or repeat, checked against repeatDelay: 700 ms
     * after a fresh press, then 300 ms after each repeat.
     */
    private int heldMillis;
    private int repeatDelay;
    
    private long lastTickTime;
    
    public CanvasController currentScreen = null;
    private static boolean inputLocked = false;
    
    private int lastKeyCode = -50000;
    
    /**
     * Ring buffer shared by two threads: the key callbacks advance only queueTail and the loop
     * advances only queueHead, so equal indexes mean empty. Both wrap modulo 100.
     */
    private int[] keyQueue = new int[100];
    private boolean[] keyStates = new boolean[100];
    private volatile int queueHead = 0;
    private volatile int queueTail = 0;

    private Thread loopThread;
    
    private boolean stopped = false;
    
    public int screenWidth = 0;
    public int screenHeight = 0;

    public CanvasHost() {
        setFullScreenMode(true);
        loopThread = new Thread(this);
        loopThread.start();
        currentScreen = null;
    }

    public final void run() {
                   
        lastTickTime = System.currentTimeMillis();
        
        while (!stopped) {
            try {
                while (queueHead != queueTail) {
                    if (keyStates[queueHead]) {
                        keyDown = true;
                        try { handleKey(keyQueue[queueHead]); } catch (Exception ex) {} // a key whose handler throws is dropped
                    } else {
                        keyDown = false;
                    }
                    queueHead = (queueHead + 1) % 100;
                }
                
                // While a key is held, repeat it after the initial delay and then every 300 ms
                if (keyDown) {
                    // Example: a key pressed at t=0 builds up about 50 ms per pass until
                    // heldMillis reaches 700, when one repeat fires. From then on one fires
                    // roughly every 300 ms until a release clears keyDown.
                    heldMillis = (int) ((long) heldMillis + 
                            (System.currentTimeMillis() - lastTickTime));
                    
                    lastTickTime = System.currentTimeMillis();
                    
                    if (heldMillis >= repeatDelay) {
                        if (currentScreen != null && !inputLocked) {
                            repeatKey(lastKeyCode);
                        }

                        heldMillis = 0;
                        repeatDelay = 300;
                    }
                }
                
                CanvasController screen;
                // Reads currentScreen once, so the check and the repaint use the same controller
                // even if setScreen runs meanwhile.
                if ((screen = currentScreen) != null && (screen.mode == 1 || screen.repaintPending)) {
                    screen.repaintPending = false;
                    repaint();
                    // Blocks until paint has finished, so a frame is fully drawn before the sleep
                    // and the tick.
                    serviceRepaints();
                }

                Thread.sleep(50L);
                
                if (currentScreen != null) {
                    currentScreen.tick();
                }
            } catch (InterruptedException ex) {
                // Only an interrupt ends the loop; any other exception is swallowed and the next
                // pass runs as usual.
                stopped = true;
            } catch (Exception ex) {}
        }
    }

    /**
     * Runs on the platform event thread and only appends to the queue; the loop thread does the
     * handling.
     */
    public final void keyPressed(int code) {
        keyQueue[queueTail] = code;
        keyStates[queueTail] = true;
        queueTail = (queueTail + 1) % 100;
    }

    public final void keyReleased(int code) {
        keyQueue[queueTail] = code;
        keyStates[queueTail] = false;
        queueTail = (queueTail + 1) % 100;
    }
 
    private void handleKey(int key) {
        if (key == -123456) {
            key = -6;
        }
        if (key == -123456) {
            key = -7;
        }
        lastKeyCode = key;
        heldMillis = 0;
        // Each new press restarts the hold timer with the longer first delay.
        repeatDelay = 700;
        
        if (currentScreen != null) {
            if (!inputLocked) {
                if (currentScreen instanceof BaseScreen) {
                    int gameAction = 0;
                    // While the popup menu is dirty it takes the key with its game action (0 if
                    // getGameAction throws), and the screen does not see the key.
                    if (((BaseScreen) currentScreen).popupMenu.dirty) {
                        try {
                            gameAction = getGameAction(key);
                        } catch (Exception ex) {}

                        ((BaseScreen) currentScreen).popupMenu.handleKey(key, gameAction);
                        // Resetting here means the time spent in the handler does not count toward
                        // the auto-repeat delay.
                        lastTickTime = System.currentTimeMillis();
                        return;
                    }
                }
                currentScreen.onSoftKey(key);
            } else {
                currentScreen.onKeyPressed(key);
            }
            
            lastTickTime = System.currentTimeMillis();
        }
    }

    public final void paint(Graphics g) {
        if (currentScreen == null) {
            return;
        }

        // Dimensions are cached on the first paint that has a current screen.
        if (screenWidth == 0) {
            screenWidth = getWidth();
            screenHeight = getHeight();
        }
        
        currentScreen.paintContent(g);
    }

    /**
     * Resets key and lock state, resumes panels, tells the old screen it is hidden and the new one
     * it is visible, then installs the new screen. The pending flag makes the loop repaint it on
     * its next pass.
     */
    public final synchronized void setScreen(CanvasController newScreen) {
        keyDown = false;
        inputLocked = false;
        
        if (newScreen instanceof BaseScreen) {
            ((BaseScreen) newScreen).mainPanel.resume();
        }

        if (currentScreen instanceof BaseScreen) {
            ((BaseScreen) currentScreen).hidePanel();
            ((BaseScreen) currentScreen).mainPanel.resume();
            
        }
        if (currentScreen != null) {
            currentScreen.onVisibilityChanged(false);
        }
        newScreen.onVisibilityChanged(true);
        
        System.gc();
        currentScreen = newScreen;

        currentScreen.refreshScreen();
        currentScreen.repaintPending = true;
        if (currentScreen instanceof BaseScreen) {
            // A screen that opens with a dialog showing pauses its canvas right away.
            if (((BaseScreen) currentScreen).isDialogOpen()) {
                ((BaseScreen) currentScreen).pauseCanvas();
            }
        }
    }

    /**
     * Static, so the lock applies to whichever screen is current; setScreen clears it.
     */
    public static void lockInput() {
        inputLocked = true;
    }

    public static void unlockInput() {
        inputLocked = false;
    }
    
    /**
     * Uses the same popup routing as handleKey. The loop calls it only when a screen is set and
     * input is unlocked.
     */
    private void repeatKey(int code) {
        if (currentScreen instanceof BaseScreen) {
            int gameAction = 0;
            if (((BaseScreen) currentScreen).popupMenu.dirty) {
                try {
                    gameAction = getGameAction(code);
                } catch (Exception ex) { }
                ((BaseScreen) currentScreen).popupMenu.handleKey(code, gameAction);
                return;
            }
        }
        currentScreen.onKeyRepeated(code);
    }
}
