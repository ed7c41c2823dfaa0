package de.u2d.cardscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

public class CardScanTest {
	private final CardScan cardScan = new CardScan();

	@After
	public void terminate() {
		cardScan.terminate();
	}

	static File draw(File file, String... lines) throws IOException {
		BufferedImage image = new BufferedImage(700, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 30, 60 + 50 * i);
		}
		g.dispose();
		file.getParentFile().mkdirs();
		ImageIO.write(image, "bmp", file);
		return file;
	}

	@Test
	public void loadsAndSavesImages() throws Exception {
		File card = draw(new File("target/cards/plain.bmp"), "Erika Mustermann");
		assertTrue(cardScan.loadImage(card.getPath()));
		File saved = new File("target/cards/saved.bmp");
		saved.delete();
		cardScan.saveImage(saved.getPath());
		assertTrue(cardScan.loadImage(saved.getPath()));
		assertEquals(700, ImageIO.read(saved).getWidth());
		assertFalse(cardScan.loadImage("target/cards/missing.bmp"));
	}

	@Test
	public void checksTheScannerForACard() throws Exception {
		File card = new File(System.getenv("CSSDK32_CARD"));
		card.delete();
		assertFalse(cardScan.checkForCard());
		draw(card, "Erika Mustermann");
		assertTrue(cardScan.checkForCard());
	}

	@Test
	public void savingWithoutAnImageThrows() throws Exception {
		assertNoImage();
		assertTrue(cardScan.loadImage(draw(new File("target/cards/plain.bmp"), "Erika Mustermann").getPath()));
		cardScan.destroyImage();
		assertNoImage();
	}

	private void assertNoImage() {
		try {
			cardScan.saveImage("target/cards/none.bmp");
			fail();
		} catch (CRTKException e) {
			assertEquals(CSSDK32.CRTK_ERR_NO_IMAGE, e.GetErrorCode());
			assertEquals("There is no image.", e.getMessage());
			assertEquals("Load or scan a card first.", e.GetRemedy());
		}
	}
}
