/*
 * A full-screen canvas that runs its own thread to process key input and drive repaints for the
 * current Layout. keyPressed and keyReleased write into a 100-entry ring buffer, and the run loop
 * drains it. Each press is routed to the screen's key handler or to the Layout, and a held key
 * repeats after 700 ms, then every 150 ms. About every 50 ms the loop repaints when the Layout is
 * dirty or in state 1, then ticks a BaseScreen. setScreen swaps Layouts and runs the leave and
 * enter callbacks in a fixed order, and the static paused flag diverts presses to dispatchKey and
 * stops repeats.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
        /**
         * Milliseconds since the held key was last delivered, compared against repeatDelay.
         */
        private int elapsed = 0;
        private int repeatDelay = 0;
        private boolean keyDown = false;
        private long lastTime;
        public Layout interfaceState = null;
        /**
         * Static, so pause and resume affect whichever screen is current.
         */
        private static boolean paused = false;
        private int lastKey = -50000;

        // ring buffer of key events: code and pressed (true) / released (false)
        private int[] keyCodes = new int[100];
        private boolean[] keyStates = new boolean[100];
        /**
         * Only the run thread advances readPos and only the key callbacks advance writePos;
         * volatile lets each thread see the other's updates, and equal positions mean nothing is
         * queued.
         */
        private volatile int readPos = 0;
        private volatile int writePos = 0;

        private boolean stopped = false;

        /**
         * Set on the first paint that has a Layout, and 0 until then.
         */
        public int screenWidth = 0;
        public int screenHeight = 0;

	public MainCanvas() {
		setFullScreenMode(true);
		// The thread starts in the constructor, so queued keys are processed as soon as the canvas
		// exists.
		startThread();
	} 
	
        public final void run() {
                lastTime = System.currentTimeMillis();
                while (!stopped) {
                        try {
                                int place;
                                // Drains every queued event in order before handling repeats and
                                // repaints.
                                while (readPos != writePos) {
                                        if (keyStates[readPos] == true) {
                                                keyDown = true;
                                                place = keyCodes[readPos];
                                                if (place == -123456) place = -6;
                                                if (place == -123456) place = -7;
                                                this.lastKey = place;
                                                // A new press restarts the repeat timer with the
                                                // longer initial delay.
                                                elapsed = 0;
                                                repeatDelay = 700;
                                                if (interfaceState != null) {
                                                        if (paused == false) {
                                                                // When not paused, presses go to an enabled
                                                                // BaseScreen key handler along with their game
                                                                // action, otherwise to the Layout's handleKey; when
                                                                // paused, they go to the Layout's dispatchKey.
                                                                if (interfaceState instanceof BaseScreen
                                                                                && ((BaseScreen) interfaceState).keyHandler.enabled) {
                                                                        int nKey = 0;
                                                                        try {
                                                                                // If getGameAction throws, nKey stays 0 and the raw
                                                                                // code is still delivered.
                                                                                nKey = getGameAction(place);
                                                                        } catch (Exception e) {
                                                                        }
                                                                        ((BaseScreen) interfaceState).keyHandler.handleKey(place, nKey);
                                                                } else {
                                                                        interfaceState.handleKey(place);
                                                                }
                                                        } else {
                                                                interfaceState.dispatchKey(place);
                                                        }
                                                        lastTime = System.currentTimeMillis();
                                                }
                                        } else {
                                                // Any release stops repeating, whichever key it was.
                                                keyDown = false;
                                        }
                                        readPos = (readPos+1) % 100;
                                }
                                // while a key is held, repeat it after the initial delay
                                if (keyDown == true) {
                                        // Adds the real time since the last cycle, which includes
                                        // the 50 ms sleep and the processing time.
                                        elapsed += (int)(System.currentTimeMillis() - lastTime);
                                        lastTime = System.currentTimeMillis();
                                        // Holding a key gives a first repeat at 700 ms, then one
                                        // every 150 ms until the key is released.
                                        if (elapsed >= repeatDelay) {
                                                if (interfaceState != null
                                                                && paused == false) {
                                                        // Repeats go through dispatchKey, which calls
                                                        // keyPressed on a non-BaseScreen Layout instead of
                                                        // handleKey.
                                                        dispatchKey(lastKey);
                                                }
                                                elapsed = 0;
                                                repeatDelay = 150;
                                        }
                                }
                                
                                if (interfaceState != null
                                                && (interfaceState.state == 1 || interfaceState.dirty)) {
                                        interfaceState.dirty = false;
                                        repaint();
                                        // serviceRepaints waits until paint has run, which keeps
                                        // painting in step with this loop.
                                        serviceRepaints();
                                }
                                Thread.sleep(50);
                                if (interfaceState instanceof BaseScreen) {
                                        ((BaseScreen) interfaceState).onTick();
                                }
                                
                        } catch (InterruptedException e) {
                                // An interrupt ends the loop; any other exception is swallowed, so
                                // one failing cycle does not stop the thread.
                                stopped = true;
                        } catch (Exception err) {
                        }
                }
        }
        
        public final void keyPressed(int i) {
                // Called on the UI thread; it stores the code and advances writePos, wrapping at
                // 100.
                keyCodes[writePos] = i;
                keyStates[writePos] = true;
                writePos = (writePos+1) % 100;
        }

        private void startThread() {
                stopped = false;
                Thread t = new Thread(this);
                t.start();
        }

        public final void keyReleased(int i) {
                keyCodes[writePos] = i;
                keyStates[writePos] = false;
                writePos = (writePos+1) % 100;
        }

        private void dispatchKey(int place) {
                int nKey = 0;
                if (interfaceState instanceof BaseScreen
                                && ((BaseScreen) interfaceState).keyHandler.enabled) {
                        try {
                                nKey = getGameAction(place);
                        } catch (Exception e) {
                        }
                        ((BaseScreen) interfaceState).keyHandler.handleKey(place, nKey);
                } else {
                        interfaceState.keyPressed(place);
                }
        }
        
	public final void paint(Graphics g) {
		if (interfaceState != null) {
			// Screen size is read once, on the first paint.
			if (screenWidth == 0) {
				screenWidth = getWidth();
				screenHeight = getHeight();
			}
                        interfaceState.paint(g);
		}
	} 

        public final synchronized void setScreen(Layout iface) {
                // Clears the held-key repeat and the pause flag so neither carries over to the new
                // screen.
                keyDown = false;
                paused = false;
                
                // Order: reset the new root, then leave, reset and deactivate the old screen,
                // activate the new one, swap, then enter, request a repaint and resume if the
                // screen is ready.
                if (iface instanceof BaseScreen) {
                        ((BaseScreen) iface).root.reset();
                }
                if (interfaceState instanceof BaseScreen) {
                        ((BaseScreen) interfaceState).onLeave();
                        ((BaseScreen) interfaceState).root.reset();
                        ((BaseScreen) interfaceState).setActive(false);
                }
                if (iface instanceof BaseScreen) {
                        ((BaseScreen) iface).setActive(true);
                }
                
                System.gc();
                interfaceState = iface;
                if (interfaceState instanceof BaseScreen) {
                        ((BaseScreen) interfaceState).onEnter();
                        ((BaseScreen) interfaceState).needsRepaint = true;
                        if (((BaseScreen) interfaceState).isReady()) {
                                ((BaseScreen) interfaceState).onResume();
                        }
                }
        }

        /**
         * Both methods only set the flag that the run loop reads.
         */
        public static void pause() {
                paused = true;
        }

        public static void resume() {
                paused = false;
        }
}
