package com.teldatec.sqltools;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;
import java.util.Properties;

/**
 * The kind of a column's values, as read from a result set or parsed from CSV text. Each kind
 * names its default output template for SQL2csv.
 */
public enum BaseFormat {

	STRING("toString"),
	INTEGER("toString"),
	NUMBER("significant"),
	DATE("%1$tY-%1$tm-%1$td"),
	TIME("%1$tH:%1$tM:%1$tS"),
	DATETIME("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS"),
	TIMESTAMP("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS");

	private static final DateTimeFormatter SQL_TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
	private static final DateTimeFormatter SQL_DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final String defaultFormat;

	private BaseFormat(String defaultFormat) {
		this.defaultFormat = defaultFormat;
	}

	/**
	 * The task property column.&lt;columnName&gt;.type wins, then the RDBMS property
	 * sql.type.&lt;typeName&gt;, then the java.sql.Types code: integer types, and NUMERIC or
	 * DECIMAL with a precision and scale 0, give INTEGER.
	 *
	 * @param sqlProperties the RDBMS definitions, or null when none were loaded
	 */
	static BaseFormat valueOf(int sqlType, int precision, int scale, String typeName, String columnName,
			Properties sqlProperties, Properties taskProperties) {
		String name = taskProperties.getProperty("column." + columnName + ".type");
		if (name == null && sqlProperties != null)
			name = sqlProperties.getProperty("sql.type." + typeName);
		if (name != null)
			return valueOf(name.trim().toUpperCase(Locale.ROOT));

		switch (sqlType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return INTEGER;
		case Types.NUMERIC:
		case Types.DECIMAL:
			return precision > 0 && scale == 0 ? INTEGER : NUMBER;
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return NUMBER;
		case Types.DATE:
			return DATE;
		case Types.TIME:
			return TIME;
		case Types.TIMESTAMP:
			return TIMESTAMP;
		default:
			return STRING;
		}
	}

	/**
	 * @return the column's value as String, BigInteger, BigDecimal, LocalDate, LocalTime or
	 *         LocalDateTime; null for SQL NULL
	 */
	Object getValue(ResultSet resultSet, int col) throws SQLException {
		switch (this) {
		case INTEGER:
			BigDecimal integer = resultSet.getBigDecimal(col);
			return integer == null ? null : integer.toBigInteger();
		case NUMBER:
			return resultSet.getBigDecimal(col);
		case DATE:
			Date date = resultSet.getDate(col);
			return date == null ? null : date.toLocalDate();
		case TIME:
			Time time = resultSet.getTime(col);
			return time == null ? null : time.toLocalTime();
		case DATETIME:
		case TIMESTAMP:
			Timestamp timestamp = resultSet.getTimestamp(col);
			return timestamp == null ? null : timestamp.toLocalDateTime();
		default:
			return resultSet.getString(col);
		}
	}

	/**
	 * @return the text a database takes for the value: 2024-01-31, 13:45:00, 2024-01-31 13:45:00,
	 *         plain decimals without exponent
	 */
	String getSQLString(Object value) {
		switch (this) {
		case DATE:
			return DateTimeFormatter.ISO_LOCAL_DATE.format((TemporalAccessor) value);
		case TIME:
			return SQL_TIME.format((TemporalAccessor) value);
		case DATETIME:
		case TIMESTAMP:
			return SQL_DATETIME.format((TemporalAccessor) value);
		default:
			return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
		}
	}

	/**
	 * @return the task property out.format.&lt;columnLabel&gt;, else out.format.&lt;name&gt;, else
	 *         this kind's default template
	 */
	String getFormat(Properties taskProperties, String columnLabel) {
		return taskProperties.getProperty("out.format." + columnLabel,
				taskProperties.getProperty("out.format." + name(), defaultFormat));
	}

	/**
	 * @return a LocalDate, LocalTime or LocalDateTime for the date kinds, null for the others
	 */
	Comparable<?> parse(String value, DateTimeFormatter formatter) {
		switch (this) {
		case DATE:
			return LocalDate.parse(value, formatter);
		case TIME:
			return LocalTime.parse(value, formatter);
		case DATETIME:
		case TIMESTAMP:
			return LocalDateTime.parse(value, formatter);
		default:
			return null;
		}
	}
}
