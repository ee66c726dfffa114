package com.jalrato.odial.sip;

import com.jalrato.odial.CallScreenActivity;
import com.jalrato.odial.MainActivity;
import com.jalrato.odial.codecs.AudioCompressor;
import com.jalrato.odial.media.ChannelSelector;
import com.jalrato.odial.media.InternalRbt;
import com.jalrato.odial.media.MediaDataRecv;
import com.jalrato.odial.media.MediaDataSend;
import com.jalrato.odial.media.RbtProvider;
import com.jalrato.odial.ui.CallLogEntry;
import com.jalrato.odial.util.AppLog;
import com.jalrato.odial.util.ByteArray;
import com.jalrato.odial.util.CallState;
import com.jalrato.odial.util.Configuration;
import com.jalrato.odial.util.DialerState;
import com.jalrato.odial.util.MD5;
import com.jalrato.odial.util.StunInfo;
import com.jalrato.odial.util.Util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Gets the operator's StunInfo from the auth server, registers with its switch and runs the calls:
 * all SIP goes through SipSelector, all media through ChannelSelector.
 */
public class SIPProvider {

	public volatile CallState callState = CallState.INITIATING;
	public volatile boolean voiceRunning = false;
	public volatile StunInfo stunInfo = new StunInfo();
	public MediaDataSend iMediaDataSend;
	public volatile InetSocketAddress mediaAddress;
	public int localPort;
	public int localMediaPort;
	public volatile boolean is_incoming = false;
	public volatile boolean registrationFlag = false;

	private MainActivity mainActivity;
	private MediaDataRecv mediaDataRecv;
	private SIPRegistration sipRegistration;
	private Thread receiver;
	private volatile boolean receiving = false;
	private RbtProvider rbtProvider;
	private volatile DatagramSocket authSocket;
	private volatile boolean authClosed = false;
	/**
	 * Held by restart and stop, so a session is never torn down and rebuilt at the same time.
	 */
	private final Object restartLock = new Object();

	private String opCode = "";
	private String username = "";
	private String password = "";
	private String localIp = "127.0.0.1";
	private volatile InetSocketAddress switchAddress;
	private String switchHost = "";

	private int cseq = 0;
	private String regCallId = "";
	private String regTag = "";
	private String regNonce = null;
	private String regRealm = "";
	/** A challenge was answered and no 200 came since; a second one fails the registration. */
	private boolean regChallenged = false;
	private int regExpires = 90;

	private String callId = "";
	private String localTag = "";
	private String callNumber = "";
	private String callUri = "";
	private String callFrom = "";
	private String callTo = "";
	private String inviteVia = "";
	private String inviteBranch = "";
	private String inviteAuth = null;
	private int callCSeq = 1;
	private long callStart = 0;
	private long connectTime = 0;
	private long lastKeepAlive = 0;
	private volatile String callStatus;

	public SIPProvider(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	/**
	 * Asks one auth server after another for the operator's StunInfo; PingTracer runs beside it.
	 */
	public class AuthModeDetect {
		InetSocketAddress authServerAddress;
		byte[] answer;

		boolean detect() {
			List<InetSocketAddress> servers = new ArrayList<InetSocketAddress>();
			InetSocketAddress known = DialerState.getInstance().getAuthServerAddress();
			// With bypassAuthDetect only the saved server is asked; the flag is cleared below, so
			// it holds for one attempt.
			if (SIPManager.getInstance().bypassAuthDetect && known != null) {
				servers.add(known);
			} else {
				for (String server : Util.getAuthDetectServers())
					for (int port : Util.getAuthServerPorts())
						servers.add(new InetSocketAddress(server, port));
			}
			SIPManager.getInstance().bypassAuthDetect = false;

			PingTracer pingTracer = new PingTracer(this);
			pingTracer.start();
			byte[] request = ("AUTH " + opCode + " " + username + " " + mainActivity.getSessionID()).getBytes();
			try {
				authSocket = new DatagramSocket();
				// Each silent server costs 1.5 s, so three servers on two ports can wait 9 s.
				authSocket.setSoTimeout(1500);
				for (InetSocketAddress server : servers) {
					// After closeAuthRequest(true) the remaining servers are skipped; closing the
					// socket also ends a blocked receive with an exception.
					if (authClosed || server.isUnresolved())
						continue;
					try {
						authSocket.send(new DatagramPacket(request, request.length, server));
						DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
						authSocket.receive(packet);
						answer = new byte[packet.getLength()];
						System.arraycopy(packet.getData(), 0, answer, 0, answer.length);
						authServerAddress = server;
						// The first server to answer wins; finally still stops PingTracer and
						// closes the socket.
						return true;
					} catch (Exception e) {
						AppLog.e("AuthModeDetect", "No answer from " + server);
					}
				}
			} catch (Exception e) {
				AppLog.e("AuthModeDetect", "Auth request failed", e);
			} finally {
				pingTracer.ptRunning = false;
				closeAuthRequest(false);
			}
			return false;
		}
	}

	public void restart() {
		synchronized (restartLock) {
			restartSession();
		}
	}

	private void restartSession() {
		// Old receiver and media threads are stopped before new ones are made.
		stopSession();
		// Clears a cancel left by closeAuthRequest(true) in the previous attempt.
		authClosed = false;
		registrationFlag = false;
		regChallenged = false;
		callState = CallState.INITIATING;
		mainActivity.enableCallButtons(false);
		reinitCredentials();
		mainActivity.updateDisplayStatus("Connecting to server ...");

		AuthModeDetect authModeDetect = new AuthModeDetect();
		StunInfo info = null;
		DialerState dialerState = DialerState.getInstance();
		if (authModeDetect.detect()) {
			// A plain UNKNOWN means the operator code was refused; saved info is not tried and the
			// user is asked for a code.
			if ("UNKNOWN".equals(new String(authModeDetect.answer))) {
				dialerState.setAuthServerDialerStatus("unknown operator");
				mainActivity.updateDisplayStatus("Unknown operator code");
				mainActivity.getOperatorCodeFromUser();
				return;
			}
			try {
				String hex = Util.ValidateHexAuthResponseBytes(authModeDetect.answer);
				info = Util.getObj(Util.encryptBytes(Util.hexStringToByteArray(hex)));
				byte[] data = Util.getBytes(info);
				// Saved together with the operator code it belongs to, as a fallback when no
				// server answers.
				Util.saveToFile(mainActivity, Configuration.STUN_FILE_NAME, data, 0, data.length);
				Util.saveToFile(mainActivity, Configuration.LAST_STUN_INFO, opCode.getBytes(), 0, opCode.length());
				dialerState.setAuthServerAddress(authModeDetect.authServerAddress);
				dialerState.AuthServerIP = authModeDetect.authServerAddress.getAddress().getHostAddress();
				dialerState.setAuthServerDialerStatus("ok");
			} catch (Exception e) {
				// A bad answer leaves info null, so saved info is tried next.
				AppLog.e("SIPProvider", "Invalid auth answer", e);
			}
		}
		if (info == null)
			info = readSavedStunInfo();
		if (info == null) {
			dialerState.setAuthServerDialerStatus("unreachable");
			mainActivity.updateDisplayStatus("Server not reachable");
			submitReport();
			return;
		}

		stunInfo = info;
		SIPManager.getInstance().dialerSession = stunInfo.SESSION_ID;
		switchHost = stunInfo.SWITCH_IP.toString();
		switchAddress = new InetSocketAddress(switchHost, stunInfo.SWITCH_PORT);
		dialerState.setSwitchIpPort(switchHost, stunInfo.SWITCH_PORT);
		mainActivity.updateOperatorName(stunInfo.operatorName.toString());
		mainActivity.updateOperatorWebsite(stunInfo.operatorWebsite.toString());
		// Low bandwidth mode overrides the operator's audio setting with setting 1.
		AudioCompressor.ReInit(Util.isLowBandwidthEnable(mainActivity) ? 1 : stunInfo.audioSetting);

		localIp = Util.getLocalIpAddress();
		localMediaPort = Util.random(30000, 35000);
		SipSelector.getInstance().InitChannels(this);
		// This must follow InitChannels, because Via and Contact carry the port of the first SIP
		// channel.
		localPort = ((DatagramChannel) SipSelector.getInstance().sipKeys.get(0).channel()).socket().getLocalPort();
		ChannelSelector.getInstance().InitChannels(this);
		mediaDataRecv = new MediaDataRecv(mainActivity);
		// Both media threads start paused; startVoice resumes them once a call connects.
		iMediaDataSend = new MediaDataSend(this);

		receiving = true;
		receiver = new Thread("SIPReceiver") {
			public void run() {
				byte[] buffer = new byte[8192];
				// stopSession joins this thread, so the loop ends only after RecvBytes returns
				// with receiving cleared.
				while (receiving) {
					int length = SipSelector.getInstance().RecvBytes(buffer);
					if (length > 0) {
						try {
							process(new String(buffer, 0, length));
						} catch (Exception e) {
							AppLog.e("SIPProvider", "Message failed", e);
						}
					}
				}
			}
		};
		receiver.start();
		sipRegistration = new SIPRegistration(this);
		sipRegistration.start();
	}

	private StunInfo readSavedStunInfo() {
		byte[] code = new byte[64];
		int length = Util.readFromFile(mainActivity, Configuration.LAST_STUN_INFO, code);
		// Saved info is used only when it was saved for the current operator code.
		if (length <= 0 || !opCode.equals(new String(code, 0, length)))
			return null;
		byte[] data = new byte[65536];
		length = Util.readFromFile(mainActivity, Configuration.STUN_FILE_NAME, data);
		try {
			// A negative length throws here and gives null.
			byte[] stun = new byte[length];
			System.arraycopy(data, 0, stun, 0, length);
			DialerState.getInstance().setAuthServerDialerStatus("saved");
			return Util.getObj(stun);
		} catch (Exception e) {
			return null;
		}
	}

	public void reinitCredentials() {
		opCode = mainActivity.getOperatorCode();
		username = mainActivity.getUsername();
		password = mainActivity.getPassword();
		DialerState.getInstance().setOpCode(opCode);
		DialerState.getInstance().setUsername(username);
		DialerState.getInstance().setPassword(password);
	}

	public void closeAuthRequest(boolean cancel) {
		// Only a cancel stops detect from trying further servers; otherwise the socket is just
		// closed.
		if (cancel)
			authClosed = true;
		DatagramSocket socket = authSocket;
		if (socket != null)
			socket.close();
	}

	/**
	 * Sends REGISTER with the given Expires; reRegister starts a new registration with a new
	 * Call-ID, as after a change of network or credentials.
	 */
	public void registration(int expires, boolean reRegister) {
		// There is nothing to register with until StunInfo has given a switch address.
		if (switchAddress == null)
			return;
		synchronized (this) {
			if (reRegister) {
				regChallenged = false;
				// Via and Contact carry this port, so it is read again from the current SIP
				// channel.
				localPort = ((DatagramChannel) SipSelector.getInstance().sipKeys.get(0).channel()).socket().getLocalPort();
				regCallId = "";
				registrationFlag = false;
				// Calls stay disabled until the new registration gets its 200.
				if (callState == CallState.READY) {
					callState = CallState.INITIATING;
					mainActivity.enableCallButtons(false);
				}
			}
			// Dropping the nonce sends the next REGISTER unauthenticated, which draws a fresh
			// challenge.
			if (SIPManager.getInstance().requestAuth) {
				regNonce = null;
				SIPManager.getInstance().requestAuth = false;
			}
			// Call-ID and tag stay the same across refreshes; a new pair is made only after a
			// reRegister has cleared them.
			if (regCallId.length() == 0) {
				regCallId = newId();
				regTag = newId();
			}
			if (!registrationFlag)
				mainActivity.updateDisplayStatus("Registering ...");
			sendRegister(expires);
		}
	}

	private void sendRegister(int expires) {
		// Kept so the answer to a challenge repeats the same Expires.
		regExpires = expires;
		String uri = "sip:" + switchHost + ":" + switchAddress.getPort();
		StringBuilder msg = new StringBuilder();
		msg.append("REGISTER ").append(uri).append(" SIP/2.0\r\n");
		msg.append(via(newBranch()));
		msg.append("From: <sip:").append(username).append('@').append(switchHost).append(">;tag=").append(regTag).append("\r\n");
		msg.append("To: <sip:").append(username).append('@').append(switchHost).append(">\r\n");
		msg.append("Call-ID: ").append(regCallId).append("\r\n");
		// CSeq rises for every REGISTER, including the resend after a challenge.
		msg.append("CSeq: ").append(++cseq).append(" REGISTER\r\n");
		msg.append(contact());
		msg.append("Expires: ").append(expires).append("\r\n");
		if (regNonce != null)
			msg.append("Authorization: ").append(digest("REGISTER", uri, regRealm, regNonce)).append("\r\n");
		send(msg, null);
	}

	public void sendKeepAliveMessage() {
		long now = System.currentTimeMillis();
		// At most one CRLF keepalive goes out every 15 s.
		if (switchAddress == null || now - lastKeepAlive < 15000)
			return;
		lastKeepAlive = now;
		byte[] keepAlive = "\r\n\r\n".getBytes();
		SipSelector.getInstance().SendBytes(keepAlive, keepAlive.length, switchAddress);
	}

	private void queryBalance() {
		// An empty balance server address means no balance query is sent.
		if (stunInfo.BALANCE_SERVER_IP.length == 0)
			return;
		byte[] query = ("BALANCE " + username).getBytes();
		InetSocketAddress balanceServer = new InetSocketAddress(stunInfo.BALANCE_SERVER_IP.toString(), stunInfo.balanceServerPort);
		SipSelector.getInstance().SendBytes(query, query.length, balanceServer);
	}

	public void invite(ByteArray number) {
		callState = CallState.INVITE;
		is_incoming = false;
		callStart = System.currentTimeMillis();
		connectTime = 0;
		sendInviteMessage(number);
	}

	public synchronized void sendInviteMessage(ByteArray number) {
		callNumber = number.toString();
		callId = newId();
		localTag = newId();
		callCSeq = 1;
		// Only one challenge is answered per call, as onInviteResponse checks this field.
		inviteAuth = null;
		callUri = "sip:" + callNumber + "@" + switchHost + ":" + switchAddress.getPort();
		callFrom = "\"" + mainActivity.getPhone() + "\" <sip:" + username + "@" + switchHost + ">;tag=" + localTag;
		callTo = "<" + callUri + ">";
		sendInvite();
	}

	private void sendInvite() {
		// Each INVITE, including the authenticated resend, gets a new branch; CANCEL and the ACK
		// of a failure reuse inviteVia, so they match the latest INVITE.
		inviteBranch = newBranch();
		inviteVia = via(inviteBranch);
		StringBuilder msg = request("INVITE", callUri, inviteVia, callCSeq);
		msg.append(contact());
		if (inviteAuth != null)
			msg.append("Proxy-Authorization: ").append(inviteAuth).append("\r\n");
		send(msg, sdp());
	}

	public int acceptIncomingCall() {
		return (is_incoming && callState == CallState.INCOMING) ? 1 : 0;
	}

	public synchronized void acceptCall() {
		if (acceptIncomingCall() != 1)
			return;
		stopRbt();
		callState = CallState._200_OK;
		// For an incoming call callTo holds the caller's From and callFrom our tagged To, so this
		// puts them back in the INVITE's order.
		StringBuilder msg = response("200 OK", inviteVia, callTo, callFrom, callId, callCSeq + " INVITE");
		msg.append(contact());
		send(msg, sdp());
	}

	/**
	 * Ends whatever call there is: BYE once answered, CANCEL while an outgoing call rings, and a
	 * decline for an incoming call that is not answered.
	 */
	public synchronized void bye() {
		short type = is_incoming ? CallLogEntry.CallLogType.INCOMING : CallLogEntry.CallLogType.OUTGOING;
		switch (callState) {
		case _200_OK:
			// callUri is set only for outgoing calls, so the BYE of an incoming call targets the
			// caller's number at the switch.
			StringBuilder bye = request("BYE", is_incoming ? "sip:" + callNumber + "@" + switchHost : callUri,
					via(newBranch()), ++callCSeq);
			SIPManager.getInstance().LastByeMsg = new ByteArray(bye.toString());
			send(bye, null);
			break;
		case INVITE:
		case TRYING:
		case _180_RING:
		case _183_PROGRESS:
			// CANCEL carries the Via branch and CSeq number of the INVITE it cancels.
			StringBuilder msg = new StringBuilder("CANCEL " + callUri + " SIP/2.0\r\n" + inviteVia);
			msg.append("From: ").append(callFrom).append("\r\nTo: ").append(callTo).append("\r\n");
			msg.append("Call-ID: ").append(callId).append("\r\nCSeq: ").append(callCSeq).append(" CANCEL\r\n");
			send(msg, null);
			break;
		case INCOMING:
			send(response("603 Decline", inviteVia, callTo, callFrom, callId, callCSeq + " INVITE"), null);
			type = CallLogEntry.CallLogType.MISSED;
			break;
		// With no call in progress nothing is sent and nothing is logged.
		default:
			return;
		}
		finishCall(type);
	}

	public void exit() {
		if (sipRegistration != null)
			sipRegistration.stopRegistration();
		// Expires 0 removes the binding; it is sent on the same Call-ID, and only while
		// registered.
		if (registrationFlag)
			registration(0, false);
		registrationFlag = false;
	}

	public void stop() {
		synchronized (restartLock) {
			stopSession();
			SipSelector.getInstance().CloseChannels();
			ChannelSelector.getInstance().CloseChannels();
		}
	}

	private void stopSession() {
		if (sipRegistration != null)
			sipRegistration.stopRegistration();
		// The receiver is joined before media is released, so no message handler can resume a
		// released media thread.
		receiving = false;
		try {
			if (receiver != null)
				receiver.join();
		} catch (InterruptedException e) {
		}
		stopRbt();
		if (mediaDataRecv != null)
			mediaDataRecv.release();
		if (iMediaDataSend != null)
			iMediaDataSend.release();
	}

	/**
	 * Synchronized with sendInviteMessage, acceptCall, bye and registration, so call fields change
	 * one message at a time.
	 */
	private synchronized void process(String msg) {
		if (msg.startsWith("BALANCE ")) {
			String[] parts = msg.trim().split(" ");
			// Expected as BALANCE <user> <amount>; an amount of - leaves the display as it is.
			if (parts.length == 3 && !parts[2].equals("-")) {
				mainActivity.updateInfo("");
				mainActivity.updateBalance("Balance: " + parts[2]);
			}
		} else if (msg.startsWith("SIP/2.0 ")) {
			String cseqHeader = header(msg, "CSeq");
			// Responses are routed by CSeq method; INVITE responses for any other Call-ID are
			// dropped.
			if (cseqHeader.endsWith("REGISTER"))
				onRegisterResponse(msg);
			else if (cseqHeader.endsWith("INVITE") && header(msg, "Call-ID").equals(callId))
				onInviteResponse(msg);
		} else if (msg.trim().length() > 0) {
			onRequest(msg);
		}
	}

	private void onRegisterResponse(String msg) {
		int code = statusCode(msg);
		if (code == 401 || code == 407) {
			// A 401 carries WWW-Authenticate and a 407 carries Proxy-Authenticate.
			String challenge = header(msg, code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
			if (regChallenged) {
				registrationFailed(msg);
				return;
			}
			regChallenged = true;
			mainActivity.updateDisplayStatus("Authenticating ...");
			regRealm = param(challenge, "realm");
			regNonce = param(challenge, "nonce");
			// regNonce is now set, so the resend carries Authorization.
			sendRegister(regExpires);
		} else if (code == 200) {
			regChallenged = false;
			int expires = parseInt(header(msg, "Expires"), 0);
			// A 200 without a positive Expires counts as not registered, and a new registration is
			// scheduled.
			if (expires <= 0) {
				registrationFlag = false;
				if (sipRegistration != null && sipRegistration.running)
					sipRegistration.delayStartRegistration(100);
				return;
			}
			sipRegistration.setRegistrationExpirationTime(expires);
			DialerState.getInstance().setSwitchDialerStatus("1");
			// Only INITIATING moves to READY, so a refresh does not disturb a call in progress.
			if (callState == CallState.INITIATING) {
				callState = CallState.READY;
				mainActivity.enableCallButtons(true);
			}
			// Status and balance update on the first 200, not on refreshes.
			if (!registrationFlag) {
				registrationFlag = true;
				mainActivity.updateDisplayStatus("Registered");
				queryBalance();
			}
		} else if (code >= 300) {
			registrationFailed(msg);
		}
	}

	private void registrationFailed(String msg) {
		// The next attempt starts unauthenticated.
		regNonce = null;
		regChallenged = false;
		registrationFlag = false;
		DialerState.getInstance().setSwitchDialerStatus("0");
		if (callState == CallState.READY)
			callState = CallState.INITIATING;
		mainActivity.enableCallButtons(false);
		mainActivity.updateDisplayStatus("Registration failed: " + reason(msg));
		submitReport();
	}

	/**
	 * Reports the dialer's state once a session when it cannot get into service.
	 */
	private void submitReport() {
		if (DialerState.getInstance().reportSubmitted)
			return;
		DialerState.getInstance().reportSubmitted = true;
		// submitState runs on its own thread, not on the SIP receiver.
		new Thread("DialerReport") {
			public void run() {
				DialerState.getInstance().submitState();
			}
		}.start();
	}

	private void onInviteResponse(String msg) {
		int code = statusCode(msg);
		// Provisional responses count only while an outgoing call is pending; late ones are
		// dropped.
		if (code < 200) {
			if (callState != CallState.INVITE && callState != CallState.TRYING && callState != CallState._180_RING
					&& callState != CallState._183_PROGRESS)
				return;
			if (code == 100) {
				callState = CallState.TRYING;
				updateCallStatus("Trying ...");
			} else if (code == 180 || code == 183) {
				callState = callState.getCallState(code);
				updateCallStatus(code == 180 ? "Ringing ..." : "Session Progress ...");
				// Local ringback starts once; a second 18x finds the instance already running.
				if (mediaDataRecv != null && InternalRbt.instance == null)
					InternalRbt.getInstance(mediaDataRecv).Start();
			}
			return;
		}
		if (code == 200) {
			// The To now carries the remote tag, which later ACK and BYE requests repeat.
			callTo = header(msg, "To");
			// Every 200, retransmits included, is answered with an ACK under the INVITE's CSeq.
			send(request("ACK", callUri, via(newBranch()), callCSeq), null);
			// A retransmitted 200, or one arriving after the call has finished (callStart 0), does
			// not restart voice.
			if (callState == CallState._200_OK || is_incoming || callStart == 0)
				return;
			mediaAddress = sdpAddress(body(msg));
			callState = CallState._200_OK;
			updateCallStatus("Connected");
			startVoice();
			return;
		}
		// A failure response is acknowledged with the INVITE's own Via branch and CSeq.
		StringBuilder ack = new StringBuilder("ACK " + callUri + " SIP/2.0\r\n" + inviteVia);
		ack.append("From: ").append(callFrom).append("\r\nTo: ").append(header(msg, "To")).append("\r\n");
		ack.append("Call-ID: ").append(callId).append("\r\nCSeq: ").append(callCSeq).append(" ACK\r\n");
		send(ack, null);
		// Only the first challenge of a call is answered; a second one ends the call below.
		if ((code == 401 || code == 407) && inviteAuth == null) {
			String challenge = header(msg, code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
			inviteAuth = digest("INVITE", callUri, param(challenge, "realm"), param(challenge, "nonce"));
			callCSeq++;
			sendInvite();
		} else if (callState != CallState.READY && callState != CallState.INITIATING && !is_incoming) {
			final String reason = reason(msg);
			updateCallStatus(reason);
			finishCall(CallLogEntry.CallLogType.OUTGOING);
			new Thread() {
				public void run() {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
					closeCallScreen();
				}
			}.start();
		}
	}

	private void onRequest(String msg) {
		// The method is the first word; a message without a space throws, and the receiver logs
		// it.
		String method = msg.substring(0, msg.indexOf(' '));
		String id = header(msg, "Call-ID");
		String cseqHeader = header(msg, "CSeq");
		if (method.equals("INVITE")) {
			// A retransmitted INVITE for the current call is ignored.
			if (id.equals(callId))
				return;
			// Our own To tag for the new dialog.
			String to = header(msg, "To") + ";tag=" + newId();
			// Calls are taken only in READY; anything else is answered with 486.
			if (callState != CallState.READY || Util.isDoNotDisturbEnable()) {
				send(response("486 Busy Here", header(msg, "Via"), header(msg, "From"), to, id, cseqHeader), null);
				return;
			}
			callId = id;
			inviteVia = header(msg, "Via");
			// Roles are swapped here: callFrom is our side and callTo is the caller, so request()
			// builds our own BYE in the right order.
			callFrom = to;
			callTo = header(msg, "From");
			// The INVITE's CSeq number, or 1 if it cannot be read.
			callCSeq = parseInt(cseqHeader.split(" ")[0], 1);
			// From <sip:1234@host>;tag=x the number is 1234.
			String from = callTo.substring(callTo.indexOf("sip:") + 4);
			callNumber = from.substring(0, from.indexOf('@'));
			mediaAddress = sdpAddress(body(msg));
			is_incoming = true;
			callState = CallState.INCOMING;
			callStart = System.currentTimeMillis();
			connectTime = 0;
			// 100 Trying echoes the untagged To; from 180 on, the To carries our tag.
			send(response("100 Trying", inviteVia, callTo, header(msg, "To"), callId, cseqHeader), null);
			send(response("180 Ringing", inviteVia, callTo, callFrom, callId, cseqHeader), null);
			rbtProvider = new RbtProvider(this);
			rbtProvider.StartRbt();
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					mainActivity.fireIncomingCallScreen(callNumber);
				}
			});
			return;
		}
		if (method.equals("ACK")) {
			// The caller's ACK to our 200 starts voice, and only once.
			if (id.equals(callId) && is_incoming && callState == CallState._200_OK && !voiceRunning) {
				updateCallStatus("Connected");
				startVoice();
			}
			return;
		}
		// Every other request gets 200 OK, even for an unknown Call-ID; only the current call goes
		// further.
		send(response("200 OK", header(msg, "Via"), header(msg, "From"), header(msg, "To"), id, cseqHeader), null);
		if (!id.equals(callId))
			return;
		if (method.equals("BYE") && callState == CallState._200_OK) {
			finishCall(is_incoming ? CallLogEntry.CallLogType.INCOMING : CallLogEntry.CallLogType.OUTGOING);
			closeCallScreen();
		} else if (method.equals("CANCEL") && callState == CallState.INCOMING) {
			// The pending INVITE is closed with 487 under its own CSeq.
			send(response("487 Request Terminated", inviteVia, callTo, callFrom, callId, callCSeq + " INVITE"), null);
			finishCall(CallLogEntry.CallLogType.MISSED);
			closeCallScreen();
		}
	}

	private void startVoice() {
		// connectTime identifies the call: the duration thread stops when voice stops or a later
		// call sets a new value.
		connectTime = System.currentTimeMillis();
		voiceRunning = true;
		ChannelSelector.getInstance().setDiscardBuffer(false);
		mediaDataRecv.resumeMedia();
		iMediaDataSend.resumeMedia();
		new Thread("CallDuration") {
			public void run() {
				long start = connectTime;
				while (voiceRunning && connectTime == start) {
					StringBuilder duration = new StringBuilder(Util.getNumDuration(System.currentTimeMillis() - start));
					CallScreenActivity callScreen = SIPManager.getInstance().callScreen;
					if (callScreen != null)
						callScreen.updateCallDuration(duration);
					mainActivity.updateDuration(duration);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}.start();
	}

	private void finishCall(short type) {
		stopRbt();
		if (InternalRbt.instance != null)
			InternalRbt.instance.Stop();
		voiceRunning = false;
		iMediaDataSend.pause();
		mediaDataRecv.pause();
		CallLogEntry entry = new CallLogEntry();
		entry.number = callNumber;
		entry.time = callStart;
		// OUTGOING is stored as 0; other types are stored as they are.
		entry.type = type == CallLogEntry.CallLogType.OUTGOING ? 0 : type;
		// Calls that never connected log a duration of 0.
		entry.duration = connectTime > 0 ? System.currentTimeMillis() - connectTime : 0;
		entry.callStarted = connectTime > 0;
		try {
			mainActivity.dataHelper.createCallLog(entry);
		} catch (Exception e) {
			AppLog.e("SIPProvider", "Call log failed", e);
		}
		connectTime = 0;
		callStart = 0;
		is_incoming = false;
		// The state returns to READY only while registered.
		callState = registrationFlag ? CallState.READY : CallState.INITIATING;
		mainActivity.updateDuration(new StringBuilder());
		mainActivity.resetDialNumber();
		if (registrationFlag)
			queryBalance();
	}

	private void stopRbt() {
		if (rbtProvider != null) {
			rbtProvider.StopRbt();
			rbtProvider = null;
		}
	}

	/**
	 * A status that comes before the call screen has opened is shown once it opens.
	 */
	private void updateCallStatus(final String status) {
		// Holds the latest status; a delayed thread shows its own status only if no newer one has
		// come.
		callStatus = status;
		CallScreenActivity callScreen = SIPManager.getInstance().callScreen;
		if (callScreen != null) {
			callScreen.updateCallStatus(status);
			return;
		}
		new Thread("CallStatus") {
			public void run() {
				try {
					// Waits up to 30 x 100 ms = 3 s for the call screen to open.
					for (int i = 0; i < 30 && SIPManager.getInstance().callScreen == null; i++)
						Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				CallScreenActivity callScreen = SIPManager.getInstance().callScreen;
				if (callScreen != null && status == callStatus)
					callScreen.updateCallStatus(status);
			}
		}.start();
	}

	private void closeCallScreen() {
		final CallScreenActivity callScreen = SIPManager.getInstance().callScreen;
		if (callScreen != null)
			callScreen.runOnUiThread(new Runnable() {
				public void run() {
					callScreen.endCall();
				}
			});
	}

	private void send(StringBuilder msg, String body) {
		msg.append("Max-Forwards: 70\r\nUser-Agent: oDial\r\n");
		if (body != null)
			msg.append("Content-Type: application/sdp\r\n");
		// The blank line ends the headers.
		msg.append("Content-Length: ").append(body == null ? 0 : body.length()).append("\r\n\r\n");
		if (body != null)
			msg.append(body);
		byte[] data = msg.toString().getBytes();
		SipSelector.getInstance().SendBytes(data, data.length, switchAddress);
	}

	private StringBuilder request(String method, String uri, String via, int number) {
		StringBuilder msg = new StringBuilder(method + " " + uri + " SIP/2.0\r\n" + via);
		msg.append("From: ").append(callFrom).append("\r\n");
		msg.append("To: ").append(callTo).append("\r\n");
		msg.append("Call-ID: ").append(callId).append("\r\n");
		msg.append("CSeq: ").append(number).append(' ').append(method).append("\r\n");
		return msg;
	}

	private static StringBuilder response(String status, String via, String from, String to, String id, String cseqHeader) {
		StringBuilder msg = new StringBuilder("SIP/2.0 " + status + "\r\n");
		msg.append("Via: ").append(via).append("\r\n");
		msg.append("From: ").append(from).append("\r\nTo: ").append(to).append("\r\n");
		msg.append("Call-ID: ").append(id).append("\r\nCSeq: ").append(cseqHeader).append("\r\n");
		return msg;
	}

	private String via(String branch) {
		// rport asks the server to answer to the port the request came from.
		return "Via: SIP/2.0/UDP " + localIp + ":" + localPort + ";branch=" + branch + ";rport\r\n";
	}

	private String contact() {
		return "Contact: <sip:" + username + "@" + localIp + ":" + localPort + ">\r\n";
	}

	private String sdp() {
		// Offers payload 18, plus type 101 for events 0 to 15; these are the types MediaDataSend
		// sends.
		return "v=0\r\no=oDial 1 1 IN IP4 " + localIp + "\r\ns=oDial\r\nc=IN IP4 " + localIp + "\r\nt=0 0\r\n"
				+ "m=audio " + localMediaPort + " RTP/AVP 18 101\r\na=rtpmap:18 G729/8000\r\n"
				+ "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=sendrecv\r\n";
	}

	private String digest(String method, String uri, String realm, String nonce) {
		// Digest without qop: response = MD5(HA1:nonce:HA2).
		String ha1 = md5(username + ":" + realm + ":" + password);
		String ha2 = md5(method + ":" + uri);
		return "Digest username=\"" + username + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\""
				+ uri + "\", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\", algorithm=MD5";
	}

	private static String md5(String text) {
		ByteArray digest = new ByteArray(32);
		MD5.hash(digest, new ByteArray(text));
		return digest.toString();
	}

	private static InetSocketAddress sdpAddress(String sdp) {
		String host = null;
		int port = 0;
		// The host comes from c= and the port from m=audio; no c= line gives null, and no port
		// gives 0.
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("c=IN IP4 "))
				host = line.substring(9).trim();
			else if (line.startsWith("m=audio "))
				port = parseInt(line.split(" ")[1], 0);
		}
		return host == null ? null : new InetSocketAddress(host, port);
	}

	static String header(String msg, String name) {
		for (String line : msg.split("\r\n")) {
			// The search stops at the blank line, so body lines are never taken as headers; names
			// match case-insensitively, the first match wins, and an absent header gives "".
			if (line.length() == 0)
				break;
			if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
				return line.substring(name.length() + 1).trim();
		}
		return "";
	}

	static String param(String value, String name) {
		// Digest realm="r", nonce="n" splits into parts, and param(value, "nonce") gives n without
		// quotes.
		for (String part : value.split("[,;]")) {
			part = part.trim();
			if (part.startsWith("Digest "))
				part = part.substring(7).trim();
			if (part.startsWith(name + "="))
				return part.substring(name.length() + 1).replace("\"", "");
		}
		return "";
	}

	static int statusCode(String msg) {
		// In "SIP/2.0 200 OK" characters 8 to 10 are 200; an unreadable code gives 0.
		return parseInt(msg.substring(8, 11), 0);
	}

	private static String reason(String msg) {
		// On the same line this gives OK, the rest of the status line.
		return msg.substring(12, msg.indexOf("\r\n"));
	}

	private static String body(String msg) {
		int start = msg.indexOf("\r\n\r\n");
		return start < 0 ? "" : msg.substring(start + 4);
	}

	private static int parseInt(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	private static String newId() {
		// Two random ints in hex, up to 16 characters.
		return Integer.toHexString(Util.random()) + Integer.toHexString(Util.random());
	}

	private static String newBranch() {
		// The z9hG4bK prefix marks the branch as unique per transaction under RFC 3261.
		return "z9hG4bK" + newId();
	}
}
