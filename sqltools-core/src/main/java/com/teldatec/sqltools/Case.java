/*
 * Lists three case modes for generated SQL identifiers. Each mode supplies the property keys for
 * its DML and DDL templates, a default for uppercase mapping, and a value method that converts a
 * name. sensitive leaves names unchanged and uses the casesensitive keys. upper and lower share
 * the caseinsensitive keys and differ only in the conversion, which uses Locale.ROOT so the result
 * does not depend on the default locale.
 */
package com.teldatec.sqltools;

import java.util.Locale;

public enum Case
{
	sensitive
	{
		@Override
		String dml_tablename()
		{
			return "dml.casesensitive.tablename";
		}
		
		@Override
		String dml_columnname()
		{
			return "dml.casesensitive.columnname";
		}
		
		@Override
		String ddl_create()
		{
			return "ddl.casesensitive";
		}
		
		@Override
		String ddl_column()
		{
			return "ddl.casesensitive.column";
		}
		
		@Override
		String map_uppercase_default()
		{
			return "true";
		}
	},
	upper
	{
		@Override
		String dml_tablename()
		{
			return "dml.caseinsensitive.tablename";
		}
		
		@Override
		String dml_columnname()
		{
			return "dml.caseinsensitive.columnname";
		}
		
		@Override
		String ddl_create()
		{
			return "ddl.caseinsensitive";
		}
		
		@Override
		String ddl_column()
		{
			return "ddl.caseinsensitive.column";
		}
		
		@Override
		String map_uppercase_default()
		{
			return "false";
		}
		
		@Override
		String value(final String value)
		{
			// For example, "order_id" becomes "ORDER_ID"; null stays null.
			return value == null ? null : value.toUpperCase(Locale.ROOT);
		}
	},
	lower
	{
		@Override
		String dml_tablename()
		{
			return "dml.caseinsensitive.tablename";
		}
		
		@Override
		String dml_columnname()
		{
			return "dml.caseinsensitive.columnname";
		}
		
		@Override
		String ddl_create()
		{
			return "ddl.caseinsensitive";
		}
		
		@Override
		String ddl_column()
		{
			return "ddl.caseinsensitive.column";
		}
		
		@Override
		String map_uppercase_default()
		{
			return "false";
		}
		
		@Override
		String value(final String value)
		{
			return value == null ? null : value.toLowerCase(Locale.ROOT);
		}
	};
	
	abstract String dml_columnname();
	abstract String dml_tablename();
	abstract String ddl_create();
	abstract String ddl_column();
	abstract String map_uppercase_default();

	/**
	 * Used by sensitive, the one constant that does not override it: the name is returned
	 * unchanged, null included.
	 */
	String value(final String value)
	{
		return value;
	}
}
