/*
 * Shows a non-focusable countdown as minutes and seconds, inside the theme's pointer-action frame
 * when one exists. Its size is fixed at construction from the font and the frame insets, and the
 * caller polls tick, repainting when it reports a change.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Countdown extends UiComponent {
	private int secondsLeft;
	private String text;
	private Font font;
	private int color;
	private long lastTick;

	/**
	 * Negative seconds are clamped to zero. Width is the initial text plus one extra "0" and 2
	 * pixels, widened by the frame's side insets; height is the font height plus the frame's top
	 * and bottom insets plus 2.
	 */
	public Countdown(Theme theme, int seconds) {
		this.font = defaultFont;
		this.color = 12919341;
		if (seconds < 0) {
			seconds = 0;
		}

		this.style = theme;
		this.secondsLeft = seconds;
		this.text = formatTime(this.secondsLeft);
		this.lastTick = System.currentTimeMillis();
		this.height = this.font.getHeight();
		this.width = this.font.stringWidth(this.text) + this.font.stringWidth("0") + 2;
		if (theme.pointerAction != null) {
			this.width += theme.pointerAction.getLeftInset() + theme.pointerAction.getRightInset();
			this.height += theme.pointerAction.getBottomInset() + theme.pointerAction.getTopInset() + 2;
		}

	}

	/**
	 * Minutes are zero-padded to at least two digits and seconds to exactly two, so 125 gives
	 * "02:05" and 6000 gives "100:00".
	 */
	private static String formatTime(int totalSeconds) {
		int seconds = totalSeconds % 60;
		int minutes = totalSeconds / 60;
		String secondsText = String.valueOf(seconds);
		String minutesText = String.valueOf(minutes);
		if (minutesText.length() == 1) {
			minutesText = "0" + minutesText;
		}

		if (secondsText.length() == 1) {
			secondsText = ":0" + secondsText;
		} else {
			secondsText = ":" + secondsText;
		}

		secondsText = minutesText + secondsText;
		return secondsText;
	}

	public final void paint(Graphics g, int x, int y, byte mode) {
		int innerWidth = this.width - 2 - 1;
		++x;
		g.setFont(this.font);
		g.setColor(this.color);
		if (this.style.pointerAction != null) {
			++y;
			this.style.pointerAction.paintSized(g, x, y, innerWidth, this.height - 2);
			y += this.style.pointerAction.getTopInset();
			++x;
		}

		x += (innerWidth - this.font.stringWidth(this.text)) / 2;
		y += this.font.getHeight();
		g.drawString(this.text, x, y, 36);
	}

	/**
	 * Returns 1 once the count has reached zero, 2 when at least a second has passed and the text
	 * was rebuilt, and otherwise 0. Only whole elapsed seconds are subtracted, so a 2500 ms gap
	 * takes off 2, and the result is clamped at zero.
	 */
	public final int tick() {
		if (this.secondsLeft == 0) {
			return 1;
		} else {
			long now = System.currentTimeMillis();
			if (now - this.lastTick >= 1000L) {
				this.secondsLeft = (int)((long)this.secondsLeft - (now - this.lastTick) / 1000L);
				if (this.secondsLeft < 0) {
					this.secondsLeft = 0;
				}

				this.text = formatTime(this.secondsLeft);
				this.lastTick = System.currentTimeMillis();
				return 2;
			} else {
				return 0;
			}
		}
	}

	public final boolean isFocusable() {
		return false;
	}

	public final int measureSize(int action) {
		return action;
	}

	public final int getMinWidth() {
		return 12;
	}

	public final int getThirdWidth() {
		return this.width;
	}
}
