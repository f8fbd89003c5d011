/*
 * Wraps text to the field width in lowercase, with the stored lowercase prefix put in front, and
 * sets the height from the number of wrapped lines. In paint, a line that starts with the prefix
 * draws the prefix in style 0 and the rest in textStyle, shifted right by prefix length times
 * glyphScale. Other lines are drawn wholly in textStyle, one glyphHeight apart.
 */
package unnamed;

public final class AutoCompleteField extends TextArea
{
	private String prefix = "";
	private int cursor = 0;
	private int textStyle = 3;

	public final void setPrefix(String s)
	{
		prefix = Decoder.toLowerCase(s);
	}

	public final void applyLayout()
	{
		if (lines == null)
			setHeight(Utils.titleHeight);
		else
			setHeight(Painter.glyphHeight * lines.length + 3);
	}

	public final void paint(Painter g)
	{
		if (isEnabled() && lines != null)
		{
			int i = 0;
			int j = -Painter.glyphHeight + 2;
			for (i = 0; i < lines.length; i++)
				if (lines[i].startsWith(prefix))
				{
					g.drawPixelText(prefix, 0, j, 20, 0);
					if (lines[i].length() == prefix.length())
					{
						j += Painter.glyphHeight;
						continue;
					}
					int k = 0 + prefix.length() * Painter.glyphScale;
					g.drawPixelText(lines[i].substring(prefix.length()), k, j, 20, textStyle);
					j += Painter.glyphHeight;
				}
				else
				{
					g.drawPixelText(lines[i], 0, j, 20, textStyle);
					j += Painter.glyphHeight;
				}

		}
	}

	public final String replaceText(String s)
	{
		String s1 = super.replaceText(s);
		// An empty argument leaves the wrapped lines and the height as they were; only the base
		// class sees it.
		if (s.length() > 0)
		{
			lines = Utils.wrapText(Decoder.toLowerCase((new StringBuffer()).append(prefix).append(s).toString()),
					new TextFont(), getWidth());
			applyLayout();
		}
		return s1;
	}
}
