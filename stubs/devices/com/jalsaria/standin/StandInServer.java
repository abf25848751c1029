package com.jalsaria.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * What the stand-in devices share: a TCP listener on 127.0.0.1 that serves each connection on a
 * daemon thread, and reading one line of a text protocol.
 */
final class StandInServer
{
	interface Connection
	{
		void serve(Socket socket);
	}

	private StandInServer()
	{
	}

	/** Listens on 127.0.0.1 (port 0: ephemeral) until the returned socket is closed. */
	static ServerSocket listen(int port, Connection connection) throws IOException
	{
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (!server.isClosed())
			{
				try
				{
					Socket socket = server.accept();
					daemon(() -> connection.serve(socket));
				}
				catch (IOException e)
				{
					// closed by stop
				}
			}
		});
		return server;
	}

	static void daemon(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** A line up to LF, without CR; "" at the end of the stream. */
	static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
			if (c != '\r')
				line.write(c);
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
