package com.teldatec.sqltools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class CSV2xlsx extends AbstractTool implements Archivable
{
	/**
	 * Fallback converter used by qualify when no column format matches a value, so every
	 * non-matching value is handled as a string.
	 */
	private static final CSVFormat.StringFormat stringFormat = new CSVFormat.StringFormat();

	private final CSVFormat csvFormat = new CSVFormat();
	private final CSVFormat.CSVDefinition csvDefinition;
	private final String inputFileName;
	private final List<CSVFormat.ColumnFormat> qualifiedColumnFormats = csvFormat.getQualifiedColumnFormats();

	CSV2xlsx(String taskname, String directory, String inputFilename) throws IOException
	{
		super(taskname, directory, true);
		csvFormat.loadFormatDefinitions(configDir, taskProperties);
		this.inputFileName = inputFilename;
		csvDefinition = CSVFormat.CSVDefinition.valueOf(csvFormat, taskProperties);
	}

	/**
	 * Tries each qualified column format in list order and takes the first whose matches accepts
	 * the value, so earlier formats win on overlapping patterns. The converted object goes into
	 * slot 0 of the caller's one-element array, and the format's base type is returned to pick the
	 * cell type. The caller reuses that array for every cell.
	 */
	BaseFormat qualify(String stringValue, Object[] qualifiedValue)
	{
		for (CSVFormat.ColumnFormat format : qualifiedColumnFormats)
			if (format.matches(stringValue))
			{
				qualifiedValue[0] = format.toJavaObject(stringValue);
				return format.baseFormat;
			}

		qualifiedValue[0] = stringFormat.toJavaObject(stringValue);
		return BaseFormat.STRING;
	}

	/**
	 * Maps a date format setting to a POI built-in format index. It returns 0 for null, the index
	 * for the named aliases or a built-in pattern, and null when the text is not a built-in
	 * pattern. Null tells the caller to register it as a custom format.
	 */
	private static Integer predefined(String nameOrPattern)
	{
		if (nameOrPattern == null)
			return 0;

		if (nameOrPattern.equalsIgnoreCase("shortdate"))
			return BuiltinFormats.getBuiltinFormat("m/d/yy");

		if (nameOrPattern.equalsIgnoreCase("longdate"))
			return BuiltinFormats.getBuiltinFormat("m/d/yy");

		if (nameOrPattern.equalsIgnoreCase("shortdatetime"))
			return BuiltinFormats.getBuiltinFormat("m/d/yy h:mm");

		final int result = BuiltinFormats.getBuiltinFormat(nameOrPattern);
		// BuiltinFormats.getBuiltinFormat gives -1 for patterns it does not know.
		return result == -1 ? null : Integer.valueOf(result);
	}

	public void process(SXSSFWorkbook wb, Path inputFile, String charsetName, String sheetName, CellStyle dateStyle, CellStyle datetimeStyle)
		throws IOException
	{
		try (LineNumberReader csv = new LineNumberReader(new InputStreamReader(Files.newInputStream(inputFile), charsetName)))
		{
			final Sheet sheet = wb.createSheet(sheetName);

			// rownum advances for every line read, blank ones included, so sheet rows keep the CSV
			// line positions. For example, lines "a", "" and "b" fill rows 0 and 2 and leave row 1
			// empty.
			int rownum = -1;

			final Object[] qualifiedValue = new Object[1];
			List<String> values=new ArrayList<>();

			String line;
			
			for (line = csv.readLine(); line != null; line = csv.readLine())
			{
				values=csvDefinition.getValues(line);
				++rownum;

				if (values == null || values.isEmpty())
					continue; // blank line, ignore

				final Row row = sheet.createRow(rownum);

				// Cells without a value are skipped by index, so the remaining cells stay in their
				// CSV columns.
				for (int cellnum = 0; cellnum < values.size(); ++cellnum)
				{
					final BaseFormat format = qualify(values.get(cellnum), qualifiedValue);

					if (qualifiedValue[0] == null)
						continue; // blank cell

					switch (format)
					{
						case DATE:
						{
							final Cell cell = row.createCell(cellnum);
							// The casts rely on the matched column format producing LocalDate for
							// DATE and LocalDateTime for DATETIME or TIMESTAMP.
							cell.setCellValue((LocalDate)qualifiedValue[0]);
							if (dateStyle != null)
								cell.setCellStyle(dateStyle);
							break;
						}

						case DATETIME:
						case TIMESTAMP:
						{
							final Cell cell = row.createCell(cellnum);
							cell.setCellValue((LocalDateTime)qualifiedValue[0]);
							if (datetimeStyle != null)
								cell.setCellStyle(datetimeStyle);
							break;
						}

						case NUMBER:
						case INTEGER:
							row.createCell(cellnum).setCellValue(((Number)qualifiedValue[0]).doubleValue());
							break;

						default:
							row.createCell(cellnum).setCellValue(qualifiedValue[0].toString());
					}
				}
			}
		}
	}

	public void write(OutputStreamFactory outputStreamFactory, String outputFilename) throws IOException
	{
		final String xlstemplate = taskProperties.getProperty("xls.template", "").trim();
		XSSFWorkbook template = null;
		SXSSFWorkbook wb;

		// A window of one row keeps only the current row in memory and flushes earlier rows to
		// temporary files. process therefore must create rows in ascending order, which its line
		// loop does.
		if (xlstemplate.isEmpty())
			wb = new SXSSFWorkbook(1);
		else
		{
			try (InputStream inputStream = Files.newInputStream(inputFile(xlstemplate).toPath()))
			{
				template = new XSSFWorkbook(inputStream);
			}
			// The streaming workbook builds on the template's sheets and styles, so new sheets are
			// appended to the template's content.
			wb = new SXSSFWorkbook(template, 1);
		}
		
		try
		{
			wb.setCompressTempFiles(true);
			final CreationHelper createHelper = wb.getCreationHelper();

			CellStyle dateStyle = null;
			String formatName = taskProperties.getProperty("xls.format.date", "shortdate");
			Integer predefined = predefined(formatName);
			if (predefined != null)
			{
				// A predefined index of 0 leaves the style null, so process writes dates without
				// setting a style.
				if (predefined.intValue() != 0)
				{
					dateStyle = wb.createCellStyle();
					dateStyle.setDataFormat(predefined.shortValue());
				}
			}
			else
			{
				dateStyle = wb.createCellStyle();
				dateStyle.setDataFormat(createHelper.createDataFormat().getFormat(formatName));
			}

			CellStyle datetimeStyle = null;
			formatName = taskProperties.getProperty("xls.format.datetime", "shortdatetime");
			predefined = predefined(formatName);
			if (predefined != null)
			{
				if (predefined.intValue() != 0)
				{
					datetimeStyle = wb.createCellStyle();
					datetimeStyle.setDataFormat(predefined.shortValue());
				}
			}
			else
			{
				datetimeStyle = wb.createCellStyle();
				datetimeStyle.setDataFormat(createHelper.createDataFormat().getFormat(formatName));
			}

			final String charsetName = taskProperties.getProperty("in.encoding", "UTF-8");
			String inFilename = getInputFileName(inputFileName);
			// A resolved input file produces one sheet. Otherwise xls.sheets must list the sheet
			// names, for example "Orders, Items". Each name reads from its xls.sheet.<name>
			// property, or from <name>.csv when that property is unset.
			if (inFilename != null)
			{
				final String sheet = taskProperties.getProperty("xls.sheet", "Sheet1");
				process(wb, inputFile(inFilename).toPath(), charsetName, sheet, dateStyle, datetimeStyle);
			}
			else
			{
				final String sheets = taskProperties.getProperty("xls.sheets");

				if (sheets == null)
					throw new NullPointerException("xls.sheets");

				final StringTokenizer stringTokenizer = new StringTokenizer(sheets, ",");

				while (stringTokenizer.hasMoreTokens())
				{
					final String sheet = stringTokenizer.nextToken().trim();

					// Empty entries, as in "A,,B", are skipped.
					if (sheet.isEmpty())
						continue;

					inFilename = taskProperties.getProperty("xls.sheet." + sheet, sheet + ".csv");
					process(wb, inputFile(inFilename).toPath(), charsetName, sheet, dateStyle, datetimeStyle);
				}
			}

			// A template may carry a placeholder sheet named ((removeme)), which is dropped once
			// the data sheets exist.
			if (template != null)
			{
				Sheet removeme = wb.getSheet("((removeme))");
				if (removeme != null)
					wb.removeSheetAt(wb.getSheetIndex(removeme));
			}

			try (final OutputStream out = outputStreamFactory.newOutputStream(outputFilename))
			{
				wb.write(out);
			}
		}
		finally
		{
			// dispose removes the streaming temporary files even when processing or writing fails.
			// The template is closed only after that, because the streaming workbook was built on
			// it.
			wb.dispose();

			if (template != null)
				template.close();
		}
	}

	@Override
	public void write(Connection dataConnection, OutputStreamFactory outputStreamFactory, boolean addSQLFile) throws IOException
	{
		// The output name defaults to the task name plus .xlsx, and replacements are applied to
		// it.
		final String filename = replace(taskProperties.getProperty("out.file", taskname + ".xlsx"), replacements);
		write(outputStreamFactory, filename);
	}

	@Override
	public void run() throws IOException
	{
		final OutputStreamFactory outputStreamFactory = new OutputStreamFactory.DirOutputStreamFactory(destDir);
		// No connection is passed, and the SQL-file flag is false. This override does not use
		// either of them.
		write(null, outputStreamFactory, false);
	}

	public static void main(String[] args)
	{
		AbstractTool.main(CSV2xlsx.class, args);
	}
}
