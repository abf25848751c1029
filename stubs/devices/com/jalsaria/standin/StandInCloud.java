package com.jalsaria.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in cloud service for tests and runs: not the real service, a plain stand-in on 127.0.0.1
 * that answers the API written at the top of com.garvanex.nat.CloudConnector (devices.get,
 * login.get, nat.set) from its own state. Accounts hold devices, or companies that hold devices;
 * a device is reached directly (an account on a StandInDVR) or by NAT (the cloud logs in to the
 * StandInDVR itself and hands over its login reply and session cookie with a relay session), or
 * answers that its connections are full or that another admin is logged in. No NAT traversal
 * happens: nat.set only checks the relay session, and fails while natFails is set.
 */
public class StandInCloud
{
	/** How a device is reached: login.get's connect value. */
	public enum Connect { direct, nat, full, admin }

	private static class Device
	{
		String id, name;
		StandInDVR dvr;
		Connect connect;
	}

	/** While set, every relay session request fails. */
	public volatile boolean natFails;

	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	/** Companies by account, as "id=name". */
	private final Map<String, List<String>> companies = new ConcurrentHashMap<String, List<String>>();
	/** Devices by owner: an account, or "account..companyID". */
	private final Map<String, List<Device>> devices = new ConcurrentHashMap<String, List<Device>>();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private HttpServer server;

	public StandInCloud account(String user, String password)
	{
		passwords.put(user, password);
		devices.put(user, new ArrayList<Device>());
		return this;
	}

	public StandInCloud company(String user, String id, String name)
	{
		companies.computeIfAbsent(user, u -> new ArrayList<String>()).add(id + "=" + name);
		devices.put(user + ".." + id, new ArrayList<Device>());
		return this;
	}

	/** owner: an account, or "account..companyID". */
	public StandInCloud device(String owner, String id, String name, StandInDVR dvr, Connect connect)
	{
		Device device = new Device();
		device.id = id;
		device.name = name;
		device.dvr = dvr;
		device.connect = connect;
		devices.get(owner).add(device);
		return this;
	}

	/** Starts on an ephemeral port of 127.0.0.1. */
	public StandInCloud start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
		return this;
	}

	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		String name = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&"))
				query.put(URLDecoder.decode(pair.split("=", 2)[0], "UTF-8"),
						pair.contains("=") ? URLDecoder.decode(pair.split("=", 2)[1], "UTF-8") : "");
		String owner = query.get("user") + (query.containsKey("company") ? ".." + query.get("company") : "");
		int status = 200;
		StringBuilder body = new StringBuilder();
		if (name.equals("nat.set"))
			status = !natFails && sessions.contains(query.get("session") + ";" + query.get("origin")) ? 200 : 503;
		else if (query.get("pw") == null || !query.get("pw").equals(passwords.get(query.get("user")))
				|| !devices.containsKey(owner))
			status = 401;
		else if (name.equals("devices.get") && !query.containsKey("company") && companies.containsKey(owner))
			for (String company : companies.get(owner))
				body.append("company.").append(company).append('\n');
		else if (name.equals("devices.get"))
			for (Device device : devices.get(owner))
				body.append("device.").append(device.id).append('=').append(device.name).append('\n');
		else if (name.equals("login.get"))
			status = login(devices.get(owner), query.get("device"), body);
		else
			status = 404;
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private int login(List<Device> owned, String id, StringBuilder body) throws IOException
	{
		for (Device device : owned)
		{
			if (!device.id.equals(id))
				continue;
			body.append("connect=").append(device.connect).append('\n');
			body.append("host=127.0.0.1\nport=").append(device.dvr.port()).append('\n');
			if (device.connect == Connect.direct)
				body.append("user=").append(device.dvr.user).append("\npassword=").append(device.dvr.password).append('\n');
			else if (device.connect == Connect.nat)
			{
				String session = UUID.randomUUID().toString(), origin = url().substring(7);
				sessions.add(session + ";" + origin);
				body.append("session=").append(session).append("\norigin=").append(origin).append("\n\n");
				HttpURLConnection dvr = (HttpURLConnection) new URL("http://127.0.0.1:" + device.dvr.port() + "/login.get")
						.openConnection();
				dvr.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
						.encodeToString((device.dvr.user + ":" + device.dvr.password).getBytes(StandardCharsets.UTF_8)));
				try (InputStream in = dvr.getInputStream())
				{
					body.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
				body.append("\ncookie=").append(dvr.getHeaderField("Set-Cookie").split(";")[0]).append('\n');
			}
			return 200;
		}
		return 404;
	}

	/**
	 * Runs the cloud alone with a StandInDVR (admin/1234): account user@example.com, password
	 * 1234, its device "D1" reached directly and "D2" by NAT; prints the address for cloud.url.
	 */
	public static void main(String[] args) throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		StandInDVR dvr = new StandInDVR("admin", "1234", "Gate", "Yard", "Hall", "Garage").start();
		StandInCloud cloud = new StandInCloud().account("user@example.com", "1234")
				.device("user@example.com", "D1", "Shop", dvr, Connect.direct)
				.device("user@example.com", "D2", "Shop by NAT", dvr, Connect.nat).start();
		System.out.println("StandInCloud at " + cloud.url() + " (-Dcloud.url=" + cloud.url() + "), user user@example.com, password 1234");
		Thread.currentThread().join();
	}
}
