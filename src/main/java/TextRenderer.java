/*
 * Draws text from a sprite atlas of fixed-size glyph cells. A character's index in the charset
 * string gives its row and column in the atlas, and each glyph is drawn as a sub-rectangle of one
 * reused sprite. Text sits with its bottom edge at the given y. A whole string is marked dirty as
 * one rectangle rather than per glyph.
 */
import java.awt.Graphics;
import java.awt.Rectangle;

public class TextRenderer {

	private DirtyRectRenderer screen;
	private int cursorX;
	private int rowLength;
	private int cellWidth;
	private int cellHeight;
	private int spacingX;
	private int spacingY;
	/**
	 * These atlas strides are kept from construction, because setSpacing changes only spacingX.
	 * That way glyph lookup stays fixed while the on-screen advance changes. For the text font,
	 * 15-wide cells with gap 1 sit 16 apart in the atlas, but after setSpacing(-4) characters
	 * advance 11.
	 */
	private int gapX;
	private int gapY;
	private Sprite layout;
	private String charset;
	private int charCount;
	private int charsPerRow;
	private Sprite glyphRect;

	private int baseX;
	private int baseY;

	public TextRenderer(DirtyRectRenderer screen, Sprite layout, int charW, int charH, int spacingX, int spacingY,
			String charset) {
		this.screen = screen;
		this.cellWidth = charW;
		this.cellHeight = charH;
		this.gapX = spacingX;
		this.gapY = spacingY;

		this.spacingX = spacingX;
		this.spacingY = spacingY;

		this.layout = layout;
		this.charset = charset;
		this.charCount = charset.length();

		// Columns per atlas row come from the sprite width and the construction-time stride.
		this.charsPerRow = layout.width / (this.cellWidth + spacingX);

		// offset of the first glyph cell
		glyphRect = new Sprite(layout, 0, 0, this.cellWidth, this.cellHeight, 0, 0);
		baseX = glyphRect.tileX;
		baseY = glyphRect.tileY;

	}

	public void setSpacing(int value) {
		spacingX = value;
	}

	public void drawChar(Graphics g, char c, int x, int y) {

		Point out = new Point();

		if (!locateGlyph(c, out)) {
			return;
		}

		// glyphRect is shared, so its tile offset is rewritten before every draw.
		glyphRect.tileX = baseX + out.x;
		glyphRect.tileY = baseY + out.y;

		screen.drawSprite(g, glyphRect, x, y - cellHeight);

	}

	public int getStringLength(String text) {
		return text.length();
	}

	public void drawCentered(Graphics g, String text, int x, int y) {
		int len = getStringLength(text);
		// Width is advance times length minus one trailing spacing. For the digit font (advance
		// 9), "100" is 26 wide and starts 13 left of x.
		drawText(g, text, x - ((getAdvance() * len - spacingX) >> 1), y);
	}

	public void fillCells(Graphics g, int x, int y, int cells) {
		Rectangle rect = new Rectangle(x, y - cellHeight, (getAdvance() * cells) - spacingX, cellHeight);

		screen.fillRegion(g, rect.x, rect.y, rect.width, rect.height);
	}

	/**
	 * Draws specified text.
	 * 
	 * @param g
	 * @param text
	 * @param x
	 * @param y
	 */
	public void drawText(Graphics g, String text, int x, int y) {

		final int adv_x = getAdvance();

		Rectangle rect = new Rectangle(x, y - cellHeight, (getAdvance() * text.length()) - spacingX, cellHeight);

		// suspend per-glyph rect additions while drawing
		screen.adjustSuspend(+1);

		for (int pos = 0; pos < text.length(); pos++) {

			// Characters missing from the charset draw nothing but still take their advance.
			drawChar(g, text.charAt(pos), x, y);
			x += adv_x;

		}

		screen.adjustSuspend(-1);

		// here we add the total rectangle (that is, the rect covering the total text sequence)
		screen.markDirty(rect.x, rect.y, rect.width, rect.height);
		
	}

	
	public int getCellWidth() {
		return cellWidth;
	}

	public int getAdvance() {
		return cellWidth + spacingX;
	}

	public int getCellHeight() {
		return cellHeight;
	}

	public int getSpacing() {
		return spacingX;
	}

	/**
	 * Locates glyph coordinate (x,y) within atlas texture.
	 * 
	 * @param c
	 * @param out
	 * @return
	 */
	private boolean locateGlyph(char c, Point out) {

		// This is a linear search, so a duplicate character in the charset resolves to its first
		// index.
		for (int i = 0; i < charCount; i++) {

			if (c == charset.charAt(i)) {

				out.x = (i % charsPerRow) * (cellWidth + gapX);
				out.y = (i / charsPerRow) * (cellHeight + gapY);

				return true;
			}

		}
		return false;
	}

}
