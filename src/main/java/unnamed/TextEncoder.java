package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Multi-line text control that renders wrapped text with inline smiley images.
 */
public final class TextEncoder extends Control
{
	private TextListener listener;
	
	private Vector lines = new Vector();
	public int styleIndex = 0;
	private int color = 0;	
	private String text = "";
	public String title = null;
	private Image[] lineImages = null;
	private int[] lineWidths = null;
	private boolean rendered = false;
	private int idleTicks = 0;
	public int indent = 0;
	

	public Image icon = null;
	public int spacing = 0;
	public String hint = null;
	public String tooltip = null;
	public byte[] data = null;
	public String name = null;
	public static int[] prevLinePixels = null;
	public static int headerRows;
	public static int indentWidth;
	public static int stride;
	private static StringBuffer buffer = null;	
	private static int[] pixelBuffer = null;

	
	/**
	 * Creates the control with the given width; the other arguments are ignored.
	 */
	public TextEncoder(int x, int y, int width, int height)
	{
		super(0, 0, width, 0);
		selectable = true;
		selected = 0;
	}

	/**
	 * Initializes the string buffer for text processing.
	 */
	public static void initBuffer()
	{
		buffer = new StringBuffer();
		buffer.ensureCapacity(256);
	}

	/**
	 * Converts string to lowercase with Cyrillic support.
	 */
	public static synchronized String normalizeCase(String source)
	{
		int c = 0;
		int len = source.length();
		int b = 0;
		buffer.setLength(b);
		source = source.toLowerCase();
		for (b = 0; b < len; b++)
		{
			c = source.charAt(b);
			
			// Handle Cyrillic conversion
			if (c >= 1040 && c <= 1071)
				c += 32;
			
			if (c == 1025)
				c = 1105;
				
			// Append character
			buffer.append((char) c);
		}
		
		return buffer.toString();
	}

	/**
	 * Converts character to uppercase with Cyrillic support.
	 */
	public static char toUpperChar(char c)
	{
		// Handle Cyrillic range
		if (c >= 1072 && c <= 1103)
			c = (char) (c - 32);

		// Handle Latin range
		if (c >= 97 && c <= 122)
			c = (char) (c - 32);

		return c;
	}

	/**
	 * Sets text content with the default style, one line per newline.
	 */
	public final void setText(String value)
	{
		
		styleIndex = 0;
		text = value;
		lines = new Vector();
		
		value = value + '\n';
		int count = 0;
		int start = 0;
		
		// Split by newlines
		for (; value.indexOf('\n', start) != -1;
		     start = value.indexOf('\n', start) + 1)
		{
			lines.addElement(value.substring(start, value.indexOf('\n', start)));
			count += Painter.glyphHeight + 1;
		}

		// Set adjusted content height
		setHeight(count);		
	}


	/**
	 * Sets text content with specific style.
	 */
	public final void setTextWithStyle(String content, int style)
	{
		
		text = content;
		lines = new Vector();
		
		// Normalize case and wrap text
		String processed = normalizeCase(text);
		wrapText(processed);
		styleIndex = style;
	}

	/**
	 * Returns current text content.
	 */
	public final String getText()
	{
		return text;
	}
	
	/**
	 * Wraps text into lines, processing smileys and indentation.
	 */
	private void wrapText(String content)
	{
		String lineText = null;
		int c = 0;
		int lineStart = 0;
		int currentWidth = 0;
		int totalHeight = 0;
		int lineNumber = 1;
		
		// Process smileys
		content = Smileys.encodeSmileys(content);		
		// Normalize case
		String processed = normalizeCase(content);		
		// Apply indentation rules
		if (indent < 0 || indent > CanvasController.maxIndent)
			indent = 0;		
		// Calculate initial width
		currentWidth = indent == 0 ? 0 : indentWidth;		
		// Process each character
		for (int i = 0; i < processed.length(); i++)
		{
			// Determine character width
			c = (int) processed.charAt(i) < 32 ? Smileys.imageSize + 2 : Painter.glyphScale;
			// Check for line break
			if (currentWidth + c >= getWidth() + 1)
			{
				// Extract line text
				lineText = processed.substring(lineStart, i);
				int height = Smileys.containsSmiley(lineText) ? Smileys.imageHeight > Painter.glyphHeight ? Smileys.imageHeight : Painter.glyphHeight : Painter.glyphHeight;
				
				// Apply indentation height adjustment
				if (lineNumber != 0 && indent != 0 && headerRows > height)
					height = headerRows;
					
				totalHeight += height + 1;
				lines.addElement(lineText);
				lineNumber = 0;
				currentWidth = c;
				lineStart = i; 
			}
			else
			{
				currentWidth += c;
			}
		}		
		// Add final line
		if (lineStart < processed.length())
		{
			lineText = processed.substring(lineStart, processed.length());
			int height = Smileys.containsSmiley(lineText) ? Smileys.imageHeight > Painter.glyphHeight ? Smileys.imageHeight : Painter.glyphHeight : Painter.glyphHeight;
						
			if (lineNumber != 0 && indent != 0 && headerRows > height)
				height = headerRows;
				
			totalHeight += height + 1;
			lines.addElement(lineText);
		}
		
		// Update content height
		setHeight(totalHeight);		
	}	

	/**
	 * Sets the background color filled when the control is selected.
	 */
	public final void setColor(int color)
	{
		this.color = color;
	}
	
	/**
	 * Handles tick events to manage memory usage.
	 */
	public final void tick()
	{
		idleTicks++;
		
		// Release resources after idle threshold
		if (idleTicks > 5)
			releaseImages();
	}

	/**
	 * Releases cached images to free memory.
	 */
	public final void releaseImages()
	{
		// Clear line images
		if (lineImages != null)
		{
			for (int i = 0; i < lineImages.length; i++)
			{
				lineImages[i] = null;
			}
		}
		
		lineImages = null;
		rendered = false;
	}
	
	/**
	 * Renders text to graphics context.
	 */
	public final void paint(Painter g)
	{
		// Render if not already rendered
		if (!rendered)
		{
			TextEncoder self = this;
			int lineHeight = 0;
		    int xPosition = 0;
		    
		    // Initialize glyph map if needed
		    if (Painter.glyphCharMap == null)
		    	Painter.initGlyphMap();		    
		    // Get rendering parameters
			int glyphStride = Painter.glyphRowWidth;			
			int imageStride = Smileys.imageWidth;
			int currentColor = Painter.colorPalette[self.styleIndex];
			
			// Create line images array
			self.lineImages = null;
			self.lineImages = new Image[self.lines.size()];
			self.lineWidths = new int[self.lines.size()];
						
			int width = 0;
			
			// Render each line
			for (int i = 0; i < self.lines.size(); i++)
			{
				xPosition = 0;
				String lineText = (String) self.lines.elementAt(i);
				width = self.getWidth() + 1;
				lineHeight = Smileys.containsSmiley(lineText) ? Smileys.imageHeight > Painter.glyphHeight ? Smileys.imageHeight : Painter.glyphHeight : Painter.glyphHeight;
				
				// Apply indentation
				if (i == 0 && self.indent != 0)
				{
					xPosition = 0 + indentWidth;
					if (headerRows > lineHeight)
						lineHeight = headerRows;
				}
				
				self.lineWidths[i] = lineHeight;
								
				// Create or resize pixel buffer
				if (pixelBuffer == null)
					pixelBuffer = new int[width * lineHeight];
				else if (pixelBuffer.length < width * lineHeight)
				{
					pixelBuffer = null;
					pixelBuffer = new int[width * lineHeight];
				}
				
				// Clear buffer
				for (int j = 0; j < width * lineHeight; j++)
					pixelBuffer[j] = 0;
				
				// Render characters
				for (int j = 0; j < lineText.length(); j++)
				{
					if ((int) lineText.charAt(j) < 32)
					{
						xPosition += 2;
						int imageIndex = (int) lineText.charAt(j);
						if (imageIndex == 31)
							imageIndex = 13;
						
						for (int y = 0; y < Smileys.imageHeight; y++)
						{
							for (int x = 0; x < Smileys.imageSize; x++)
							{
								if (Smileys.imagePixels[y * imageStride + imageIndex * Smileys.imageSize + x] != 0)
								{
									pixelBuffer[(lineHeight - Smileys.imageHeight + y) * width + xPosition + 1 + x] = Smileys.imagePixels[y * imageStride + imageIndex * Smileys.imageSize + x];
								}
							}
						}
						
						xPosition += Smileys.imageSize;
						continue;
					}
					
					int glyphBase = Painter.glyphIndex(lineText.charAt(j));
					int padding = 0;
					
					for (int y = 0; y < Painter.glyphHeight; y++)
					{
						for (int glyphX = 0; glyphX < Painter.glyphScale; glyphX++)
						{
							int bufferIndex = (lineHeight - Painter.glyphHeight + y) * width + xPosition + 1 + glyphX;
							
							if (bufferIndex < pixelBuffer.length && 
							    Painter.glyphPixels[glyphStride * y + glyphX + glyphBase] == -16777216)
							{
								pixelBuffer[bufferIndex] = currentColor;
							}
						}
					}
					
					xPosition += Painter.glyphScale;
				}
				
				// Render indentation prefix
				if (i == 0 && self.indent != 0)
				{
					for (int y = 0; y < headerRows; y++)
					{
						for (int x = 0; x < indentWidth; x++)
						{
							if (prevLinePixels[y * stride + (self.indent - 1) * indentWidth + x] != 0)
								pixelBuffer[(lineHeight - headerRows + y) * width + x] = prevLinePixels[y * stride + (self.indent - 1) * indentWidth + x];
						}
					}
				}
				self.lineImages[i] = Image.createRGBImage(pixelBuffer, width, lineHeight, true);				
			}
			
			self.rendered = true;
		}
		
		idleTicks = 0;
		
		// Draw selection highlight
		if (isSelected())
		{
			g.setColor(color);
			g.fillRect(0, 0, width + 1, height + 1);
		}		
		// Draw rendered lines
		int yOffset = 1;
		
		for (int i = 0; i < lineImages.length; i++)
		{
			// 20 = top-left anchor
			g.drawImage(lineImages[i], 0, yOffset, 20);
			yOffset += lineWidths[i] + 1;
		}
	}
	
	/**
	 * Sets the listener notified with the current text.
	 */
	public final void setListener(TextListener l)
	{
		listener = l;
	}

	/**
	 * Handles key events.
	 */
	public final void onKey(int keyCode, int state)
	{
		switch (state)
		{
		case Canvas.FIRE:
			if (listener != null)
				listener.onInput(text);
			
			break;
		}
		
		switch (keyCode)
		{
		case -6:
			if (listener != null)
				listener.onInput(text);
			break;
		}
	}

	/**
	 * Returns current style index.
	 */
	public final int getStyleIndex()
	{
		return styleIndex;
	}
}
