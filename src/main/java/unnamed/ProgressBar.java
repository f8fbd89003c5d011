/*
 * Draws a filled, framed bar of width fillWidth, centred in the component. The second constructor
 * sets fillWidth to -1, and paint draws nothing for that.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends UiComponent {
	private int fillWidth;

	public ProgressBar(Theme theme, int width, int height, int barWidth) {
		// Height is fixed at 5, and the bar is 3 pixels narrower than barWidth.
		super(width, 5);
		this.style = theme;
		this.fillWidth = barWidth - 2 - 1;
	}

	public ProgressBar(int width, int height) {
		super(width, height);
		this.style = null;
		this.fillWidth = -1;
	}

	public final void paint(Graphics g, int x, int y, byte mode) {
		if (this.fillWidth >= 0) {
			x += (this.width - this.fillWidth) / 2;
			++y;
			g.setColor(this.style.colorSelection);
			g.fillRect(x, y, this.fillWidth, this.height - 2);
			g.setColor(this.style.colorText);
			g.drawRect(x, y, this.fillWidth, this.height - 2);
		}
	}

	public final boolean isFocusable() {
		return false;
	}

	public final int measureSize(int action) {
		return action;
	}

	public final int getMinWidth() {
		return 15;
	}

	/**
	 * Shrinks the component to maxWidth, keeping the bar's proportion: width 100, bar 57 and max
	 * 50 give bar 28 and width 50. A component no wider than maxWidth is unchanged.
	 */
	public final void onKey(int maxWidth) {
		if (this.width <= maxWidth) {
			return;
		}

		this.fillWidth = this.fillWidth * maxWidth / this.width;
		this.width = maxWidth;
	}

	public final int getThirdWidth() {
		return 4;
	}
}
