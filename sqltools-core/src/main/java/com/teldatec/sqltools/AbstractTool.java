package com.teldatec.sqltools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of every tool: reads the task's properties from the configuration directory and starts a
 * tool from the command line.
 */
public abstract class AbstractTool {

	static final Logger LOG = Logger.getLogger(AbstractTool.class.getPackage().getName());

	protected final String taskname;

	/**
	 * The properties of file &lt;configDir&gt;/&lt;taskname&gt;.properties, empty when there is
	 * no such file.
	 */
	protected final Properties taskProperties = new Properties();

	/**
	 * Values for [[name]] placeholders: the task properties with the system properties put over
	 * them.
	 */
	protected final Properties replacements = new Properties();

	protected final File configDir;

	/**
	 * The absolute output directory, or null when none was given.
	 */
	protected final File destDir;

	private final boolean supportSourceDir;

	protected AbstractTool(String taskname, String directory, boolean supportSourceDir) throws IOException {
		this.taskname = taskname;
		this.supportSourceDir = supportSourceDir;
		String name = System.getProperty("config.dir");
		configDir = new File(name == null ? "" : name).getAbsoluteFile();
		File taskFile = new File(configDir, taskname + ".properties");
		LOG.fine("searching task file " + taskFile.getPath());
		if (taskFile.isFile()) {
			try (InputStream in = new FileInputStream(taskFile)) {
				taskProperties.load(in);
			}
		}
		destDir = directory == null ? null : new File(directory).getAbsoluteFile();
		replacements.putAll(taskProperties);
		replacements.putAll(System.getProperties());
	}

	public abstract void run() throws SQLException, IOException;

	/**
	 * Builds the tool through its (String, String, String) constructor from up to three
	 * arguments, missing ones given as null, and runs it. Exits 0 on success and 1 on failure.
	 */
	static void main(Class<? extends AbstractTool> toolClass, String[] args) {
		String[] toolArgs = Arrays.copyOf(args, 3);
		try {
			Constructor<? extends AbstractTool> constructor = toolClass.getDeclaredConstructor(String.class,
					String.class, String.class);
			constructor.setAccessible(true);
			constructor.newInstance((Object[]) toolArgs).run();
		} catch (InvocationTargetException e) {
			LOG.log(Level.SEVERE, toolClass.getSimpleName() + " failed", e.getCause());
			System.exit(1);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, toolClass.getSimpleName() + " failed", e);
			System.exit(1);
		}
		System.exit(0);
	}

	/**
	 * Replaces [[name]] placeholders in text; null stays null.
	 */
	static String replace(String text, Properties values) {
		return text == null ? null : AbstractSQLTool.replaceSQL(text, values);
	}

	/**
	 * @return the given name, else the task property in.file with its placeholders replaced, else
	 *         null
	 */
	String getInputFileName(String name) {
		return name != null ? name : replace(taskProperties.getProperty("in.file"), replacements);
	}

	/**
	 * A relative name is resolved against the system property in.dir when this tool supports a
	 * source directory and the property is set, else against the current directory.
	 */
	File inputFile(String name) {
		File file = new File(name);
		String sourceDir = supportSourceDir ? System.getProperty("in.dir") : null;
		if (file.isAbsolute() || sourceDir == null)
			return file.getAbsoluteFile();
		return new File(new File(sourceDir).getAbsoluteFile(), name);
	}

	private static Reader readerUTF8(File dir, String fileName, String resourceName) throws IOException {
		if (fileName != null) {
			File file = new File(fileName).isAbsolute() ? new File(fileName) : new File(dir, fileName);
			if (file.isFile())
				return new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
		}
		InputStream in = resourceName == null ? null
				: AbstractTool.class.getClassLoader().getResourceAsStream(resourceName);
		return in == null ? null : new InputStreamReader(in, StandardCharsets.UTF_8);
	}

	/**
	 * A UTF-8 reader of the first source that exists: name as a file under dir or else as a
	 * class-path resource, when name is given; otherwise file defaultName under dir, resource
	 * defaultResource, file fallbackName under dir, resource fallbackResource.
	 *
	 * @return the reader, or null when none of them exists
	 */
	static Reader fileOrResourceUTF8(File dir, String name, String defaultName, String defaultResource,
			String fallbackName, String fallbackResource) throws IOException {
		if (name != null)
			return readerUTF8(dir, name, name);
		Reader reader = readerUTF8(dir, defaultName, defaultResource);
		return reader != null ? reader : readerUTF8(dir, fallbackName, fallbackResource);
	}

	/**
	 * Loads the definitions of an RDBMS: file RDBMS_&lt;rdbms&gt;.properties in configDir, else
	 * the resource of that name in this package; nothing when neither exists.
	 */
	private void loadRDBMSProperties(Properties into, String rdbms) throws IOException {
		String name = "RDBMS_" + rdbms + ".properties";
		File file = new File(configDir, name);
		try (InputStream in = file.isFile() ? new FileInputStream(file)
				: AbstractTool.class.getResourceAsStream(name)) {
			if (in != null)
				into.load(in);
			else
				LOG.fine("no definitions found for RDBMS " + rdbms);
		}
	}

	void loadScriptProperties(Properties into, String rdbms) throws IOException {
		loadRDBMSProperties(into, rdbms);
	}

	void loadSQLProperties(Properties into, String rdbms) throws IOException {
		loadRDBMSProperties(into, rdbms);
	}

	void loadDMLProperties(Properties into, String rdbms) throws IOException {
		loadRDBMSProperties(into, rdbms);
	}

	void loadDDLProperties(Properties into, String rdbms) throws IOException {
		loadRDBMSProperties(into, rdbms);
	}

	/**
	 * @return a stream that writes each line it is given to LOG at the given level
	 */
	OutputStream loggerOutputStream(final Level level) {
		return new OutputStream() {
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();

			@Override
			public void write(int b) {
				if (b != '\n') {
					line.write(b);
					return;
				}
				String text = new String(line.toByteArray(), Charset.defaultCharset());
				LOG.log(level, text.endsWith("\r") ? text.substring(0, text.length() - 1) : text);
				line.reset();
			}

			@Override
			public void close() {
				if (line.size() > 0)
					write('\n');
			}
		};
	}
}
