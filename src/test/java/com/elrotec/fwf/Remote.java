package com.elrotec.fwf;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** The stand-in server on a free port of this machine, and a second device that talks to it over HTTP. */
final class Remote
{
	private static String base;

	private Remote()
	{
	}

	static HttpServer startServer() throws IOException
	{
		HttpServer server = GameServer.start(0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/FantasyWarfareServer/";
		System.setProperty("fwf.server", base);
		return server;
	}

	/** Posts a form as ServerAdapter does: pairs of names and values. */
	static String post(String script, String... form) throws IOException
	{
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2)
			body.append(i == 0 ? "" : "&").append(form[i]).append('=')
				.append(URLEncoder.encode(form[i + 1], StandardCharsets.ISO_8859_1));
		HttpURLConnection connection = (HttpURLConnection) new URL(base + script).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(body.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
		try (InputStream in = connection.getInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}
}
