public class UTfield {
	bilety mama;
	int row;
	int column;
	int height;
	int width;
	int format;
	int size;
	String data;
	
	
	
	static String[] kody = {
		"",
		"",
		"Typ biletu",
		"",
		"Ilośc biletów?",					// ilość biletów?
		"Ilośc ulgowych?",						// ilość biletów ulgowych?
		"",
		"Kod ulgi",						// Kod ulgi
		"Ulga (%)",
		"Typ ulgi / dokumentu (tekst)",						// Typ ulgi
		"Godzina odjazdu",						// Godzina odjazdu
		"Data odjazdu",						// Data odjazdu
		"Jakiś nr - ?",
		"Jakiś nr - ?",
		"Godzina przyjazdu",						// Godzina przyjazdu
		"Data przyjazdu",						// Data przyjazdu
		"Klasa",						// Klasa
		"Przez",						// Przez
		"Nr pociągu",						// Nr pociągu
		"Wagon",						// Wagon
		"Ilość biletów",						// Ilość biletów
		"",
		"",
		"Miejsce",						// Miejsce
		"Ilośc kilometrów",						// Ilość kilometrów
		"",
		"Cena biletu",						// Cena biletu
		"Cena miejscówki",						// Cena miejscówki
		"Kwota",						// Kwota
		"",
		"",
		"Numer pod blankietem - ?",
		"",
		"",
		"",
		"Numer biletu (bez \"eIC\")",						// Numer biletu
		"",
		"",
		"",
		"",
		"",
		"Stacja odjazdu",						// Stacja odjazdu
		"Stacja przyjazdu",						// Stacja przyjazdu
		"",
		"",
		"",
		"",
		"",
		"",
		""};
	
	/**
	 * Unlike ICfield, the label is chosen by row, not height; zero, negative or out-of-range rows
	 * give an empty string.
	 */
	String type() {
		if (row < kody.length && row > 0) {
			return kody[row];
		}
		return "";
	}
	
	/**
	 * Read order must match the bytes: row, column, height, width as two digits each, a one-digit
	 * format, a four-digit length, then that many characters; size 0005 consumes five more bytes.
	 */
	UTfield(bilety B) {
		mama = B;
		row = mama.read2();
		column = mama.read2();
		height = mama.read2();
		width = mama.read2();
		format = mama.readI(1);
		size = mama.readI(4);
		data = mama.readS(size);
	}
}
