/*
 * Command-line tool that encrypts one password with the cipher and secret that AbstractSQLTool
 * supplies for the connection directory. It prints the Base64 result as an encrypted-password=
 * line between two separator rules. main requires exactly one argument and passes "*" and that
 * argument on to the inherited main.
 */
package com.teldatec.sqltools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public final class Encrypt extends AbstractTool
{
	private final String password;

	/**
	 * Constructor for an encryption tool.<br/>
	 * It stores the password to encrypt.
	 * 
	 * @param taskname the task's name.
	 * @param password the password to encrypt.
	 * @param dummy unused.
	 * @throws IOException 
	 */
	public Encrypt(final String taskname, final String password, final String dummy) throws IOException
	{
		// No directory is given, and the flag CSVAnalyser passes as true is false here.
		super(taskname, null, false);
		this.password = password;
	}

	@Override
	public void run()
			throws SQLException
			, IOException
	{
		try
		{
			// The password is encoded as UTF-8 bytes before encryption; block-size and padding
			// errors are rethrown wrapped in RuntimeException.
			final String encryptedPassword = Base64.getEncoder().encodeToString(AbstractSQLTool.cipher(Cipher.ENCRYPT_MODE, AbstractSQLTool.getSecret(AbstractSQLTool.getConnectionDir())).doFinal(password.getBytes(StandardCharsets.UTF_8)));
			System.out.println("-----------------------------------------------------------------------------------------------");
			System.out.println("encrypted-password=" + encryptedPassword);
			System.out.println("-----------------------------------------------------------------------------------------------");
		}
		catch (final IllegalBlockSizeException e)
		{
			throw new RuntimeException(e);
		}
		catch (final BadPaddingException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public static void main(final String[] args)
	{
		if (args.length != 1)
		{
			System.err.println("usage: java [options] " + Encrypt.class.getName() + " <password>");
			// A wrong argument count prints the usage line and exits with status 1 before any tool
			// is created.
			System.exit(1);
		}
		main(Encrypt.class, new String[] {"*", args[0]});
	}
}
