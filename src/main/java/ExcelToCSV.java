/*
 * Converts one sheet of a spreadsheet read by Apache POI into quoted CSV or TSV text. main parses
 * options into static fields, and each -out records a Job holding the sheet choice current at that
 * point. With at most one Job, the sheet is streamed to stdout or that file by convertExcelToCSV.
 * Otherwise the workbook is loaded once and convertBookToCSV writes each Job to its own file. Both
 * converters read the static delimiter, which main must set before calling them.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelToCSV {
	static final String ExcelToCSV_dist_DIR = "http://dist.example/Java/ExcelToCSV";
	static final String ExcelToCSV_dist_URL = ExcelToCSV_dist_DIR + "/ExcelToCSV.jar";
	static final String ExcelToCSV_dist_VER = ExcelToCSV_dist_DIR + "/ExcelToCSV.version";
	static final double ExcelToCSV_VERSION = 1.00;
	static final String prg = "ExcelToCSV";

	/**
	 * Sheet settings below are 1-based indexes, as given on the command line; the converters
	 * subtract 1 when asking the workbook.
	 */
	static boolean b_csv = true;
	static PrintWriter writer = null;
	static String delimiter = ",";
	static int target_sheet = 1;
	static String target_sheet_name = null;
	static int current_sheet = 1;

	static void usage() {
		System.err.println("ExcelToCSV: % ExcelToCSV file.xls [options]");
		System.err.println("options:");
		System.err.println("\t-tsv: output as tab separated values");
		System.err.println("\t-out: specify output file");
		System.err.println("\t-enc: specify output encode");
		System.err.println("\t-sheet: specify sheet index");
		System.err.println("\t-sheet-name: specify name of sheet");
		System.exit(0);
	}

	/**
	 * Snapshot of the sheet options taken when -out is seen, so order matters: "-sheet 2 -out
	 * a.csv -sheet 3 -out b.csv" yields jobs for sheets 2 and 3.
	 */
	static class Job {
		int target_sheet = 0;
		String target_sheet_name = null;
		String outfile = null;
	}

	public static void main(String args[]) throws Exception {
		// Rewraps stderr as autoflushing UTF-8 so progress text and sheet names print
		// consistently.
		System.setErr(new PrintStream(System.err, true, "UTF-8"));
		if (args.length == 0)
			usage();
		String infile = "";
		String outfile = null;
		// Default output charset, overridable by -enc.
		String enc = "MS932";
		ArrayList<Job> jobList = new ArrayList<Job>();
		for (int i = 0; i < args.length; ++i) {
			if (args[i].charAt(0) == '-') {
				String opt = args[i];
				if ("-tsv".equals(opt)) {
					b_csv = false;
				} else if ("-out".equals(opt)) {
					if (i + 1 < args.length)
						outfile = args[++i];
					Job job = new Job();
					job.target_sheet = target_sheet;
					job.target_sheet_name = target_sheet_name;
					job.outfile = outfile;
					jobList.add(job);
				} else if ("-enc".equals(opt)) {
					if (i + 1 < args.length)
						enc = args[++i];
				} else if ("-sheet".equals(opt)) {
					if (i + 1 < args.length)
						target_sheet = new Integer(args[++i]);
				} else if ("-sheet-name".equals(opt)) {
					if (i + 1 < args.length)
						target_sheet_name = args[++i];
				} else if ("-version".equals(opt)) {
					System.out.println(Double.toString(ExcelToCSV_VERSION));
					System.exit(0);
				} else {
					System.err.println("Unknown option: " + opt);
					usage();
				}
			} else
				infile = args[i];
		}
		if (infile.equals(""))
			usage();

		// With zero or one -out, the Job snapshot is ignored and the final static sheet settings
		// and last outfile are used, so "-out a.csv -sheet 2" still converts sheet 2.
		if (jobList.size() <= 1) {
			try {
				if (outfile == null)
					writer = new PrintWriter(new OutputStreamWriter(System.out, enc));
				else
					writer = new PrintWriter(new File(outfile), enc);
				if (writer == null)
					usage();
			} catch (Exception e) {
				System.err.println(e + "\n");
				usage();
			}
			// Set after parsing, so -tsv takes effect wherever it appears among the options.
			delimiter = (b_csv) ? "," : "\t";
			FileInputStream fin = new FileInputStream(infile);
			convertExcelToCSV(fin, writer, System.err);
			fin.close();

		} else {
			try {
				FileInputStream fin = new FileInputStream(infile);
				// The workbook is parsed once and shared by every job, rather than reopening the
				// input per output file.
				Workbook book = loadExcel(fin, System.err);
				fin.close();
				delimiter = (b_csv) ? "," : "\t";
				for (Job job : jobList) {
					target_sheet = job.target_sheet;
					target_sheet_name = job.target_sheet_name;
					outfile = job.outfile;
					// Each job opens and closes its own writer in the chosen encoding.
					writer = new PrintWriter(new File(job.outfile), enc);
					convertBookToCSV(book, job, writer, System.err);
					writer.close();
				}
			} catch (Exception e) {
				System.err.println(e + "\n");
				usage();
			}
		}
	}

	/**
	 * Returns "" for a missing, blank or error cell, so callers emit an empty quoted field.
	 */
	static String getCellString(Cell cell) {
		if (cell == null)
			return "";
		String s = "";
		switch (cell.getCellType()) {
		case NUMERIC:
			// Whole numbers print without ".0", so 3 gives "3" and 3.7 gives "3.7". Numeric
			// formula results keep the double form, so 3 gives "3.0".
			double d = cell.getNumericCellValue();
			s = (d == (long) d) ? "" + (long) d : "" + d;
			break;
		case BOOLEAN:
			s = "" + cell.getBooleanCellValue();
			break;
		case STRING:
			s = cell.getStringCellValue();
			break;
		case FORMULA:
			// Uses the value cached in the file when the formula was last evaluated; nothing is
			// recalculated here.
			switch (cell.getCachedFormulaResultType()) {
			case NUMERIC:
				s = "" + cell.getNumericCellValue();
				break;
			case BOOLEAN:
				s = "" + cell.getBooleanCellValue();
				break;
			case STRING:
				s = cell.getStringCellValue();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return s;
	}

	/**
	 * Only reports the sheet count; sheet selection happens per job in convertBookToCSV.
	 */
	static Workbook loadExcel(InputStream in, PrintStream err) throws IOException, InvalidFormatException {
		Workbook book = WorkbookFactory.create(in);
		if (book == null)
			return null;
		int sheets = book.getNumberOfSheets();
		err.println("Sheets:" + sheets);
		return book;
	}

	static void convertExcelToCSV(InputStream in, PrintWriter out, PrintStream err) throws IOException,
			InvalidFormatException {
		Workbook book = WorkbookFactory.create(in);
		if (book == null)
			return;
		int sheets = book.getNumberOfSheets();
		err.print("Sheets:" + sheets + ", ");
		// A matching sheet name overrides the index, turning 0-based position s into 1-based
		// target_sheet; with no match the -sheet index stays in force.
		if (target_sheet_name != null && target_sheet_name.length() > 0) {
			for (int s = 0; s < sheets; ++s) {
				if (target_sheet_name.equals(book.getSheetName(s))) {
					target_sheet = s + 1;
					break;
				}
			}
		}
		// An index past the last sheet produces no output, and stderr is left without its closing
		// newline.
		if (target_sheet > sheets)
			return;
		String sheetName = book.getSheetName(target_sheet - 1);
		err.print("SheetName:" + sheetName + ", ");
		Sheet sheet = book.getSheetAt(target_sheet - 1);
		// Physical rows counts only rows that exist, so an empty sheet gives 0 and skips the body.
		int rows = sheet.getPhysicalNumberOfRows();
		err.print("Rows:" + rows + ", ");
		if (rows >= 1) {
			Row row = sheet.getRow(sheet.getFirstRowNum());
			// The column count comes from the width of row 0, or of the first row present when
			// row 0 is absent. Later rows are cut or padded to match, so if row 0 spans A..C
			// every line has 3 fields.
			int cells = row.getLastCellNum();
			err.print("Cells:" + cells);
			int lastRowNum = sheet.getLastRowNum();
			// Walks every row number but skips absent rows, so gaps in the sheet leave no blank
			// lines.
			for (int r = 0; r <= lastRowNum; r++) {
				row = sheet.getRow(r);
				if (row == null)
					continue;
				for (int c = 0; c < cells; c++) {
					if (c > 0)
						out.print(delimiter);
					// Every field is quoted, even empty ones, for both delimiters.
					out.print("\"");
					Cell cell = row.getCell(c);
					if (cell != null) {
						String v = getCellString(cell);
						if (v != null) {
							// Newlines become spaces and the text is trimmed, then quotes are
							// doubled, so a value `a"b` is written as "a""b".
							v = v.replaceAll("\n", " ").trim();
							out.print(v.replaceAll("\"", "\"\""));
						}
					}
					out.print("\"");
				}
				out.println();
			}
		}
		err.println();
		out.flush();
	}

	/**
	 * Same conversion as convertExcelToCSV but driven by a Job on a workbook already loaded. A
	 * name match is stored back into job.target_sheet.
	 */
	static void convertBookToCSV(Workbook book, Job job, PrintWriter out, PrintStream err) throws IOException,
			InvalidFormatException {
		int sheets = book.getNumberOfSheets();
		if (job.target_sheet_name != null && job.target_sheet_name.length() > 0) {
			for (int s = 0; s < sheets; ++s) {
				if (job.target_sheet_name.equals(book.getSheetName(s))) {
					job.target_sheet = s + 1;
					break;
				}
			}
		}
		if (job.target_sheet > sheets)
			return;
		String sheetName = book.getSheetName(job.target_sheet - 1);
		err.print("SheetName:" + sheetName + ", ");
		Sheet sheet = book.getSheetAt(job.target_sheet - 1);
		int rows = sheet.getPhysicalNumberOfRows();
		// Ends the status line here, since no cell count is printed in this path.
		err.println("Rows:" + rows);
		if (rows >= 1) {
			Row row = sheet.getRow(sheet.getFirstRowNum());
			int cells = row.getLastCellNum();
			int lastRowNum = sheet.getLastRowNum();
			for (int r = 0; r <= lastRowNum; r++) {
				row = sheet.getRow(r);
				if (row == null)
					continue;
				for (int c = 0; c < cells; c++) {
					if (c > 0)
						out.print(delimiter);
					out.print("\"");
					Cell cell = row.getCell(c);
					if (cell != null) {
						String v = getCellString(cell);
						if (v != null) {
							v = v.replaceAll("\n", " ").trim();
							out.print(v.replaceAll("\"", "\"\""));
						}
					}
					out.print("\"");
				}
				out.println();
			}
		}
		out.flush();
	}
}
