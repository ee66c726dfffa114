/* Stand-in for the operator's softswitch: SIP registrar/proxy with digest auth, balance lines, RTP echo. */
package com.jalrato.odial.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipSwitch implements Closeable {
	private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))");
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Properties conf = new Properties();
	private final String host;
	private final String realm;
	private final int rtpPort;
	private final DatagramSocket sip;
	private final DatagramSocket rtp;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	/** user -> source address of the user's last SIP request, while registered */
	private final Map<String, SocketAddress> bindings = new HashMap<>();
	private final Map<String, Set<String>> nonces = new HashMap<>();
	private final Map<String, Call> calls = new HashMap<>();
	/** the call the switch placed with "call", for "bye" */
	private Call current;
	private long lastDtmfTimestamp = -1;

	/** A parsed SIP message: start line, headers in order (lower-case names) and body. */
	static class Msg {
		String start;
		final List<String[]> headers = new ArrayList<>();
		String body = "";

		String get(String name) {
			for (String[] h : headers)
				if (h[0].equals(name))
					return h[1];
			return null;
		}

		boolean isResponse() {
			return start.startsWith("SIP/2.0 ");
		}
	}

	static class Call {
		boolean outgoing;
		String user, number, callId, toTag, fromTag, branch, to;
		Msg invite;
		SocketAddress addr;
		String state = "trying";
		ScheduledFuture<?> pending;

		String label() {
			return outgoing ? number + " -> " + user : user + " -> " + number;
		}
	}

	public SipSwitch(String configPath) throws IOException {
		try (FileReader r = new FileReader(configPath)) {
			conf.load(r);
		}
		host = conf.getProperty("host", "127.0.0.1");
		realm = conf.getProperty("realm", "odial");
		rtpPort = Integer.parseInt(conf.getProperty("rtp.port"));
		sip = new DatagramSocket(new InetSocketAddress(host, Integer.parseInt(conf.getProperty("sip.port"))));
		rtp = new DatagramSocket(new InetSocketAddress(host, rtpPort));
		startLoop(sip, this::onSip, "SipSwitch SIP");
		startLoop(rtp, this::onRtp, "SipSwitch RTP");
	}

	private interface Handler {
		void handle(DatagramPacket p) throws IOException;
	}

	private static void startLoop(DatagramSocket s, Handler h, String name) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[8192];
			while (!s.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					s.receive(p);
					h.handle(p);
				} catch (Exception e) {
					if (!s.isClosed())
						System.out.println(name + " error " + e);
				}
			}
		}, name);
		t.setDaemon(true);
		t.start();
	}

	private void onRtp(DatagramPacket p) throws IOException {
		byte[] d = p.getData();
		int len = p.getLength();
		if (len == 16 && d[0] == (byte) 0x80 && (d[1] & 0x7f) == 101) {
			long ts = ((d[4] & 0xffL) << 24) | ((d[5] & 0xff) << 16) | ((d[6] & 0xff) << 8) | (d[7] & 0xff);
			int event = d[12] & 0xff;
			if ((d[13] & 0x80) != 0 && ts != lastDtmfTimestamp && event < 16) {
				lastDtmfTimestamp = ts;
				System.out.println("DTMF " + "0123456789*#ABCD".charAt(event));
			}
			return;
		}
		rtp.send(new DatagramPacket(d, 0, len, p.getSocketAddress()));
	}

	private synchronized void onSip(DatagramPacket p) throws IOException {
		String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
		if (text.trim().isEmpty())
			return;
		SocketAddress src = p.getSocketAddress();
		if (text.startsWith("BALANCE ")) {
			String user = text.trim().substring(8).trim();
			String balance = conf.getProperty("user." + user + ".balance", "-");
			System.out.println("BALANCE " + user + " " + balance);
			send("BALANCE " + user + " " + balance, src);
			return;
		}
		Msg m = parse(text);
		if (m == null)
			return;
		if (m.isResponse()) {
			onResponse(m);
			return;
		}
		String method = m.start.split(" ")[0];
		String from = uriUser(m.get("from"));
		if (from != null && bindings.containsKey(from))
			bindings.put(from, src);
		switch (method) {
		case "REGISTER":
			register(m, src);
			break;
		case "INVITE":
			invite(m, src);
			break;
		case "ACK":
			Call acked = calls.get(m.get("call-id"));
			if (acked != null && acked.state.equals("answered"))
				System.out.println("CALL " + acked.label() + " confirmed");
			break;
		case "BYE":
			send(response(m, "200 OK", tag(), "", ""), src);
			Call ended = calls.remove(m.get("call-id"));
			if (ended != null) {
				System.out.println("CALL " + ended.label() + " ended by " + from);
				if (ended == current)
					current = null;
			}
			break;
		case "CANCEL":
			send(response(m, "200 OK", tag(), "", ""), src);
			Call c = calls.get(m.get("call-id"));
			if (c != null && !c.outgoing && !c.state.equals("answered")) {
				c.pending.cancel(false);
				calls.remove(c.callId);
				send(response(c.invite, "487 Request Terminated", c.toTag, "", ""), src);
				System.out.println("CALL " + c.label() + " cancelled");
			}
			break;
		default:
			send(response(m, "405 Method Not Allowed", tag(), "Allow: REGISTER, INVITE, ACK, BYE, CANCEL\r\n", ""), src);
		}
	}

	private void register(Msg m, SocketAddress src) throws IOException {
		Map<String, String> auth = digest(m.get("authorization"));
		String user = auth == null ? uriUser(m.get("from")) : auth.get("username");
		boolean known = auth != null && issued(user, auth.get("nonce"));
		if (!known || !authorized(auth, "REGISTER")) {
			// a wrong digest gets a fresh challenge, as many switches answer a wrong password
			System.out.println("REGISTER " + user + (known ? " wrong digest, challenged again" : " challenged"));
			send(response(m, "401 Unauthorized", tag(), "WWW-Authenticate: Digest realm=\"" + realm + "\", nonce=\""
					+ nonce(user) + "\", algorithm=MD5\r\n", ""), src);
			return;
		}
		String e = m.get("expires");
		// Nothing removes a binding when the granted time runs out; only an Expires of 0 does,
		// unlike an RFC 3261 registrar, which drops a binding once its expiry passes.
		int expires = Math.min(e == null ? 3600 : Integer.parseInt(e.trim()), 3600);
		if (expires == 0)
			bindings.remove(user);
		else
			bindings.put(user, src);
		String contact = m.get("contact");
		System.out.println("REGISTER " + user + " expires " + expires + " from " + src + ", contact port "
				+ (contact == null ? "none" : contact.replaceAll(".*:(\\d+).*", "$1")));
		send(response(m, "200 OK", tag(), "Expires: " + expires + "\r\n", ""), src);
	}

	private void invite(Msg m, SocketAddress src) throws IOException {
		Map<String, String> auth = digest(m.get("proxy-authorization"));
		String user = auth == null ? uriUser(m.get("from")) : auth.get("username");
		if (auth == null || !issued(user, auth.get("nonce"))) {
			send(response(m, "407 Proxy Authentication Required", tag(), "Proxy-Authenticate: Digest realm=\"" + realm
					+ "\", nonce=\"" + nonce(user) + "\", algorithm=MD5\r\n", ""), src);
			return;
		}
		if (!authorized(auth, "INVITE")) {
			System.out.println("CALL " + user + " forbidden");
			send(response(m, "403 Forbidden", tag(), "", ""), src);
			return;
		}
		Call c = new Call();
		c.user = user;
		c.number = uriUser(m.start.split(" ")[1]);
		c.callId = m.get("call-id");
		c.invite = m;
		c.toTag = tag();
		c.addr = src;
		calls.put(c.callId, c);
		send(response(m, "100 Trying", null, "", ""), src);
		System.out.println("CALL " + c.label() + " trying");
		String route = conf.getProperty("route." + c.number);
		if (route != null) {
			c.pending = timer.schedule(() -> finish(c, route), 1, TimeUnit.SECONDS);
		} else {
			c.state = "ringing";
			send(response(m, "180 Ringing", c.toTag, contact(c.number), ""), src);
			System.out.println("CALL " + c.label() + " ringing");
			c.pending = timer.schedule(() -> finish(c, null), 2, TimeUnit.SECONDS);
		}
	}

	/** Sends the final response to a client's INVITE: the route's failure, or 200 OK with SDP. */
	private synchronized void finish(Call c, String failure) {
		if (calls.get(c.callId) != c)
			return;
		try {
			if (failure != null) {
				calls.remove(c.callId);
				send(response(c.invite, failure, c.toTag, "", ""), c.addr);
				System.out.println("CALL " + c.label() + " failed " + failure);
			} else {
				c.state = "answered";
				// This 200 OK is sent once and never resent while waiting for the ACK, unlike RFC
				// 3261 over UDP, where the answering side retransmits the 2xx until the ACK
				// arrives.
				send(response(c.invite, "200 OK", c.toTag, contact(c.number) + "Content-Type: application/sdp\r\n", sdp()), c.addr);
				System.out.println("CALL " + c.label() + " answered");
			}
		} catch (IOException e) {
			System.out.println("CALL " + c.label() + " error " + e);
		}
	}

	/** Responses to requests the switch sent: only for its own INVITE, BYE and CANCEL. */
	private void onResponse(Msg m) throws IOException {
		Call c = calls.get(m.get("call-id"));
		if (c == null || !c.outgoing)
			return;
		String status = m.start.substring(8).trim();
		int code = Integer.parseInt(status.substring(0, 3));
		String cseq = m.get("cseq");
		if (!cseq.endsWith("INVITE")) {
			System.out.println("CALL " + c.label() + " " + cseq + ": " + status);
			if (cseq.endsWith("BYE"))
				calls.remove(c.callId);
			return;
		}
		if (code < 200) {
			if (code > 100) {
				c.state = "ringing";
				System.out.println("CALL " + c.label() + " " + status);
			}
			return;
		}
		c.to = m.get("to");
		boolean ok = code < 300;
		// ACK for a 2xx is a new transaction; for a failure it belongs to the INVITE's
		send(request("ACK", c, ok ? "z9hG4bK" + tag() : c.branch, 1, ""), target(c));
		if (ok) {
			c.state = "answered";
			System.out.println("CALL " + c.label() + " answered, ACK sent");
		} else {
			calls.remove(c.callId);
			if (c == current)
				current = null;
			System.out.println("CALL " + c.label() + " failed " + status + ", ACK sent");
		}
	}

	/**
	 * Console commands: "call <user> <fromNumber>" rings a registered user, "bye" ends or cancels
	 * that call.
	 */
	public synchronized void command(String line) throws IOException {
		String[] f = line.trim().split("\\s+");
		if (f[0].equals("call") && f.length == 3) {
			if (!bindings.containsKey(f[1])) {
				System.out.println("CALL " + f[2] + " -> " + f[1] + ": not registered");
				return;
			}
			Call c = new Call();
			c.outgoing = true;
			c.user = f[1];
			c.number = f[2];
			c.callId = tag() + "@" + host;
			c.fromTag = tag();
			c.branch = "z9hG4bK" + tag();
			c.to = "<sip:" + c.user + "@" + host + ">";
			calls.put(c.callId, c);
			current = c;
			send(request("INVITE", c, c.branch, 1, sdp()), target(c));
			System.out.println("CALL " + c.label() + " INVITE sent");
		} else if (f[0].equals("bye")) {
			Call c = current;
			if (c == null) {
				System.out.println("BYE: no call");
				return;
			}
			if (c.state.equals("answered")) {
				current = null;
				send(request("BYE", c, "z9hG4bK" + tag(), 2, ""), target(c));
				System.out.println("CALL " + c.label() + " BYE sent");
			} else {
				send(request("CANCEL", c, c.branch, 1, ""), target(c));
				System.out.println("CALL " + c.label() + " CANCEL sent");
			}
		} else {
			System.out.println("commands: call <user> <fromNumber> | bye");
		}
	}

	private SocketAddress target(Call c) {
		SocketAddress a = bindings.get(c.user);
		return a != null ? a : c.addr;
	}

	private String request(String method, Call c, String branch, int cseq, String body) {
		StringBuilder sb = new StringBuilder();
		sb.append(method).append(" sip:").append(c.user).append('@').append(host).append(" SIP/2.0\r\n");
		sb.append("Via: SIP/2.0/UDP ").append(host).append(':').append(sip.getLocalPort()).append(";branch=").append(branch).append("\r\n");
		sb.append("Max-Forwards: 70\r\n");
		sb.append("From: <sip:").append(c.number).append('@').append(host).append(">;tag=").append(c.fromTag).append("\r\n");
		sb.append("To: ").append(c.to).append("\r\n");
		sb.append("Call-ID: ").append(c.callId).append("\r\n");
		sb.append("CSeq: ").append(cseq).append(' ').append(method).append("\r\n");
		if (method.equals("INVITE"))
			sb.append(contact(c.number)).append("Content-Type: application/sdp\r\n");
		sb.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);
		return sb.toString();
	}

	/** A response copying Via, From, To (with toTag added when given and To has none), Call-ID and CSeq. */
	private static String response(Msg m, String status, String toTag, String extra, String body) {
		StringBuilder sb = new StringBuilder("SIP/2.0 ").append(status).append("\r\n");
		for (String[] h : m.headers)
			if (h[0].equals("via"))
				sb.append("Via: ").append(h[1]).append("\r\n");
		sb.append("From: ").append(m.get("from")).append("\r\n");
		String to = m.get("to");
		if (toTag != null && !to.contains(";tag="))
			to += ";tag=" + toTag;
		sb.append("To: ").append(to).append("\r\n");
		sb.append("Call-ID: ").append(m.get("call-id")).append("\r\n");
		sb.append("CSeq: ").append(m.get("cseq")).append("\r\n");
		sb.append(extra);
		sb.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);
		return sb.toString();
	}

	private String contact(String user) {
		return "Contact: <sip:" + user + "@" + host + ":" + sip.getLocalPort() + ">\r\n";
	}

	private String sdp() {
		long id = System.currentTimeMillis() / 1000;
		return "v=0\r\no=switch " + id + " " + id + " IN IP4 " + host + "\r\ns=call\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n"
				+ "m=audio " + rtpPort + " RTP/AVP 18 101\r\na=rtpmap:18 G729/8000\r\na=rtpmap:101 telephone-event/8000\r\n";
	}

	private void send(String text, SocketAddress to) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		sip.send(new DatagramPacket(b, b.length, to));
	}

	static Msg parse(String text) {
		int split = text.indexOf("\r\n\r\n");
		String head = split < 0 ? text : text.substring(0, split);
		String[] lines = head.split("\r?\n");
		Msg m = new Msg();
		m.start = lines[0].trim();
		if (!m.isResponse() && !m.start.endsWith(" SIP/2.0"))
			return null;
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0)
				m.headers.add(new String[] { longName(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT)),
						lines[i].substring(colon + 1).trim() });
		}
		if (split >= 0) {
			byte[] body = text.substring(split + 4).getBytes(StandardCharsets.UTF_8);
			String cl = m.get("content-length");
			int len = cl == null ? body.length : Math.min(body.length, Integer.parseInt(cl.trim()));
			m.body = new String(body, 0, len, StandardCharsets.UTF_8);
		}
		if (m.get("call-id") == null || m.get("cseq") == null || m.get("from") == null || m.get("to") == null)
			return null;
		return m;
	}

	/** RFC 3261 compact header forms. */
	private static String longName(String n) {
		switch (n) {
		case "v": return "via";
		case "f": return "from";
		case "t": return "to";
		case "i": return "call-id";
		case "l": return "content-length";
		case "m": return "contact";
		default: return n;
		}
	}

	/** @return the user part of a SIP URI or a From/To header value, or null */
	static String uriUser(String v) {
		if (v == null)
			return null;
		Matcher m = Pattern.compile("sips?:([^@;>\\s]+)@").matcher(v);
		return m.find() ? m.group(1) : null;
	}

	static Map<String, String> digest(String header) {
		if (header == null || !header.trim().regionMatches(true, 0, "Digest ", 0, 7))
			return null;
		Map<String, String> params = new HashMap<>();
		Matcher m = PARAM.matcher(header.trim().substring(7));
		while (m.find())
			params.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2) != null ? m.group(2) : m.group(3));
		for (String k : new String[] { "username", "realm", "nonce", "uri", "response" })
			if (!params.containsKey(k))
				return null;
		return params;
	}

	private String nonce(String user) {
		String n = hex(randomBytes(16));
		nonces.computeIfAbsent(user, k -> new HashSet<>()).add(n);
		return n;
	}

	private boolean issued(String user, String nonce) {
		Set<String> s = nonces.get(user);
		return s != null && s.contains(nonce);
	}

	private boolean authorized(Map<String, String> a, String method) {
		String password = conf.getProperty("user." + a.get("username") + ".password");
		if (password == null)
			return false;
		String ha1 = md5(a.get("username") + ":" + a.get("realm") + ":" + password);
		String ha2 = md5(method + ":" + a.get("uri"));
		return md5(ha1 + ":" + a.get("nonce") + ":" + ha2).equals(a.get("response"));
	}

	static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	private static String tag() {
		return hex(randomBytes(4));
	}

	@Override
	public void close() {
		sip.close();
		rtp.close();
		timer.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		SipSwitch s = new SipSwitch(args.length > 0 ? args[0] : "stubs/switch.properties");
		System.out.println("SipSwitch on " + s.host + " SIP " + s.sip.getLocalPort() + ", RTP " + s.rtpPort);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
			if (!line.trim().isEmpty())
				s.command(line);
		Thread.currentThread().join();
	}
}
