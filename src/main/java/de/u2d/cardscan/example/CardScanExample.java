package de.u2d.cardscan.example;

import java.util.Map;

import de.u2d.cardscan.CardScan;

/**
 * Scans a card from the image file that is the argument, or without one from the scanner, and prints
 * each field that was recognized.
 */
public class CardScanExample {
	public static void main(String[] args) {
		CardScan cardScan = new CardScan();
		// Without an argument, scan runs only when checkForCard finds a card, because && skips
		// scan once the check is false.
		boolean scanned = args.length > 0 ? cardScan.scanImage(args[0]) : cardScan.checkForCard() && cardScan.scan();
		if (scanned) {
			for (Map.Entry<String, String> field : cardScan.getCompleteScanResult().entrySet()) {
				if (field.getValue() != null) {
					System.out.println(field.getKey() + ": " + field.getValue());
				}
			}
		} else {
			System.out.println("No card was scanned.");
		}
		cardScan.terminate();
	}
}
