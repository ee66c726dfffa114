/* Stand-in for the maker's provisioning server: UDP auth on Util.getAuthServerPorts(), HTTP report upload. */
package com.jalrato.odial.stubs;

import com.jalrato.odial.util.ByteArray;
import com.jalrato.odial.util.StunInfo;
import com.jalrato.odial.util.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.Deflater;

public class AuthServer implements Closeable {
	static final String REPORT_PATH = "/auth_server/api/index.php/submitreport/";

	private final Properties conf = new Properties();
	private final List<DatagramSocket> sockets = new ArrayList<>();
	private final HttpServer http;

	public AuthServer(String configPath) throws IOException {
		try (FileReader r = new FileReader(configPath)) {
			conf.load(r);
		}
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		for (int port : Util.getAuthServerPorts()) {
			DatagramSocket s = new DatagramSocket(new InetSocketAddress(lo, port));
			sockets.add(s);
			Thread t = new Thread(() -> serve(s), "AuthServer " + port);
			t.setDaemon(true);
			t.start();
		}
		http = HttpServer.create(new InetSocketAddress(lo, Integer.parseInt(conf.getProperty("http.port", "80"))), 0);
		http.createContext("/", this::report);
		http.start();
	}

	private void serve(DatagramSocket s) {
		byte[] buf = new byte[2048];
		while (!s.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				s.receive(p);
				byte[] answer = answer(new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim());
				if (answer != null)
					s.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
			} catch (IOException e) {
				if (!s.isClosed())
					System.out.println("AUTH error " + e);
			}
		}
	}

	/** @return the reply to one request datagram, or null to ignore it */
	byte[] answer(String request) throws IOException {
		String[] f = request.split(" ", -1);
		if (f.length != 4 || !f[0].equals("AUTH") || f[1].isEmpty() || f[2].isEmpty() || f[3].isEmpty())
			return null;
		String code = f[1];
		if (conf.getProperty(code + ".name") == null) {
			System.out.println("AUTH " + code + " user " + f[2] + " unknown");
			return "UNKNOWN".getBytes(StandardCharsets.US_ASCII);
		}
		System.out.println("AUTH " + code + " user " + f[2] + " known: " + conf.getProperty(code + ".name"));
		String hex = Util.bytesToHex(Util.encryptBytes(Util.getBytes(stunInfo(code, f[3]))));
		Deflater deflater = new Deflater();
		deflater.setInput(hex.getBytes(StandardCharsets.US_ASCII));
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		while (!deflater.finished())
			out.write(chunk, 0, deflater.deflate(chunk));
		deflater.end();
		return out.toByteArray();
	}

	StunInfo stunInfo(String code, String sessionId) {
		String[] sw = conf.getProperty(code + ".switch").split(":");
		String host = sw[0];
		int port = Integer.parseInt(sw[1]);
		StunInfo info = new StunInfo();
		info.SWITCH_IP = new ByteArray(host);
		info.SWITCH_PORT = port;
		info.switchIPInt = Util.getIntFromIp(host);
		info.operatorName = new ByteArray(conf.getProperty(code + ".name"));
		info.operatorWebsite = new ByteArray(conf.getProperty(code + ".website", ""));
		info.IVR_EXTENSION = new ByteArray(conf.getProperty(code + ".ivr", ""));
		info.BALANCE_SERVER_IP = new ByteArray(host);
		info.balanceServerIP = Util.getIntFromIp(host);
		info.balanceServerPort = port;
		info.OUTGOING_FRAME_PER_PACKET = 2;
		info.audioSetting = Integer.parseInt(conf.getProperty(code + ".audioSetting", "0"));
		info.allowIncomingCall = true;
		info.byteSaver = Integer.parseInt(conf.getProperty(code + ".byteSaver", "0"));
		info.HEADER = hexBytes(conf.getProperty(code + ".header"));
		info.RTP_HEADER = hexBytes(conf.getProperty(code + ".rtpHeader"));
		info.SESSION_ID = sessionId;
		info.LAST_UPDATE_TIME = System.currentTimeMillis();
		return info;
	}

	private static ByteArray hexBytes(String hex) {
		if (hex == null)
			return null;
		ByteArray b = new ByteArray(hex.length() / 2);
		System.arraycopy(Util.hexStringToByteArray(hex), 0, b.arr, 0, b.arr.length);
		b.length = b.arr.length;
		return b;
	}

	private void report(HttpExchange ex) throws IOException {
		int status = 404;
		byte[] body = "not found".getBytes(StandardCharsets.US_ASCII);
		if (ex.getRequestMethod().equals("POST") && ex.getRequestURI().getPath().equals(REPORT_PATH)) {
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
			System.out.println("REPORT");
			for (String pair : form.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				System.out.println(URLDecoder.decode(name, StandardCharsets.UTF_8) + "=" + URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
			status = 200;
			body = "ok".getBytes(StandardCharsets.US_ASCII);
		}
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	@Override
	public void close() {
		for (DatagramSocket s : sockets)
			s.close();
		http.stop(0);
	}

	/** Util needs an Android runtime, so standalone the server runs inside a Robolectric sandbox. */
	@RunWith(RobolectricTestRunner.class)
	public static class Standalone {
		@Test
		public void serve() throws Exception {
			new AuthServer("stubs/operators.properties");
			System.out.println("AuthServer on 127.0.0.1 UDP " + Util.getAuthServerPorts() + ", HTTP; Ctrl-C to stop");
			Thread.currentThread().join();
		}
	}

	public static void main(String[] args) {
		JUnitCore.runClasses(Standalone.class);
	}
}
