package com.teldatec.sqltools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CSVAnalyser extends AbstractTool
{
	/**
	 * Collects statistics for one column position: counts of empty and non-empty values, the
	 * candidate column formats still consistent with every non-empty value seen, and a string
	 * format that sees every non-empty value.
	 */
	static class ColumnAnalyser
	{
		private int nulls = 0;
		private int notNulls = 0;
		
		/**
		 * Copies of the candidate formats; an entry is set to null once a value fails to match it
		 * and is never restored, so the set can only shrink.
		 */
		CSVFormat.ColumnFormat[] qualifiedColumnFormats;
		
		CSVFormat.StringFormat stringFormatDefinition = new CSVFormat.StringFormat();
	
		ColumnAnalyser(final Collection<CSVFormat.ColumnFormat> formatDefinitions)
		{
			qualifiedColumnFormats = formatDefinitions.toArray(new CSVFormat.ColumnFormat[formatDefinitions.size()]);
			for (int i = 0; i < qualifiedColumnFormats.length; i++)
			{
				// Each analyser clones the shared definitions, so matching state in one column
				// stays separate from the analysers of the other columns.
				qualifiedColumnFormats[i] = qualifiedColumnFormats[i].clone();
			}
		}
		
		/**
		 * Null and the empty string both count as null here; the counters are updated either way,
		 * and true tells analyse to skip the format checks.
		 */
		private boolean checkNull(final String value)
		{
			if ((value == null) || (value.length() == 0))
			{
				nulls++;
				return true;
			}
			notNulls++;
			return false;
		}
	
		void analyse(final String value)
		{
			if (checkNull(value)) return;
			// The string format sees every non-empty value whatever it returns, because it is the
			// fallback when no qualified format survives and the source of getHeaderValue.
			stringFormatDefinition.matches(value);
			for (int i = 0; i < qualifiedColumnFormats.length; i++)
			{
				// A single non-matching value removes a format for good, and a removed format is
				// not tested again.
				if ((qualifiedColumnFormats[i] != null) && !qualifiedColumnFormats[i].matches(value))
				{
					qualifiedColumnFormats[i] = null;
				}
			}
		}
	
		/**
		 * Returns the surviving formats in their loaded order; the list is empty when every
		 * candidate was eliminated, or when no value other than null or empty was seen only if no
		 * formats were loaded.
		 */
		public Collection<CSVFormat.ColumnFormat> getFormats()
		{
			final ArrayList<CSVFormat.ColumnFormat> formats = new ArrayList<>();
			
			for (final CSVFormat.ColumnFormat format : qualifiedColumnFormats)
			{
				if (format != null) formats.add(format);
			}
			
			return formats;
		}
	
		public String getHeaderValue()
		{
			return stringFormatDefinition.constantValue();
		}

		public boolean isAllwaysNull()
		{
			return notNulls == 0;
		}

		public Boolean isHeader(final ColumnAnalyser header)
		{
			if (header == null) return true;
			if ((header.isAllwaysNull() || (header.getFormats().isEmpty())))
			{
				if (isAllwaysNull() && !header.isAllwaysNull())
				{
					return true;
				}
				else if (!(isAllwaysNull() || getFormats().isEmpty()))
				{
					return true;
				}
				else
				{
					return null;
				}
			}
			else
			{
				return false;
			}
		}

		/**
		 * Writes each surviving format and then the string format, each with the given key prefix.
		 * Only the first entry written stays active; later entries get "## " and remain in the
		 * file as commented-out alternatives. A prefix that already starts with "#" is used
		 * unchanged, because the whole block is commented out.
		 */
		public void write(final PrintStream out, final String prefix)
		{
			int i = 0;
			for (final CSVFormat.ColumnFormat format : getFormats())
			{
				if ((i != 0 && !(prefix.startsWith("#")))) format.write(out, "## " + prefix); else format.write(out, prefix);
				i++;
			}
			if (i != 0 && !(prefix.startsWith("#"))) stringFormatDefinition.write(out, "## " + prefix); else stringFormatDefinition.write(out, prefix);
		}

		/**
		 * The column type comes from the first surviving format, so the order of the loaded
		 * definitions decides precedence; the string format is used only when no qualified format
		 * survives.
		 */
		public String ddlFormat(final Properties ddlProperties)
		{
			final Collection<CSVFormat.ColumnFormat> formats = getFormats();
			if (formats.isEmpty())
			{
				return stringFormatDefinition.ddlFormat(ddlProperties);
			}
			else
			{
				for (final CSVFormat.ColumnFormat format : formats)
				{
					return format.ddlFormat(ddlProperties);
				}
			}
			return null;
		}
	}

	/**
	 * Holds the loaded format definitions and produces both the candidate CSV definitions and the
	 * column formats.
	 */
	private CSVFormat csvFormat = new CSVFormat();
	private File inputFile;
	private File propertiesOutputFile;
	private File ddlOutputFile;
	/**
	 * Chooses the DDL template keys and how generated column names are cased.
	 */
	private final Case casesensitivity;
	/**
	 * DDL templates for the chosen database system, loaded in the constructor.
	 */
	private Properties ddlProperties = new Properties();
	
	public CSVAnalyser(final String taskname, final String directory, final String inputFilename)
			throws IOException
	{
		super(taskname, directory, true);
		
		csvFormat.loadFormatDefinitions(configDir, taskProperties);
		
		inputFile = inputFile(inputFilename);
		// Both outputs are named after the task, as taskname.properties and taskname.sql in the
		// destination directory.
		propertiesOutputFile = new File(destDir, taskname + ".properties").getAbsoluteFile();
		ddlOutputFile = new File(destDir, taskname + ".sql").getAbsoluteFile();
		
		// The rdbms system property selects which DDL template set is loaded; it defaults to
		// Oracle.
		String rdbms = System.getProperty("rdbms", "Oracle");
		loadDDLProperties(ddlProperties, rdbms);
		
		// Precedence for the case mode is the out.case system property, then the task's out.case,
		// then ddl.case from the DDL templates, then sensitive. The value is trimmed and
		// lower-cased, so " UPPER " selects upper; a name that is not a constant makes valueOf
		// throw IllegalArgumentException.
		casesensitivity = Case.valueOf(System.getProperty("out.case", taskProperties.getProperty("out.case", ddlProperties.getProperty("ddl.case", "sensitive"))).trim().toLowerCase());
	}

	/**
	 * Escapes a name for the properties file, which is read back by Properties.load: a space,
	 * "=", ":", "#", "!" and the backslash get a backslash before them, and characters outside
	 * ISO-8859-1 or below a space become unicode escapes. A null name stays null.
	 */
	private static String escape(final String name)
	{
		if (name == null) return null;
		final StringBuilder result = new StringBuilder(name.length());
		for (final char c : name.toCharArray())
		{
			if (" =:#!\\".indexOf(c) >= 0) result.append('\\').append(c);
			else if ((c < ' ') || (c > 0xff)) result.append(String.format("\\u%04x", (int) c));
			else result.append(c);
		}
		return result.toString();
	}

	private ColumnAnalyser newColumnAnalyser()
	{
		// Every new column starts from the full set of qualified formats.
		return new ColumnAnalyser(csvFormat.getQualifiedColumnFormats());
	}

	/**
	 * Feeds the values of one line to the analysers by position and adds analysers when a line has
	 * more values than any earlier line. A shorter line leaves the extra analysers untouched, so
	 * their counts only reflect the lines that reached them.
	 */
	private void analyse(final List<ColumnAnalyser> columns, final List<String> values)
	{
		for (int i = 0; i < values.size(); i++)
		{
			if (columns.size() <= i) columns.add(newColumnAnalyser());
			columns.get(i).analyse(values.get(i));
		}
	}

	/**
	 * Reads the whole file once and lets every candidate CSV definition analyse each line.
	 * Candidates are pruned during reading with isRemovable(false) and pruned again after the last
	 * line with isRemovable(true). The survivors are sorted, and the first one is returned.
	 */
	private CSVFormat.CSVDefinition checkCSVDefinitions() throws IOException
	{
		List<CSVFormat.CSVDefinition> csvDefList = csvFormat.createAllCSVDefinitions();
		LOG.fine("Now Testing " + csvDefList.size() + " csv Definitions ...");

		CSVFormat.CSVDefinition[] csvDefinitions = csvDefList.toArray(new CSVFormat.CSVDefinition[csvDefList.size()]);
		
		try (LineNumberReader br = new LineNumberReader(new InputStreamReader(new FileInputStream(inputFile), StandardCharsets.UTF_8)))
		{
			for (String line = br.readLine(); line != null; line=br.readLine())
			{
				if (br.getLineNumber() % 100 == 0)
				{
					csvDefList = new ArrayList<CSVFormat.CSVDefinition>(csvDefinitions.length);
					for (final CSVFormat.CSVDefinition csvDefinition : csvDefinitions)
					{
						if ((csvDefinition != null) && !csvDefinition.isRemovable(false))
						{
							csvDefList.add(csvDefinition);
						}
					}
					csvDefinitions = csvDefList.toArray(new CSVFormat.CSVDefinition[csvDefList.size()]);
				}
				for (final CSVFormat.CSVDefinition csvDefinition : csvDefinitions)
				{
					if (csvDefinition != null) csvDefinition.analyse(br.getLineNumber(), line);
				}
			}
		}
		csvDefList = new ArrayList<>(csvDefinitions.length);
		for (final CSVFormat.CSVDefinition csvDefinition : csvDefinitions)
		{
			if ((csvDefinition != null) && !csvDefinition.isRemovable(true))
			{
				csvDefList.add(csvDefinition);
			}
		}
		csvDefinitions = csvDefList.toArray(new CSVFormat.CSVDefinition[csvDefList.size()]);
		// The order comes from CSVDefinition's natural ordering, and the first element is taken as
		// the most likely format.
		Arrays.sort(csvDefinitions);
		LOG.fine("File might be one of the following csv Formats:");
		for (final CSVFormat.CSVDefinition csvDefinition : csvDefinitions)
		{
			LOG.fine("  " + csvDefinition);
		}
		LOG.fine("Using the 1st for column format analysis.");
		return csvDefinitions[0]; 
	}
	
	@Override
	public void run() throws SQLException, IOException
	{
		LOG.fine(csvFormat.getQualifiedColumnFormats().size() + " FormatDefinitions loaded");
		final CSVFormat.CSVDefinition csvDefinition = checkCSVDefinitions();
			
		List<ColumnAnalyser> firstColumns = new ArrayList<>(csvDefinition.getNumFirstLineColumns());
		List<ColumnAnalyser> nextColumns = new ArrayList<>(csvDefinition.getNumFirstLineColumns());
		List<ColumnAnalyser> columns = firstColumns;
		List<String> firstValues = null;
		
		try (LineNumberReader br = new LineNumberReader(new InputStreamReader(new FileInputStream(inputFile),StandardCharsets.UTF_8)))
		{
			for(String line = br.readLine(); line != null; line = br.readLine())
			{
				try
				{
					// Lines for which getValues returns null are skipped, and an exception from
					// splitting or analysing a line is swallowed, so one bad line does not stop
					// the analysis.
					final List<String> values = csvDefinition.getValues(line);
					if (values != null)
					{
						analyse(columns, values);
						if (br.getLineNumber() == 1) firstValues = values;
					}
				}
				catch (Exception ea)
				{
					// ignore
				}
				// the first line is analysed separately to detect a header line
				if (br.getLineNumber() == 1) columns = nextColumns;
			}
		}

		Boolean header = null;
		if (nextColumns.size() > firstColumns.size())
		{
			header = false;
		}
		else
		{
			for (int i = 0; (header == null) && (i < nextColumns.size()); i++)
			{
				header = nextColumns.get(i).isHeader(firstColumns.get(i));
			}
		}
		// Line 1 is data, so its values count in the data columns too.
		if (Boolean.FALSE.equals(header) && (firstValues != null)) analyse(nextColumns, firstValues);
		LOG.fine("First line contains column names: " + ((header == null) ? "maybe" : header));
		// Precedence for the table name is the out.table system property, then the task's
		// out.table, then the task name.
		final String tablename = System.getProperty("out.table", taskProperties.getProperty("out.table", taskname));
		
		// The properties file is written in ISO-8859-1, the encoding Properties.load reads, and
		// names are passed through escape to match.
		try (PrintStream out = new PrintStream(propertiesOutputFile, "ISO-8859-1"))
		{
			out.println("## Part 1 - File Definition");
			out.println("## Part 1.a) Format");
			csvDefinition.write(out, "");
			out.println("## csv.header=[false|true]");out.println("## if true, the first line of the file contains columnnames otherwise the first line contains data");
			// Only a definite false writes csv.header=false; an undecided header is written as
			// true.
			if (Boolean.FALSE.equals(header))
			{
				out.println("csv.header=false");
				out.println("");
				out.println("## Part 1.b) Columns");
				out.println("");
				out.println("## columns=[position|name]");
				out.println("## indicates if column format definitions and the mapping to the respective table columns is based on the column's position");
				out.println("## in the file or the columns name. If header=false, columns=name requires a position to name mapping.");
				out.println("columns=position");
			}
			else
			{
				out.println("csv.header=true");
				out.println("");
				out.println("## Part 1.b) Columns");
				out.println("");
				out.println("## columns=[position|name]");
				out.println("## indicates if column format definitions and the mapping to the respective table columns is based on the column's position");
				out.println("## in the file or the columns name. If header=false, columns=name requires a position-to-name-mapping (see below).");
				out.println("columns=name");

				out.println("");
				out.println("## columns.(columnname).format=(formatname)");out.println("## Define every column's most likely format by it's FormatDefinition Name");
				for (int i = 0; i < nextColumns.size(); i++)
				{
					final String csvColumnName = firstColumns.get(i).getHeaderValue();
					
					// For example, a header cell "Order Id" gives the key prefix column.Order\ Id.
					nextColumns.get(i).write(out, "column." + escape(csvColumnName) + ".");
				}
			}

				String prefix = "";
				if (!Boolean.FALSE.equals(header))
				{
					prefix = "## ";
					out.println("");
					out.println("## In case of columns=position this is defined as ");
				}
				out.println("");out.println("## column.(columnposition).format=(formatname)");out.println("## Define every column's most likely format by it's FormatDefinition Name");out.println("");
				for (int i = 0; i < nextColumns.size(); i++)
				{
					final String csvColumnPosition = String.valueOf(i + 1);
					
					nextColumns.get(i).write(out, prefix + "column." + csvColumnPosition + ".");
				}
				
				if (!Boolean.FALSE.equals(header))
				{
					prefix = "## ";
				}
				out.println("");out.println("## column.(columnposition).name=(columnname)");out.println("## Define or override a column's name (position-to-name-mapping).");out.println("## This is required in case of header=false and columns=name. It can also be used to adjust a columnname.");out.println("");
				for (int i = 0; i < nextColumns.size(); i++)
				{
					final String csvColumnPosition = String.valueOf(i + 1);
					final String csvColumnName;
					// Without a header, placeholders such as <ColumnName3> are written; otherwise
					// the line-1 cell is used. Every line of this block is commented out.
					if (header != null && !header)
					{
						csvColumnName = "<ColumnName" + csvColumnPosition + ">";
					}
					else
					{
						csvColumnName = firstColumns.get(i).getHeaderValue();
					}
					out.println("## column." + csvColumnPosition + ".name=" + escape(csvColumnName));
				}
				
				out.println("");out.println("");out.println("## Part 2 - Mapping Definition");out.println("");
				out.println("## out.case=[sensitive|upper]");out.println("## Defines case sensitivity of the column names.");
				out.println("out.case=" + casesensitivity.name());
				
				out.println("");out.println("## out.table=(tablename)");out.println("## Defines the name of the target table.");
				out.println("out.table=" + tablename);

				out.println("");out.println("## columns.map-auto=[true|false]");out.println("## Automatic mapping based on column names.");
				out.println("columns.map-auto=false");

				// Without a header, table columns get names generated from the ddl.columnname
				// template, with {position} replaced by the 1-based position; the default template
				// gives SPALTE1, SPALTE2 and so on.
				if (header != null && !header)
				{
					out.println("");
					out.println("## map.(tablecolumn)=(columnposition)");
					out.println("## maps a column from the the file to a column of the target table.");
					for (int i = 0; i < nextColumns.size(); i++)
					{
						final String csvColumnPosition = String.valueOf(i + 1);
						final String ddlColumnPosition = String.valueOf(i + 1);
						final String ddlColumnName = Pattern.compile("\\{position\\}").matcher(ddlProperties.getProperty("ddl.columnname", "SPALTE{position}")).replaceAll(ddlColumnPosition);
						out.println("map." + ddlColumnName + "=" + csvColumnPosition);
					}

					out.println("");
					out.println("## In case of columns=name this is defined as ");
					out.println("## map.(tablecolumn)=(columnname)");
					for (int i = 0; i < nextColumns.size(); i++)
					{
						final String csvColumnPosition = String.valueOf(i + 1);
						final String ddlColumnPosition = String.valueOf(i + 1);
						final String csvColumnName = "<ColumnName" + csvColumnPosition + ">";
						final String ddlColumnName = Pattern.compile("\\{position\\}").matcher(ddlProperties.getProperty("ddl.columnname", "SPALTE{position}")).replaceAll(ddlColumnPosition);
						out.println("## map." + ddlColumnName + "=" + csvColumnName);
					}
				}
				else
				{
					// With a header, or when undecided, each table column is the line-1 cell after
					// case conversion; in upper mode, order_id maps to ORDER_ID.
					out.println("");
					out.println("## map.(tablecolumn)=(columnname)");
					out.println("## maps a column from the the file to a column of the target table.");
					out.println("## (Overrides Automapping.)");
					for (int i = 0; i < nextColumns.size(); i++)
					{
						final String csvColumnName = firstColumns.get(i).getHeaderValue();
						final String ddlColumnName = casesensitivity.value(csvColumnName);
						out.println("map." + escape(ddlColumnName) + "=" + escape(csvColumnName));
					}

					out.println("");
					out.println("## In case of columns=position this is defined as ");
					out.println("## map.(tablecolumn)=(columnposition)");
					for (int i = 0; i < nextColumns.size(); i++)
					{
						final String csvColumnPosition = String.valueOf(i + 1);
						final String csvColumnName = firstColumns.get(i).getHeaderValue();
						final String ddlColumnName = casesensitivity.value(csvColumnName);
						out.println("## map." + escape(ddlColumnName) + "=" + csvColumnPosition);
					}
				}
				out.flush();
			}
		
		// Each column fills the column template's {columnname} and {format}, and the columns are
		// joined with ddl.column.separator. The joined text and the table name then fill {columns}
		// and {tablename} in the create template; the case mode picks both template keys.
		try (PrintStream out = new PrintStream(ddlOutputFile, "UTF-8"))
		{
			StringBuilder ddlColumns = new StringBuilder();
						
			String ddl = ddlProperties.getProperty(casesensitivity.ddl_create(), "create table {tablename} ({columns})");
			for (int i = 0; i < nextColumns.size(); i++)
			{
				String ddlColumnName;
				if (header != null && !header)
				{
					// These generated names match the map entries in the properties file, so the
					// two files agree.
					ddlColumnName = Pattern.compile("\\{position\\}").matcher(ddlProperties.getProperty("ddl.columnname", "SPALTE{position}")).replaceAll(String.valueOf(i + 1));
				}
				else
				{
					ddlColumnName = casesensitivity.value(firstColumns.get(i).getHeaderValue());
				}
				String ddlColumnFormat = nextColumns.get(i).ddlFormat(ddlProperties);
				String ddlColumn = ddlProperties.getProperty(casesensitivity.ddl_column(), "{columnname} {format}");
				// quoteReplacement keeps any $ or \ in the column name literal in the replacement.
				ddlColumn = Pattern.compile("\\{columnname\\}").matcher(ddlColumn).replaceAll(Matcher.quoteReplacement(ddlColumnName));
				ddlColumn = Pattern.compile("\\{format\\}").matcher(ddlColumn).replaceAll(ddlColumnFormat);
				if (i > 0) ddlColumns.append(ddlProperties.getProperty("ddl.column.separator", ", "));
				ddlColumns.append(ddlColumn);
			}
			
			ddl = Pattern.compile("\\{tablename\\}").matcher(ddl).replaceAll(Matcher.quoteReplacement(tablename));
			ddl = Pattern.compile("\\{columns\\}").matcher(ddl).replaceAll(Matcher.quoteReplacement(ddlColumns.toString()));
			out.println(ddl);
			out.flush();
		}
	}
	
	public static void main(final String[] args)
	{
		// Delegates to the inherited main, passing this class.
		main(CSVAnalyser.class, args);
	}
}
