/*
 * Tests the ExcelToCSV command line end to end. book writes a three-sheet workbook to a temporary
 * file, and stdout runs main in this JVM and captures what it prints. read decodes an -out file,
 * and child runs main in a separate JVM for the paths that exit. main keeps its options in static
 * fields, so reset restores them before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelToCSVTest {
	// The defaults as the class starts, put back before each test.
	static final int SHEET = ExcelToCSV.target_sheet;
	/**
	 * This is the expected output of sheet First. Every field is quoted with inner quotes doubled,
	 * and the newline in Note becomes a space. The missing row 2 is skipped, and row 3 is cut to
	 * the three columns of row 0, so "past row 0" never appears.
	 */
	static final String FIRST = "\"Item\",\"Qty\",\"Note\"\n\"Apple\",\"3.7\",\"He said \"\"hi\"\" 日本\"\n\"x\",\"1\",\"\"\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void reset() {
		ExcelToCSV.b_csv = true;
		ExcelToCSV.target_sheet = SHEET;
		ExcelToCSV.target_sheet_name = null;
		ExcelToCSV.delimiter = ",";
	}

	String book(String name) throws Exception {
		// true gives an .xlsx workbook and false an .xls one, so "b.xlsx" and "b.xls" cover both
		// formats.
		Workbook book = WorkbookFactory.create(name.endsWith("x"));
		Sheet sheet = book.createSheet("First");
		Row row = sheet.createRow(0);
		row.createCell(0).setCellValue("Item");
		row.createCell(1).setCellValue("Qty");
		row.createCell(2).setCellValue("Note");
		row = sheet.createRow(1);
		row.createCell(0).setCellValue("Apple");
		row.createCell(1).setCellValue(3.7);
		row.createCell(2).setCellValue("He said \"hi\"\n日本");
		row = sheet.createRow(3);
		row.createCell(0).setCellValue("x");
		row.createCell(1).setCellValue(1);
		row.createCell(3).setCellValue("past row 0");
		book.createSheet("Second").createRow(0).createCell(0).setCellValue("B");
		// Third has only row 2, so its output is the single line "C" with no blank lines before
		// it.
		book.createSheet("Third").createRow(2).createCell(0).setCellValue("C");
		File file = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(file);
		book.write(out);
		out.close();
		return file.getPath();
	}

	static String stdout(String enc, String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes));
		try {
			ExcelToCSV.main(args);
		} finally {
			System.setOut(old);
		}
		// Platform line separators become \n so FIRST compares equal on every OS.
		return bytes.toString(enc).replace(System.lineSeparator(), "\n");
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "MS932").replace(System.lineSeparator(), "\n");
	}

	// Runs main in a child JVM, for the paths that end in System.exit; gives stdout and stderr.
	static String child(String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "ExcelToCSV";
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// The child's output is read to the end of the stream before waitFor, so a child that
		// prints a lot cannot block on a full pipe.
		for (int n; (n = p.getInputStream().read(buf)) > 0;)
			bytes.write(buf, 0, n);
		// The usage, unknown-option and version paths must all exit with status 0.
		assertEquals(0, p.waitFor());
		return bytes.toString("UTF-8");
	}

	@Test
	public void convertsFirstSheetToCsvInMs932() throws Exception {
		assertEquals(FIRST, stdout("MS932", book("b.xlsx")));
	}

	@Test
	public void tsv() throws Exception {
		// Swapping "," for a tab between quotes gives the TSV form of FIRST, with the quoting
		// kept.
		assertEquals(FIRST.replace("\",\"", "\"\t\""), stdout("MS932", book("b.xls"), "-tsv"));
	}

	@Test
	public void out() throws Exception {
		File file = new File(tmp.getRoot(), "o.csv");
		// With -out nothing goes to stdout, and the file is expected in MS932.
		assertEquals("", stdout("MS932", book("b.xlsx"), "-out", file.getPath()));
		assertEquals(FIRST, read(file));
	}

	@Test
	public void enc() throws Exception {
		assertEquals(FIRST, stdout("UTF-8", book("b.xlsx"), "-enc", "UTF-8"));
	}

	@Test
	public void sheet() throws Exception {
		// -sheet counts from 1, so 3 picks Third.
		assertEquals("\"C\"\n", stdout("MS932", book("b.xlsx"), "-sheet", "3"));
	}

	@Test
	public void sheetName() throws Exception {
		assertEquals("\"B\"\n", stdout("MS932", book("b.xlsx"), "-sheet-name", "Second"));
	}

	@Test
	public void severalOutsReadTheSheetGivenBeforeEach() throws Exception {
		File a = new File(tmp.getRoot(), "a.csv"), b = new File(tmp.getRoot(), "b.csv");
		// Options apply left to right. b is written while the name None matches nothing and the
		// default sheet stands, then -sheet 3 takes effect for a.
		stdout("MS932", book("b.xls"), "-sheet-name", "None", "-out", b.getPath(), "-sheet", "3", "-out", a.getPath());
		assertEquals("\"C\"\n", read(a));
		assertEquals(FIRST, read(b));
	}

	@Test
	public void version() throws Exception {
		assertEquals("1.0", child("-version").trim());
	}

	@Test
	public void usage() throws Exception {
		assertTrue(child().contains("-sheet-name: specify name of sheet"));
		String unknown = child("-x");
		assertTrue(unknown.contains("Unknown option: -x") && unknown.contains("options:"));
		assertTrue(child("-tsv").contains("options:"));
	}

	@Test
	public void nameOverIndexAndIndexKeptWithoutMatch() throws Exception {
		String path = book("b.xlsx");
		assertEquals(FIRST, stdout("MS932", path, "-sheet", "2", "-sheet-name", "First"));
		// This is needed because the first main call left -sheet-name First in the static fields.
		reset();
		assertEquals("\"B\"\n", stdout("MS932", path, "-sheet", "2", "-sheet-name", "None"));
	}

	@Test
	public void cellTypes() throws Exception {
		Workbook book = WorkbookFactory.create(true);
		Row row = book.createSheet().createRow(0);
		row.createCell(0).setCellValue(true);
		row.createCell(1).setCellFormula("1+2");
		row.createCell(2).setCellFormula("\"a\"&\"b\"");
		row.createCell(3).setCellFormula("1/0");
		row.createCell(4);
		// Evaluation caches the formula results that getCellString reads. 1/0 is an error and
		// prints empty, like the blank cell, and 1+2 prints as 3.0, unlike the plain 1 in FIRST.
		book.getCreationHelper().createFormulaEvaluator().evaluateAll();
		String[] want = { "true", "3.0", "ab", "", "" };
		for (int c = 0; c < want.length; c++)
			assertEquals(want[c], ExcelToCSV.getCellString(row.getCell(c)));
	}
}
