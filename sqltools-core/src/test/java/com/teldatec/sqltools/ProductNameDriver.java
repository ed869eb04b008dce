/*
 * connect strips the prefix and the product name, then opens the remaining url through
 * DriverManager. It wraps the result in two dynamic proxies, so that only the reported product
 * name differs from the H2 connection. The static block registers the driver when the class is
 * first loaded.
 */
package com.teldatec.sqltools;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Test driver: url jdbc:product:&lt;name&gt;:&lt;H2 url&gt; connects to H2, and the connection's
 * metadata reports &lt;name&gt; as the database product, so a tool picks that RDBMS's definitions.
 */
public class ProductNameDriver implements Driver {

	private static final String PREFIX = "jdbc:product:";

	static {
		// A failed registration makes class loading fail instead of leaving the driver
		// unregistered.
		try {
			DriverManager.registerDriver(new ProductNameDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * A proxy of target that answers the named method with the given answer, and passes every
	 * other call on.
	 */
	private static <T> T answering(Class<T> type, final T target, final String method, final Object answer) {
		InvocationHandler handler = (proxy, called, args) -> {
			// Only the zero-argument method of that name is answered, so an overload with
			// parameters still reaches the target.
			if (called.getName().equals(method) && called.getParameterCount() == 0)
				return answer;
			try {
				return called.invoke(target, args);
			} catch (InvocationTargetException e) {
				// Rethrows what the target threw, so callers see the SQLException itself rather
				// than the reflection wrapper.
				throw e.getCause();
			}
		};
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		// Returning null for other urls lets DriverManager go on to other drivers.
		if (!acceptsURL(url))
			return null;
		String rest = url.substring(PREFIX.length());
		// For jdbc:product:PostgreSQL:jdbc:h2:mem:x, the product is PostgreSQL and the inner url
		// is jdbc:h2:mem:x.
		String product = rest.substring(0, rest.indexOf(':'));
		// The inner url goes back to DriverManager, which picks the H2 driver; info passes user
		// and password through.
		Connection connection = DriverManager.getConnection(rest.substring(product.length() + 1), info);
		DatabaseMetaData meta = answering(DatabaseMetaData.class, connection.getMetaData(), "getDatabaseProductName",
				product);
		// The connection proxy hands out the metadata proxy, and every other call goes to the H2
		// connection.
		return answering(Connection.class, connection, "getMetaData", meta);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
