/*
 * Checks the bilety ticket decoder, both end to end and one piece at a time. The end-to-end tests
 * run main or the constructor on a sample file, capture standard output with printed, and look for
 * fragments of the printed report or debug trace. The other tests use over to point a decoder's
 * bytes and position at a chosen string, so read helpers and field label lookups can be called
 * directly. Every test that swaps System.out relies on printed to put the old stream back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class biletyTest {
	/**
	 * The path is relative to the working directory, and over also reads this file, so every test
	 * depends on it.
	 */
	static final String SAMPLE = "sample/bilet.txt";

	// Runs r with standard output caught and returns what it printed.
	static String printed(Runnable r) {
		// The original stream is kept so that the finally block can restore it even when r throws;
		// otherwise later tests would print into a dead buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	// A decoded ticket whose reads continue from the start of text.
	static bilety over(String text) {
		// The constructor still decodes the sample, and its buffer and position are then replaced.
		bilety b = new bilety(SAMPLE, false);
		// ISO-8859-1 maps each char to one byte, so "x" becomes 0x78, which is why readB shows
		// "78" below.
		b.bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		b.position = 0;
		return b;
	}

	@Test
	void decodesTheTicketGivenAsArgument() throws Exception {
		String out = printed(() -> bilety.main(new String[] { SAMPLE }));
		assertTrue(out.startsWith("Przed dekompresją:\nTyp:\t#UT\nWersja:\t1\nWystawca:\t1234\nNumer:\t7\n"), out);
		assertTrue(out.contains("\nPodpis DSA:\t30 2d 02 15 00 4d c7 c9 ec "), out);
		assertTrue(out.contains(" 8a e3 00 \nDługość spakowanych danych:\t200\n"), out);
		assertTrue(out.contains("\t78 9c\n\nPo dekompresji:\nMagia (powinno być U_HEAD):\tU_HEAD\n"), out);
		assertTrue(out.contains("ID biletu:\tPRZYKLADOWY000000001\n"), out);
		// The expected date goes through the same pattern and Date.toString, so the check holds in
		// any default time zone.
		assertTrue(out.contains("Wygenerowano:\t" + new SimpleDateFormat("ddMMyyyyHHmm").parse("170120261430") + "\n"
				+ "Bilet międzynarodowy. Bilet przykładowy. \nJęzyk:\tPL\nDrugi język:\tEN\n"), out);
		assertTrue(out.contains("\nStacja odjazdu\n(Pole #\t1)\nWiersz:\t41\n"), out);
		assertTrue(out.contains("Dane:\tKraków Główny\n"), out);
		assertTrue(out.contains("\n\n(Pole #\t4)\nWiersz:\t3\n"), out);
		assertTrue(out.contains("\nImię i nazwisko\n(Pole #\t0)\n"), out);
		assertTrue(out.endsWith("\nWygenerowano dnia\n(Pole #\t2)\nWiersz:\t3\nKolumna:\t1\nWysokość:\t40\n"
				+ "Szerokość:\t10\nDługość:\t10\nDane:\t17.01.2026\n"), out);
	}

	@Test
	void debugRunTracesEachStepAndGivesTheSameTicket() {
		bilety[] b = new bilety[1];
		String trace = printed(() -> b[0] = new bilety(SAMPLE, true));
		assertTrue(trace.startsWith("Converting from UTF-8\n(23) 23 (55) 55 "), trace);
		assertTrue(trace.contains(" (c3 87) c7 (c3 89) c9 "), trace);
		assertTrue(trace.contains(" (c2 97) 97 "), trace);
		assertTrue(trace.contains("\nDecompressed.\nreading aMagic\n"), trace);
		assertTrue(trace.contains("\nreading cFields\nreading field 1\n1 : 30  : 0\n"), trace);
		assertTrue(trace.endsWith("\n9 : 32  : 2\n10 : 36  : 6\n"), trace);
		// The debug flag must only add tracing, so both decoders give the same toString.
		assertEquals(new bilety(SAMPLE, false).toString(), b[0].toString());
	}

	@Test
	void missingFilePrintsErrorAndEmptyReport() {
		String out = printed(() -> bilety.main(new String[] { "no-such-file" }));
		// Even when the file can't be read, main still prints the whole report with null and zero
		// values.
		assertTrue(out.startsWith("Error: Bad filename.\nPrzed dekompresją:\nTyp:\tnull\n"), out);
		assertTrue(out.contains("\nIlość pól:\t0\n\nCzęść dodatkowa:\n"), out);
		assertTrue(out.endsWith("\nIlość pól:\t0\n"), out);
	}

	@Test
	void corruptCompressedPartEndsTheReportAfterTheHeader(@TempDir Path dir) throws Exception {
		String text = Files.readString(Paths.get(SAMPLE), StandardCharsets.UTF_8);
		Path bad = dir.resolve("bilet.txt");
		// 0xff starts a deflate block of the reserved type.
		Files.writeString(bad, text.substring(0, text.indexOf("x\u009c") + 2) + "\u00ff\u00ff", StandardCharsets.UTF_8);
		String out = printed(() -> bilety.main(new String[] { bad.toString() }));
		assertTrue(out.contains("\nNumer:\t7\n"), out);
		assertTrue(out.contains("\t78 9c\n\nPo dekompresji:\nMagia (powinno być U_HEAD):\tnull\n"), out);
		assertTrue(out.endsWith("\nIlość pól:\t0\n"), out);
	}

	@Test
	void readsPastTheEndGiveIncompleteData() {
		// Asking for 5 chars when only 2 remain returns the partial text behind a prefix, and
		// readB gives hex instead.
		assertEquals("Incomplete data: ab", over("ab").readS(5));
		assertEquals("Incomplete data: 78", over("x").readB(2));
	}

	@Test
	void letterMarkersBecomePolishLettersOneAndTwoDigits() {
		String s = "<1><9><10><18><19>x";
		// The test expects marker 19 to be left as is, while 1, 9, 10 and 18 are mapped.
		assertEquals("ąźĄŹ<19>x", over(s).readS(s.length()));
	}

	@Test
	void readIRefusesANonDigit() {
		// The space makes the four chars unparsable as an int.
		assertThrows(NumberFormatException.class, () -> over("12 4").readI(4));
	}

	@Test
	void labelsOutOfRangeAreEmpty() {
		assertEquals("", new UTfield(over("5001010100000")).type()); // row 50, past the last label
		assertEquals("", new ICfield(over("0101-1010000")).type()); // height -1
	}
}
