/*
 * Reads a ticket file stored as UTF-8 and folds each two-byte sequence back into a single byte. It
 * then parses a plain header, a signature and a raw-deflate payload. After inflating, the payload
 * is read as a header, a layout section of UTfield records and an extra section of ICfield
 * records. All parsing goes through readS, readI and readB, which share the bytes buffer and the
 * position cursor. The constructor swaps the buffer and resets position between stages, so the
 * order of reads must match the stream exactly.
 */
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class bilety {
	boolean debug;
	String filename;
	FileInputStream fBytes;
	byte[] bytes;
	int position;
	String pType;
	int pVersion;
	String pHolder;
	int pNr;
	byte[] pSignature;
	String prettypSignature;
	int pZlibLen;
	String pZlibHead;

	String aMagic;
	int aVersion;
	int aAllLength;
	String aHolder;
	String aKey;
	Date aGenerated;
	boolean aInternational;
	boolean aEditedByAgent;
	boolean aSpecimen;
	String aLang;
	String aSecondLang;
	
	String aLayoutMagic;
	int aLayoutVersion;
	int aLayoutLen;
	String aLayoutFormat;
	int aLayoutNrFields;
	UTfield[] aLayoutFields;
	
	String cMagic;
	int cVersion;
	int cLength;
	int cNrFields;
	ICfield[] cFields;
	
	/**
	 * Lifts a signed byte into 0..255 before formatting, e.g. -1 becomes 255 and prints as "ff".
	 */
	static String niceHex(byte input) {
		int value = input;
		if (value<0) value+=256;
		return String.format("%02x", value);
	}
	
	String readS(int n) { // read n bytes as a String, replacing <1>..<18> with Polish letters
		StringBuilder tmp = new StringBuilder();
		for (int i=0; i<n; i++) {
			// Running out of bytes returns the partial text with a marker instead of throwing;
			// readI on such a string then throws NumberFormatException.
			if (position>=bytes.length) return "Incomplete data: "+tmp.toString();
			if (debug) System.out.println(String.format("%d : %h ", i+1, (256+bytes[position])%256) + " : " + ((char)bytes[position]));
			tmp.append( (char)bytes[position++] );
		}
		String s = tmp.toString();
		String[] chars = new String[] { "ą", "ć", "ę", "ł", "ó", "ń", "ś", "ż", "ź",
			"Ą", "Ć", "Ę", "Ł", "Ó", "Ń", "Ś", "Ż", "Ź"} ;
		// Markers carry their closing bracket, so replacing "<1>" never touches "<10>" or "<11>".
		for (int i=0; i<chars.length; i++)
			s=s.replace("<"+(i+1)+">", chars[i]);
		return s;
	}
	
	/**
	 * Parses n characters as a decimal number, e.g. "0042" gives 42; any non-digit text throws
	 * NumberFormatException.
	 */
	int readI(int n) {
		return Integer.parseInt(readS(n));
	}
	
	int read2() {
		return readI(2);
	}
	
	/**
	 * Gives space-separated hex pairs, e.g. bytes 0x78 0x9c become "78 9c"; a negative byte still
	 * prints as two digits.
	 */
	String readB(int n) {
		StringBuilder tmp = new StringBuilder();
		for (int i=0; i<n; i++) {
			if (position>=bytes.length) return "Incomplete data: "+tmp.toString();
			if (i>0) tmp.append(' ');
			tmp.append( String.format("%02x", bytes[(position++)] ));
		}
		return tmp.toString();
	}

	/**
	 * If the file cannot be opened, the constructor prints a message and returns, leaving every
	 * parsed field at its default.
	 */
	public bilety(String path, boolean d) {
		debug = d;
		filename = path;
		byte[] buf;
		byte[] nBytes;
		try {
			fBytes = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			System.out.println("Error: Bad filename.");
			return;
		}
		buf = new byte[1];
		// The decoded file must fit in 2000 bytes, because the loop below writes without a bound
		// check.
		bytes = new byte[2000];
		position = 0;
		try {
			if (debug) System.out.println("Converting from UTF-8");
			while (fBytes.read(buf) == 1) {
				// Non-negative bytes are 0x00 to 0x7F, which are single-byte ASCII in UTF-8.
				if (buf[0] >= 0) { // ascii
					bytes[position++] = buf[0];
					if (debug) System.out.print(String.format("(%h) ", buf[0]));
				} else {
					// helper adds 64 only after a 0xC3 lead: C3 A9 has continuation -87, plus 64
					// gives -23, i.e. 0xE9; after 0xC2 the continuation byte is already the target
					// value.
					int helper = 0;
					if (debug) System.out.print(String.format("(%h ",	(256 + buf[0]) % 256));
					if (buf[0] == -61) { // ref Ã
						helper = 1;
					} else if (debug && buf[0] != -62) {
						System.out.println("\nERROR!!! UTF-8 is broken :(");
					}
					if (fBytes.read(buf) == 1) {
						bytes[position++] = (byte) (buf[0] + helper * 64); // two-byte UTF-8 (C2/C3 lead) to a single Latin-1 byte
						if (debug) {
							System.out.print(String.format("%h) ", 256	+ buf[0]));
						}
					}
				}
				if (debug) System.out.print(String.format("%h ", (256 + bytes[position - 1]) % 256));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (debug) System.out
				.println("");
		// Copies to an array of exactly the decoded length, so later reads can use bytes.length as
		// the end.
		nBytes  = new byte[position];
		if (debug) System.out.println("Copying");
		if (debug) System.out.println(position);
		for (int i = 0; i < position; i++) {
			if (debug) System.out.print(niceHex(bytes[i]));
			nBytes[i] = bytes[i];
		}

		if (debug)
			System.out.println("");
		bytes = nBytes;
		position = 0;
		try {
			fBytes.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (debug) System.out.println("Reading pType");
		pType = readS(3);
		if (debug) System.out.println("Reading pVersion");
		pVersion = readI(2);
		if (debug) System.out.println("Reading pHolder");
		pHolder = readS(4);
		if (debug) System.out.println("Reading pNr");
		pNr = readI(4);

		if (debug) System.out.println("Skipping padding");
		// Advances while the byte after the cursor is '0', so on "000X" it stops on the third '0',
		// where the signature copy begins.
		while (bytes[position + 1] == 0x30) {
			position++;
		}

		if (debug) System.out.println("Reading pSignature");
		byte[] tmpSignature = new byte[128];
		int j = 0;
		// Copies at least 48 bytes, then keeps going until a zero byte appears, but never more
		// than 128.
		for (; j < 48 || bytes[position] != 0; j++) {
			if (j >= 128)
				break;
			tmpSignature[j] = bytes[position++];
			if (debug) System.out.print(String.format("%h ", (256 + tmpSignature[j]) % 256));
		}
		if (debug) System.out.println("");
		pSignature = new byte[j];
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < j; i++) {
			pSignature[i] = tmpSignature[i];
			s.append(String.format("%02x ", pSignature[i]));
		}
		prettypSignature = s.toString();

		if (debug) System.out.println("Skipping padding");
		// Skips the zero bytes that separate the signature from the length field.
		while (bytes[position] == 0x00) {
			position++;
		}
		if (debug) System.out.println("Reading pZlibLen");
		// The stated length is only stored; decompression below takes every remaining byte
		// instead.
		pZlibLen = readI(4);

		if (debug) System.out.println("Reading pZlibHead");
		// Consuming the two zlib header bytes here lets the nowrap Inflater start directly on raw
		// deflate data.
		pZlibHead = readB(2);

		if (debug) System.out.println("Decompressing");
		int zlibLength = bytes.length - position;
		byte[] zlibbed = new byte[zlibLength];
		for (int i = 0; i < zlibLength; i++) {
			zlibbed[i] = bytes[position++];
			if (debug) System.out.print(niceHex(zlibbed[i]));
		}
		if (debug) System.out.println();

		Inflater decompresser = new Inflater(true);
		decompresser.setInput(zlibbed);

		bytes = new byte[2000];
		try {
			// A single inflate call into 2000 bytes, so the uncompressed payload must fit in that
			// size.
			int inflated = decompresser.inflate(bytes, 0, 2000);
			nBytes = new byte[inflated];
			for (int i = 0; i < inflated; i++) {
				nBytes[i] = bytes[i]; // trim to the inflated length
				if (debug) System.out.print( niceHex( bytes[i] ));
			}
			if (debug) System.out.println("");
			bytes = nBytes;
			position = 0;
		} catch (DataFormatException e) {
			e.printStackTrace();
			// On corrupt deflate data the constructor returns with all decompressed-section fields
			// unset.
			return;
		} finally {
			decompresser.end();
		}
		if (debug) System.out.println("Decompressed.");

		// now decompressed

		if (debug) System.out.println("reading aMagic");
		aMagic = readS(6);
		if (debug) System.out.println("reading aVersion");
		aVersion = readI(2);
		if (debug) System.out.println("reading aAllLength");
		aAllLength = readI(4);
		if (debug) System.out.println("reading aHolder");
		aHolder = readS(4);
		if (debug) System.out.println("reading aKey");
		aKey = readS(20);
		if (debug) System.out.println("reading aGenerated");
		// Twelve digits in the order day, month, year, hour, minute; if parsing fails, aGenerated
		// keeps the current time set just before.
		String dt = readS(12);
		SimpleDateFormat ft = new SimpleDateFormat("ddMMyyyyHHmm");
		aGenerated = new Date();
		try {
			aGenerated = ft.parse(dt);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (debug) System.out.println("reading flags");
		// One decimal digit read as bits: bit 0 international, bit 1 edited by agent, bit 2
		// specimen, so 5 sets international and specimen.
		int flags = readI(1);
		aInternational = (flags % 2 == 1);
		flags /= 2;
		aEditedByAgent = (flags % 2 == 1);
		flags /= 2;
		aSpecimen = (flags % 2 == 1);
		if (debug) System.out.println("reading aLang");
		aLang =  	readS(2);
		if (debug) System.out.println("reading aSecondLang");
		aSecondLang = readS(2);

		if (debug) System.out.println("reading aLayoutMagic");
		aLayoutMagic = readS(6);
		if (debug) System.out.println("reading aLayoutVersion");
		aLayoutVersion = readI(2);
		if (debug) System.out.println("reading aLayoutLen");
		aLayoutLen = readI(4);
		if (debug) System.out.println("reading aLayoutFormat");
		aLayoutFormat = readS(4);
		if (debug) System.out.println("reading aLayoutNrFields");
		aLayoutNrFields = readI(4);
		if (debug) System.out.println("reading aLayoutFields");
		// The count read from the stream sizes the array; each UTfield constructor consumes its
		// own bytes through this reader's cursor.
		aLayoutFields = new UTfield[aLayoutNrFields];
		for (int i=0; i<aLayoutNrFields; i++) {
		if (debug) System.out.println("reading field " + (i+1));
			aLayoutFields[i] = new UTfield(this);
		}

		if (debug) System.out.println("reading cMagic");
		cMagic = readS(6);
		if (debug) System.out.println("reading cVersion");
		cVersion = readI(2);
		if (debug) System.out.println("reading cLength");
		cLength = readI(4);
		if (debug) System.out.println("skipping padding");
		// Four bytes between the length and the field count are stepped over without being read.
		position += 4;
		
		if (debug) System.out.println("reading cNrFields");
		cNrFields = readI(4);
		if (debug) System.out.println("reading cFields");
		cFields = new ICfield[cNrFields];
		for (int i=0; i<cNrFields; i++) {
		if (debug) System.out.println("reading field " + (i+1));
			cFields[i] = new ICfield(this);
		}
	}

	/**
	 * Prints what the constructor managed to set; after an early return both counts stay 0, so no
	 * field loops run and the other values print as null or 0.
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("Przed dekompresją:\n");
		str.append("Typ:\t"	+ pType + "\n");
		str.append("Wersja:\t"	+ pVersion + "\n");
		str.append("Wystawca:\t"+  pHolder + "\n");
		str.append("Numer:\t"	+ pNr + "\n");
		str.append("Podpis DSA:\t"	+ prettypSignature + "\n");
		str.append("Długość spakowanych danych:\t" + pZlibLen + "\n");
		str.append("Nagłówek (powinno być 78 i typowo 9c):\t" + pZlibHead + "\n");

		str.append("\nPo dekompresji:\n");
		str.append("Magia (powinno być U_HEAD):\t" + aMagic + "\n");
		str.append("Wersja:\t"	  + aVersion + "\n");
		str.append("Długość:\t"   + aAllLength + "\n");
		str.append("Wystawca:\t"  + aHolder + "\n");
		str.append("Unikalne (wg specyfikacji...) ID biletu:\t" + aKey + "\n");
		str.append("Wygenerowano:\t"  + aGenerated + "\n");
		if (aInternational)	str.append("Bilet międzynarodowy. ");
		if (aEditedByAgent)	str.append("Edytowany. ");
		if (aSpecimen) 		str.append("Bilet przykładowy. ");
		str.append("\n");
		str.append("Język:\t"  + aLang + "\n");
		str.append("Drugi język:\t"  + aSecondLang + "\n");
		str.append("\nLayout:\n");
		str.append("Magia (powinno być U_TLAY):\t" + aLayoutMagic + "\n");
		str.append("Wersja:\t" + aLayoutVersion + "\n");
		str.append("Długość:\t"  + aLayoutLen + "\n");
		str.append("Format:\t"  + aLayoutFormat + "\n");
		str.append("Ilość pól:\t"  + aLayoutNrFields + "\n");
		for (int i=0; i<aLayoutNrFields; i++) {
			UTfield f = aLayoutFields[i];
			// type() maps a layout field by its row and an extra-section field by its height; an
			// out-of-range index prints an empty label.
			str.append("\n"+f.type() + "\n");
			str.append("(Pole #\t" + i + ")\n");
			str.append("Wiersz:\t" + f.row + "\n");
			str.append("Kolumna:\t" + f.column + "\n");
			str.append("Wysokość:\t"+ f.height + "\n");
			str.append("Szerokość:\t"+ f.width + "\n");
			str.append("Format:\t"+ f.format + "\n");
			str.append("Długość:\t"+ f.size + "\n");
			str.append("Dane:\t"+ f.data + "\n");
		}
		str.append("\nCzęść dodatkowa:\n");
		str.append("Magia (W IC: U_IC   ):\t" + cMagic + "\n");
		str.append("Wersja:\t" + cVersion + "\n");
		str.append("Długość::\t"  + cLength + "\n");
		str.append("Ilość pól:\t"  + cNrFields + "\n");
		for (int i=0; i<cNrFields; i++) {
			ICfield f = cFields[i];
			str.append("\n"+f.type() + "\n");
			str.append("(Pole #\t" + i + ")\n");
			str.append("Wiersz:\t" + f.row + "\n");
			str.append("Kolumna:\t" + f.column + "\n");
			str.append("Wysokość:\t"+ f.height + "\n");
			str.append("Szerokość:\t"+ f.width + "\n");
			str.append("Długość:\t"+ f.size + "\n");
			str.append("Dane:\t"+ f.data + "\n");
		}
		return str.toString();
	}

	public static void main(String[] args) {
		// without arguments use debug mode and a sample file
		boolean d=false;
		String path;
		// With no arguments, main turns on debug output and reads a fixed sample path; otherwise
		// it uses the first argument in quiet mode.
		if (args.length==0) {
			path = "/media/user/Elements/random stuff/bilety/3";
			d=true;
		} else {
			path = args[0];
		}
		System.out.print(new bilety(path, d));
	}
}
