/*
 * Tests CardScan against card images that draw renders with Java2D and writes as BMP files under
 * target/cards, either upright, turned by 90 degrees or tilted on a white page. Each test loads or
 * scans an image, then checks recognized fields, crop geometry, OCR words or the error raised when
 * no image or recognition is present. JUnit builds a new test object for each method, so every
 * test gets its own CardScan, and terminate releases it afterwards.
 */
package de.u2d.cardscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

public class CardScanTest {
	/**
	 * The eight lines drawn on every card, top to bottom; readsTheFieldsOfACard expects the name,
	 * company, address, phone and fax fields parsed from them.
	 */
	private static final String[] CARD = { "Erika Mustermann", "Musterfirma GmbH", "Heidestrasse 17", "51147 Koeln", "Phone: +49 221 1234567", "Fax: +49 221 7654321", "erika@musterfirma.de",
			"www.musterfirma.de" };
	/**
	 * The white border added around a turned or tilted card, so that rotation keeps the text
	 * inside the page.
	 */
	private static final int MARGIN = 150;

	private final CardScan cardScan = new CardScan();

	@After
	public void terminate() {
		cardScan.terminate();
	}

	/** Draws the card, 700 x 400, alone or, turned by 90 degrees clockwise or tilted, on a page with a margin. */
	static String draw(String path, boolean turned, double tilt) throws IOException {
		// For example, a tilted card gets margin 150, so width is 1000 and height is 700; a plain
		// card gets margin 0, so it is 700 by 400.
		int margin = turned || tilt != 0 ? MARGIN : 0, width = 700 + 2 * margin, height = 400 + 2 * margin;
		// A turned page swaps its sides, so the turned example image is 700 wide and 1000 high.
		BufferedImage image = turned ? new BufferedImage(height, width, BufferedImage.TYPE_INT_RGB) : new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		if (turned) {
			// Shifting by the page height and then rotating by a quarter turn maps a point (x, y)
			// to (height - y, x), which keeps the clockwise-turned page inside the image.
			g.translate(height, 0);
			g.rotate(Math.PI / 2);
		}
		// Tilts about the page centre; with a tilt of 0 this leaves the drawing unchanged.
		g.rotate(Math.toRadians(tilt), width / 2.0, height / 2.0);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
		for (int i = 0; i < CARD.length; i++) {
			// The first baseline is at margin + 45 and the last at margin + 360, which bounds the
			// crop rectangle that assertStraightened expects.
			g.drawString(CARD[i], margin + 30, margin + 45 + 45 * i);
		}
		g.dispose();
		File file = new File(path);
		// Every path used here has a parent directory, so getParentFile is not null.
		file.getParentFile().mkdirs();
		ImageIO.write(image, "bmp", file);
		return path;
	}

	@Test
	public void loadsAndSavesImages() throws Exception {
		assertTrue(cardScan.loadImage(draw("target/cards/plain.bmp", false, 0)));
		File saved = new File("target/cards/saved.bmp");
		// Deleting first means the later load can only succeed if saveImage wrote the file.
		saved.delete();
		cardScan.saveImage(saved.getPath());
		assertTrue(cardScan.loadImage(saved.getPath()));
		assertEquals(700, ImageIO.read(saved).getWidth());
		assertFalse(cardScan.loadImage("target/cards/missing.bmp"));
	}

	@Test
	public void scansTheCardInTheScanner() throws Exception {
		// The path in this variable stands for the card in the scanner: checkForCard and scan are
		// expected to fail while the file is absent and to succeed once it is drawn.
		String card = System.getenv("CSSDK32_CARD");
		new File(card).delete();
		assertFalse(cardScan.checkForCard());
		assertFalse(cardScan.scan());
		draw(card, false, 0);
		assertTrue(cardScan.checkForCard());
		assertTrue(cardScan.scan());
		assertEquals("Erika Mustermann", cardScan.getText(CSSDK32.FIELD_NAME));
	}

	@Test
	public void savingWithoutAnImageThrows() throws Exception {
		assertNoImage();
		assertTrue(cardScan.loadImage(draw("target/cards/plain.bmp", false, 0)));
		cardScan.destroyImage();
		assertNoImage();
	}

	private void assertNoImage() {
		try {
			cardScan.saveImage("target/cards/none.bmp");
			fail();
		} catch (CRTKException e) {
			assertEquals(CSSDK32.CRTK_ERR_NO_IMAGE, e.GetErrorCode());
			assertEquals("There is no image, or no text was recognized on it.", e.getMessage());
			assertEquals("Load or scan a card first, and recognize it before reading its text.", e.GetRemedy());
		}
	}

	@Test
	public void readsTheFieldsOfACard() throws Exception {
		assertTrue(cardScan.scanImage(draw("target/cards/plain.bmp", false, 0)));
		assertEquals("Erika Mustermann", cardScan.getText(CSSDK32.FIELD_NAME));
		assertEquals("Erika", cardScan.getText(CSSDK32.FIELD_FIRST_NAME));
		assertEquals("Mustermann", cardScan.getText(CSSDK32.FIELD_LAST_NAME));
		assertEquals("Musterfirma GmbH", cardScan.getText(CSSDK32.FIELD_COMPANY));
		assertEquals("Heidestrasse 17, 51147 Koeln", cardScan.getText(CSSDK32.FIELD_ADDRESS));
		assertEquals("+49 221 1234567", cardScan.getText(CSSDK32.FIELD_PHONE));
		assertEquals("+49 221 7654321", cardScan.getText(CSSDK32.FIELD_FAX));
		assertEquals("erika@musterfirma.de", cardScan.getText(CSSDK32.FIELD_EMAIL));
		assertEquals("www.musterfirma.de", cardScan.getText(CSSDK32.FIELD_WEB_SITE));
		Map<String, String> result = cardScan.getCompleteScanResult();
		// One entry per known field; fields without a value, such as the title, map to null.
		assertEquals(CardScan.getAllFields().size(), result.size());
		assertEquals("Musterfirma GmbH", result.get(CSSDK32.FIELD_COMPANY));
		assertNull(result.get(CSSDK32.FIELD_TITLE));
	}

	@Test
	public void straightensATurnedCard() throws Exception {
		assertTrue(cardScan.scanImage(draw("target/cards/turned.bmp", true, 0)));
		assertEquals(90, cardScan.getRotateAngle());
		assertStraightened();
	}

	@Test
	public void straightensATiltedCard() throws Exception {
		assertTrue(cardScan.scanImage(draw("target/cards/tilted.bmp", false, 3)));
		// Only the size is checked, because the sign of the skew is left open.
		assertEquals(3, Math.abs(cardScan.getSkewAngle()));
		assertStraightened();
	}

	private void assertStraightened() throws CRTKException {
		int[] left = new int[1], top = new int[1], right = new int[1], bottom = new int[1];
		cardScan.getCropRectangle(left, top, right, bottom);
		String rectangle = left[0] + ", " + top[0] + ", " + right[0] + ", " + bottom[0];
		// The same bounds hold for turned and tilted cards, so the rectangle is expected in
		// upright page coordinates, just outside where the text starts.
		assertTrue(rectangle, left[0] > MARGIN && left[0] < MARGIN + 40 && top[0] > MARGIN && top[0] < MARGIN + 40);
		assertTrue(rectangle, right[0] > MARGIN + 300 && right[0] < MARGIN + 700 && bottom[0] > MARGIN + 340 && bottom[0] < MARGIN + 400);
		assertEquals("Erika Mustermann", cardScan.getText(CSSDK32.FIELD_NAME));
	}

	@Test
	public void walksTheOCRWords() throws Exception {
		assertTrue(cardScan.scanImage(draw("target/cards/plain.bmp", false, 0)));
		String[] text = new String[1];
		int[] left = new int[1], top = new int[1], right = new int[1], bottom = new int[1], font = new int[1], size = new int[1];
		List<String> words = new ArrayList<>();
		// The loop stops at the first index for which enumOCRText returns false.
		for (int i = 0; cardScan.enumOCRText(i, text, left, top, right, bottom, font, size); i++) {
			words.add(text[0]);
			assertEquals(bottom[0] - top[0], size[0]);
			assertEquals(0, font[0]);
		}
		// Words come back in reading order, split at single spaces, so "Phone: +49" gives "Phone:"
		// and "+49".
		assertEquals(Arrays.asList(String.join(" ", CARD).split(" ")), words);
		assertEquals("", text[0]);
	}

	@Test
	public void readingBeforeRecognizingThrows() throws Exception {
		assertTrue(cardScan.loadImage(draw("target/cards/plain.bmp", false, 0)));
		try {
			cardScan.getText(CSSDK32.FIELD_NAME);
			fail();
		} catch (CRTKException e) {
			assertEquals(CSSDK32.CRTK_ERR_NO_IMAGE, e.GetErrorCode());
		}
		// After failed recognition each field holds the error text instead of null.
		for (String text : cardScan.getCompleteScanResult().values()) {
			assertEquals("card scan error code [-3]", text);
		}
	}
}
