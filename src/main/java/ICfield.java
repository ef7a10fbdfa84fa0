/**
 * Reads one record of the extra section from the parent reader: four two-digit numbers, a
 * four-digit length, then that many characters of data. type() labels it by looking up its height,
 * not its row, in kody.
 */
public class ICfield {
	bilety mama;
	int row;
	int column;
	int height;
	int width;
	int size;
	String data;
	String type() {
		if (height < kody.length && height > 0) {
			return kody[height];
		}
		return "";
	}
	
	static String[] kody = {"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"Imię i nazwisko",
			"Nr dokumentu tożsamości",
			"",
			"",
			"?",
			"Jakiś nr - ?",
			"Wystawiono dnia",
			"Wygenerowano dnia",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			""
		};
	
	/**
	 * Each read advances the shared cursor of B, so records must be built one after another in
	 * stream order.
	 */
	ICfield(bilety B) {
		mama = B;
		row = mama.read2();
		column = mama.read2();
		height = mama.read2();
		width = mama.read2();
		size = mama.readI(4);
		data = mama.readS(size);		
	}
}
