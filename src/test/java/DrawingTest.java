/*
 * Drives DirtyRectRenderer's two buffers by hand: beginFrame(1) draws into the back buffer,
 * front() flushes its marked blocks to the front buffer, and present copies the front onto a plain
 * image that at() samples. The second test builds a coloured glyph atlas and checks which cell
 * TextRenderer draws for each character.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DirtyRectRenderer's block map, queue and flush, and TextRenderer's glyph lookup.
 */
public class DrawingTest {

	private Host host;
	private DirtyRectRenderer screen;
	private final BufferedImage shown = new BufferedImage(628, 434, BufferedImage.TYPE_INT_RGB);

	@Before
	public void open() {
		host = Host.initialized();
		screen = host.game.screen;
		screen.init();
		screen.allocateIfNeeded();
	}

	@After
	public void close() {
		host.frame.dispose();
	}

	private int at(int x, int y) {
		return shown.getRGB(x, y) & 0xFFFFFF;
	}

	/** Ends a frame: copies the dirty blocks of the back buffer and shows the front buffer. */
	private Graphics front() {
		Graphics g = screen.beginFrame(0);
		screen.flush();
		return g;
	}

	private void present(Graphics front) {
		front.dispose();
		Graphics g = shown.getGraphics();
		screen.present(g);
		g.dispose();
	}

	private Graphics back(Color fill) {
		Graphics g = screen.beginFrame(1);
		g.setColor(fill);
		g.fillRect(0, 0, 628, 434);
		return g;
	}

	@Test
	public void flushCopiesDirtyBlocksAndQueuedOverlaysAreRestoredNextFrame() {
		back(Color.red).dispose();
		present(front());
		assertEquals(0xFF0000, at(300, 300));

		// Unmarked drawing stays in the back buffer; a marked 4 x 4 rect brings its whole
		// 32 x 32 block.
		Graphics g = back(Color.blue);
		// Marks a 4 x 4 rect, so the flush copies its whole 32 x 32 block, 32 to 63 on both axes:
		// (33, 62) turns blue while (64, 64) stays red.
		screen.fillRegion(g, 40, 40, 4, 4);
		g.dispose();
		g = front();
		// Drawn on the front buffer after the flush, so it is queued and the next flush restores
		// that spot from the back buffer, which is blue.
		g.setColor(Color.green);
		screen.fillRegion(g, 100, 100, 4, 4);
		present(g);
		assertEquals(0x0000FF, at(33, 62));
		assertEquals(0xFF0000, at(64, 64));
		assertEquals(0x00FF00, at(101, 101));

		screen.beginFrame(1).dispose();
		present(front());
		assertEquals(0x0000FF, at(101, 101));
		assertEquals(0xFF0000, at(64, 64));
	}

	@Test
	public void glyphsAreFoundByTheAtlasSpacingWhateverTheDrawingSpacing() {
		// A 16 x 3 atlas of 15 x 17 cells, 1 pixel apart, each cell in its own colour.
		BufferedImage atlas = new BufferedImage(256, 54, BufferedImage.TYPE_INT_RGB);
		Graphics a = atlas.getGraphics();
		for (int i = 0; i < 48; i++) {
			a.setColor(new Color(i * 5, 100, 0));
			a.fillRect(i % 16 * 16, i / 16 * 18, 15, 17);
		}
		a.dispose();
		Sprite layout = new Sprite();
		layout.image = atlas;
		layout.width = 256;
		layout.height = 54;
		// A is index 10 and B index 11 in this list; with spacing -4 each glyph advances 15 - 4 =
		// 11 pixels, so B starts at x 11, covers x 20 and ends before 27.
		TextRenderer text = new TextRenderer(screen, layout, 15, 17, 1, 1, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,!<>^~:%()?");
		text.setSpacing(-4);

		Graphics g = back(Color.black);
		screen.applyRect(g, 0);
		text.drawText(g, "AB", 0, 17);
		g.dispose();
		present(front());
		assertEquals(new Color(10 * 5, 100, 0).getRGB() & 0xFFFFFF, at(5, 5));
		assertEquals(new Color(11 * 5, 100, 0).getRGB() & 0xFFFFFF, at(20, 5));
		assertEquals(0, at(27, 5));
	}
}
