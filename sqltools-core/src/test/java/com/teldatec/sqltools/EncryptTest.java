/*
 * Encrypts a password with Encrypt under the secret in secret.properties, then checks that SQLcmd
 * connects using that value as encrypted-password. Once the secret changes, the same value must
 * fail.
 */
package com.teldatec.sqltools;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class EncryptTest extends ToolTestSupport {

	@Test
	public void encryptedPasswordConnects() throws Throwable {
		write("secret.properties", "secret=our secret");
		// Encrypt prints an encrypted-password=<value> line, whose value is captured for the
		// connection properties below.
		String output = captureOut(() -> new Encrypt("*", "pa55 word", null).run());
		Matcher matcher = Pattern.compile("(?m)^encrypted-password=(\\S+)$").matcher(output);
		assertTrue(output, matcher.find());
		String h2 = "jdbc:h2:mem:secured;DB_CLOSE_DELAY=-1";
		// The first connection to this named in-memory database creates it with this user and
		// password, which the decrypted value must match.
		try (Connection owner = DriverManager.getConnection(h2, "admin", "pa55 word")) {
			write("secured.properties", "driver=org.h2.Driver", "url=" + h2, "user=admin",
					"encrypted-password=" + matcher.group(1));
			write("mark.properties", "sql.stmt=create table marked(x int)");

			new SQLcmd("mark", "secured", null).run();
			// H2 stores the unquoted table name in upper case, so it is looked up as MARKED.
			assertTrue(owner.getMetaData().getTables(null, null, "MARKED", null).next());

			// The same value under another secret does not decrypt to the password.
			write("secret.properties", "secret=another secret");
			try {
				new SQLcmd("mark", "secured", null).run();
				fail("connected with a password encrypted under another secret");
			} catch (RuntimeException expected) {
			}
		}
	}
}
