/*
 * Holds shared layout metrics and a base set of empty input and paint handlers for subclasses to
 * override. The constructor binds to the shared screen host and derives line spacing and edit
 * padding from the default font. The helpers forward size, repaint and input locking to the host
 * when one is attached.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public class CanvasController
{
	public static int panAxis;
	public CanvasHost canvas;
	public static int gap=10;
	public static int focusIndex=1;
	public static int maxIndent=0;
	public static int scrollStep=2;
	public boolean repaintPending=true;
	public int mode;
	public static int keyUp=1;
	public static int fontSize=7;
	public static int spriteSize=12;
	public static final int[] fontSizes={7,9};
	public static int baseSize;
	public static int versionMajor=0, versionMinor=0, versionPatch=5;
	public void onSoftKey(int key){}
	public CanvasController()
	{
		canvas=UiUtil.screen;
		mode=0;
		// Base size is the default font height plus 3, and line spacing adds 2 more, so a 12-pixel
		// font gives 15 and 17.
		baseSize=BaseScreen.defaultStyle.getHeight()+3;
		UiUtil.lineSpacing= baseSize + 2;
		// edit field padding depends on the build's target platform
			TextInput.padding= !"nokia60".equals("siemens") && !"nokia60".equals("nokia60")?4:0;
			if("nokia60".equals("siemens"))TextInput.padding=2;		
	}
	public void onKeyPressed(int key){}
	
	public synchronized void paintContent(javax.microedition.lcdui.Graphics g){}
	


	public void onKeyRepeated(int key){}
	public void tick(){}
	public void onVisibilityChanged(boolean visible){}
	public void refreshScreen(){}
	
//this method maps keycodes to gameactions
	public final int mapGameAction(int c)
	{
		int ret=0;
		if(canvas!=null)
		{
			try{
			// Any exception from the host yields 0, the same result as having no host.
			ret=canvas.getGameAction(c);
			// digit keys 2, 4, 5, 6, 8 and the soft keys yield no game action
			boolean res = c==Canvas.KEY_NUM2||c==Canvas.KEY_NUM8||c==Canvas.KEY_NUM5|| c==Canvas.KEY_NUM6|| c==Canvas.KEY_NUM4||c==-6||c==-7;
			if(res)ret=0;
			}catch(Exception ex){ret=0;}
		}
		return ret;
	}	
	/**
	 * Each size getter reports -1 when no host is attached.
	 */
	public int getCanvasWidth(){return canvas!=null?canvas.screenWidth:-1;}
	public int getCanvasHeight(){return canvas!=null?canvas.screenHeight:-1;}
	public int getWidth(){return canvas!=null?canvas.screenWidth:-1;}
	public int getHeight(){return canvas!=null?canvas.screenHeight:-1;}
	public void requestRepaint(){repaintPending = true;}

	public final void serviceRepaints2()
	{
		if(canvas!=null)canvas.serviceRepaints();
	}
	final public void pauseCanvas(){if(canvas!=null)canvas.lockInput();}
	final public void resumeCanvas(){if(canvas!=null)canvas.unlockInput();}

	

	
}
