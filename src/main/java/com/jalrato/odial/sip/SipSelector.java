/*
 * Singleton that owns a pool of non-blocking UDP channels on random local ports, all registered on
 * one Selector. It sends SIP packets by rotating through the channels, while RecvBytes polls all
 * of them. InitChannels must run before SendBytes, since SendBytes indexes into sipKeys. In social
 * mode (Util.isGetSocialEnabled() with byteSaver 2) the pool holds portLimit channels, and as
 * sending walks through them the oldest are replaced and keep-alives are triggered; otherwise a
 * single channel is used.
 */
package com.jalrato.odial.sip;

import com.jalrato.odial.util.AppLog;
import com.jalrato.odial.util.Util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class SipSelector {
	
	volatile Selector selector = null;
	private volatile static SipSelector instance = null;
	volatile ArrayList<SelectionKey> sipKeys;
	SIPProvider sipProvider;
	
	/**
	 * index is the sipKeys position used for the next send; counter counts the sends made on that
	 * channel, up to maxCounter.
	 */
	int index = 0;
	int counter = 1;
	int maxCounter = 2;
	int startPort = Util.random(5000, 9000);
	int portLimit = 100;
	// when the send index reaches "reInitWindow" channels before the end,
	// the oldest "reInitWindow" channels are replaced
	int reInitWindow = 25;
	
	boolean isSocialEnable = false;
	int intByteSaver = 1;
	boolean sendRegMsg = false;
	
	
	protected SipSelector() {
		try {
			
			sipKeys = new ArrayList<SelectionKey>();
			selector = Selector.open();
			startPort = Util.random(5000, 9000); // SIP Selector random port allocation
			
			
		} catch (Exception e) {
		}
	}

	public static SipSelector getInstance() {
		if (instance == null) {
			instance = new SipSelector();
		}
		return instance;
	}

	/**
	 * Closes any previous pool and resets index first, then opens 1 or portLimit channels; a bind
	 * that fails, for example on a port already in use, is skipped and retried with another random
	 * port.
	 */
	public int InitChannels(SIPProvider _sipProvider) {
		CloseChannels();
		sipProvider = _sipProvider;
		int numChannels = 1;
		isSocialEnable = Util.isGetSocialEnabled();
		intByteSaver = sipProvider.stunInfo.byteSaver;
		if(isSocialEnable && intByteSaver == 2) {
			AppLog.e("SocialMode","Selected.");
			Util.random(5000, 9000);
			numChannels = portLimit;			
		}
		// Bind sockets to random local ports.
		while (sipKeys.size() < numChannels) {
			try {
				DatagramChannel serverChannel = DatagramChannel.open();
				serverChannel.configureBlocking(false);
				
				// Address reuse is set before bind, since it has no effect on a socket that is
				// already bound.
				serverChannel.socket().setReuseAddress(true);
				serverChannel.socket().bind(new InetSocketAddress(Util.random(5000, 9000)));
				SelectionKey clientKey = serverChannel.register(selector,
						SelectionKey.OP_READ + SelectionKey.OP_WRITE);
				
				sipKeys.add(clientKey);
				
				AppLog.e("SipSelector", "Port allocated: "
						+ ((DatagramChannel) clientKey.channel()).socket().getLocalPort());
				
			} catch (Exception e) {
			}
		}
		
		return sipKeys.size();
	}
	
	/**
	 * Drops the first currentIndex channels, closing and cancelling each, then refills the pool to
	 * portLimit with ports drawn from 5000 to 6000; wakeup first releases a thread blocked in
	 * select.
	 */
	public void ReInitChannels(int currentIndex) {
		// removing old keys
		selector.wakeup();
		
		int counter = 0;
		while(counter < currentIndex) {
			
			try {
			// The removed channels are closed and cancelled.
			sipKeys.get(0).channel().close();
			sipKeys.get(0).cancel();
			sipKeys.remove(0);
			counter ++;
			}catch(Exception e) {
				
			}
			
		}
		while (sipKeys.size() < portLimit) {
			try {
				DatagramChannel serverChannel = DatagramChannel.open();
				serverChannel.configureBlocking(false);
				
				serverChannel.socket().setReuseAddress(true);
				serverChannel.socket().bind(new InetSocketAddress(Util.random(5000, 6000)));
				SelectionKey clientKey = serverChannel.register(selector,
						SelectionKey.OP_READ + SelectionKey.OP_WRITE);
				
				sipKeys.add(clientKey);
				  
				AppLog.e("ReInitChannels", "Adding Port: "
						+ ((DatagramChannel) clientKey.channel()).socket().getLocalPort());
				
			} catch (Exception e) {
			}
		}
		
	}
	
	public void CloseChannels() {
		selector.wakeup();
		for (SelectionKey key : sipKeys) {
			try {
				key.channel().close();
				key.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sipKeys.clear();
		index = 0;
		AppLog.e("CloseChannels", "Closed all channels.");
	}

	public void CloseSelector() {
		try {
			if (selector.isOpen())
				selector.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int SendBytes(byte[] data, int offset, int length,
			SocketAddress remoteAddr) {
		// Treats length as an end index: offset 2 and length 10 copy the 8 bytes data[2..9].
		byte[] packet = new byte[length - offset];
		System.arraycopy(data, offset, packet, 0, packet.length);
		return SendBytes(packet, packet.length, remoteAddr);
	}

	/**
	 * Sends on the channel at index; a failed send is printed and returns 0, but the rotation
	 * below still advances.
	 */
	public int SendBytes(byte[] data, int length, SocketAddress remoteAddr) {
		DatagramChannel selectedChannel = (DatagramChannel) sipKeys.get(index)
				.channel();

		ByteBuffer buf = ByteBuffer.allocate(length);
		buf.clear();
		buf.put(data, 0, length);
		buf.flip();

		int bytesSent = 0;
		try {
			bytesSent = selectedChannel.send(buf, remoteAddr);
			AppLog.e("SipSelector", "Msg sent counter: "+counter+" from: "+selectedChannel.socket().getLocalPort()+" to:"+remoteAddr.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Each channel carries maxCounter sends before index moves on. With 100 channels, reaching
		// index 75 (100 minus 25) replaces the 25 oldest channels and sets index to 24.
		if(counter >= maxCounter) {
			counter = 1;
			index++;
			if(index == sipKeys.size()-reInitWindow && isSocialEnable && intByteSaver == 2) {
				ReInitChannels(reInitWindow);
				index = reInitWindow-1;
			}
			if(isSocialEnable && intByteSaver == 2) {
				sendRegMsg = true;
			}
		}else {
			counter++;
		}
		// Nothing in this class clears sendRegMsg, so once it is set, every later send starts a
		// thread that calls the provider's sendKeepAliveMessage.
		if(sendRegMsg) {
			// need to send dummy register for NAT refresh        
			
			Thread t = new Thread() {
			    public void run() {
			    	SIPManager.getInstance().sipProvider.sendKeepAliveMessage();
			    }
			};

			t.start();
			
		}
		if(index >= sipKeys.size()) {
			index = 0;
		}
		return bytesSent;
	}

	/**
	 * Waits up to 50 ms for readiness and returns the length of the first non-empty datagram
	 * found, or 0; a datagram longer than recvData is cut to recvData's length.
	 */
	public int RecvBytes(byte[] recvData) {
		int recvLen = 0;
		try {
			if (selector.select(50) == 0)
				return recvLen;
		} catch (IOException e) {
			return recvLen;
		}

		Set<SelectionKey> keys = selector.selectedKeys();
		for (Iterator<SelectionKey> i = keys.iterator(); i.hasNext();) {
			SelectionKey key = i.next();
			if (!key.isValid()) {
				AppLog.e("MediaDataRecv", "Invalid key found !!!");
				continue;
			}

			if (key.isReadable()) {

				ByteBuffer buf = ByteBuffer.allocate(recvData.length);

				DatagramChannel selectedChannel = (DatagramChannel) key
						.channel();

				InetSocketAddress sa = null;
				try {
					sa = (InetSocketAddress) selectedChannel.receive(buf);
				} catch (IOException e) {
				}

				if (sa != null) {

					buf.flip();
					recvLen = buf.limit();
					buf.get(recvData, 0, recvLen);
					if (recvLen > 0) {

						buf.clear();
						// Removes only the returned key from the selected set; keys not yet
						// iterated stay there for a later call.
						i.remove();
						AppLog.e("SipSelector", "Msg recv from: "+selectedChannel.socket().getLocalPort());
						return recvLen;
					}

					buf.clear();
				}
			}
			i.remove();
		}

		return recvLen;
	}
}
