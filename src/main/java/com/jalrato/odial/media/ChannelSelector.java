package com.jalrato.odial.media;

import android.os.Process;

import com.jalrato.odial.sip.SIPProvider;
import com.jalrato.odial.util.AppLog;
import com.jalrato.odial.util.CallState;
import com.jalrato.odial.util.Util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Select a RTP Socket before sending it to SendBuffer
 */

public class ChannelSelector 
{
	// Instance for this class
	private static volatile ChannelSelector instance = null;
	// SIP provider in use
	SIPProvider sipProvider;
	// Data selector
	volatile Selector selector = null;
	/**
	 * Socialmode rotation applies only when this is true and intByteSaver is 2.
	 */
	boolean isSocialEnable = false;
	int intByteSaver =1;
	// Index of the channel used for the next send
	volatile AtomicInteger index = new AtomicInteger();
	/**
	 * SendBytes moves to the next channel after every maxCounter packets, so with 2 each port
	 * carries two packets.
	 */
	int counter = 1;
	int maxCounter = 2;
	int startPort = 30000;
	volatile int lastPort = 0;
	Thread tAsyncReInit;
	volatile boolean tAsyncRunning = false;
	/**
	 * In rotation mode InitChannels opens this many ports. Once the send index reaches portLimit -
	 * reInitWindow (125), a background reinit starts.
	 */
	int portLimit = 150;
	int reInitWindow = 25;
	// List of registered channels
	volatile ArrayList<SelectionKey> rtpKeys;
	// Flag to determine if the received buffer must be used or not
	private boolean DiscardBuffer = false;			
	private int lastSeqNo = 0;							// last valid sequence no
	private int currSeqNo = 0;							// current sequence no
	private int dropSeqCounter = 0;						// counter for wrong sequence no
	private int thresholdSeq = 0;						// Threshold for packet drop, dynamically to be set

	// Protected constructor, use getInstance()
	protected  ChannelSelector()
	{
		try
		{
			// Open a data selector
			rtpKeys = new ArrayList<SelectionKey>();
			selector = Selector.open();			
			startPort = 30000;
			index.set(0);
		}
		catch(Exception e)
		{
			// Do nothing
		}
	}
	
	/**
	 * Change discard flag to true or false
	 * 
	 * @param discardBuffer
	 * 			This flag is used for clearing buffers between call
	 */
	public void setDiscardBuffer(boolean discardBuffer)
	{
		DiscardBuffer = discardBuffer;
	}
	
	/**
	 * Instance for this class
	 * 
	 * @return instance
	 */
	public static ChannelSelector getInstance() 
	{
		// Lazy initialization - call this function every time
		if(instance == null)
		{
			instance = new ChannelSelector();
		}
		return instance;
	}
	
	/**
	 * Close the open channels and open new UDP channels for the media
	 * 
	 * @return
	 * 			number of open channels
	 * @param _sipProvider 
	 * 						<code>SIPProvider</code> to take the settings from
	 */
	public int InitChannels(SIPProvider _sipProvider)
	{
		// Clears keys and index first, so the loop below fills rtpKeys from zero.
		CloseChannels();
		sipProvider = _sipProvider;
		intByteSaver = sipProvider.stunInfo.byteSaver;
		int _startPort = sipProvider.localMediaPort;
		int numChannels = 1;

		isSocialEnable = Util.isGetSocialEnabled();

		if (isSocialEnable) {
			if (intByteSaver == 2) {
				AppLog.e("SocialMode", "Selected.");
				// In rotation mode the base port is random, and numChannels becomes 150
				// consecutive bindable ports.
				_startPort = Util.random(30000, 35000);
				numChannels = portLimit;
			}
		}
		int port = _startPort;
		// Ports that fail to bind are skipped and the next port is tried. With no cap on attempts,
		// this loop runs until numChannels sockets are open.
		while(rtpKeys.size() < numChannels) {
			try {
				// Open a channel, configure it and add it to list
				DatagramChannel serverChannel = DatagramChannel.open();   
				serverChannel.configureBlocking(false);
				serverChannel.socket().setReuseAddress(true);
				serverChannel.socket().bind(new InetSocketAddress(port));
				SelectionKey clientKey = serverChannel.register(selector, SelectionKey.OP_READ);
				rtpKeys.add(clientKey);
				lastPort = port;
				AppLog.e("InitChannels", "Initializing index: " + (rtpKeys.size()-1) + " port: " + port);
			}
			catch(Exception e) {
			}
			// Incremented after failures too, so a port that is in use is never retried.
			port++;
		}
		return rtpKeys.size();
	}
	
	public void ReInitChannelsAsync() {
		AppLog.e("ReInitChannels","Started to allocate port async.");
		tAsyncRunning = true;
		// Wakes a select() blocked in RecvBytes so the channel list can change under it.
		selector.wakeup();
		int counter = 0;
		boolean portAllocated = false;
		int port = lastPort+1;
		// Replaces 75 channels (reInitWindow * 3), one at a time. Each pass closes the oldest
		// channel and opens one on the next free port.
		while(counter < reInitWindow*3) {
			// Wraps back to startPort (30000) before the port would come within reInitWindow of
			// 55000.
			if (port + reInitWindow >= 55000)
				port = startPort;
			//remove first item, then open a new one
			try {
				// The keys and index change under the lock SendBytes picks its channel with.
				synchronized (this) {
					rtpKeys.get(0).channel().close();
					rtpKeys.get(0).cancel();
					counter = counter + 1;
					rtpKeys.remove(0);				
					// Removing the head shifts every key down one place. The decrement keeps index on
					// the same channel.
					index.decrementAndGet();
				}
				portAllocated = false;
				// Keeps trying successive ports until one binds, with no limit on attempts.
				while (!portAllocated) {
					try {
						// Open a channel, configure it and add it to list
						DatagramChannel serverChannel = DatagramChannel.open();
						serverChannel.configureBlocking(false);
						serverChannel.socket().setReuseAddress(true);
						serverChannel.socket().bind(
								new InetSocketAddress(port));
						SelectionKey clientKey = serverChannel.register(
								selector, SelectionKey.OP_READ);
						synchronized (this) {
							rtpKeys.add(clientKey);
						}
						lastPort = port;
						AppLog.e("ReInitChannels", "Adding Port: " + serverChannel.socket().getLocalPort());
						portAllocated = true;
					}
					catch(Exception e) {
						AppLog.e("ReInitChannels","Exception adding channels "+port);
						e.printStackTrace();
					}
					port++;
				}
			} catch (Exception e) {
				AppLog.e("ReInitChannels","Exception removing channels.");
				e.printStackTrace();
				// A removal that fails, as from an emptied list, would fail on every pass.
				break;
			}
		}
		tAsyncRunning = false;
		AppLog.e("SendPacket","Reinit DONE. Size: " + rtpKeys.size());
	}
	
	/**
	 * Close all the UDP sockets opened for differnet ports
	 */
	public synchronized void CloseChannels()
	{
		// Unblocks any pending select before keys are cancelled.
		selector.wakeup();

		for(SelectionKey key : rtpKeys)   
		{   
			try
			{
				key.channel().close();
				key.cancel();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}	    
		}  
		rtpKeys.clear();
		index.set(0);
		lastPort = 0;
		AppLog.e("CloseChannels","Closed all channels.");
	}
	
	/**
	 * Close the data selector
	 * <p>
	 * Close the data selector before application exit  
	 */
	public void CloseSelector()
	{
		try
		{
			if(selector.isOpen())
			{
				selector.close();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Send a packet on the selected channel
	 * 
	 * @return
	 * 			<code>int</code> number of bytes sent
	 * @param  data
	 * 			<code>byte[]</code> packet to send
	 * @param  length
	 *          <code>int</code>packet length
	 * @param  remoteAddr
	 *          <code>InetSocketAddress</code>destination address
	 */
	
	public synchronized int SendBytes(byte[] data, int length, InetSocketAddress remoteAddr, int seqNo)
	{
		// The list can shrink, after CloseChannels or a reinit, so the index wraps to 0 rather
		// than go out of range.
		if(index.get() >= rtpKeys.size()) {
			index.set(0);
		}

		DatagramChannel selectedChannel = (DatagramChannel) rtpKeys.get(index.get()).channel();
		// Only the first length bytes of data are sent, so data must hold at least length bytes.
		ByteBuffer buf = ByteBuffer.allocate(length);
		buf.clear();
		buf.put(data, 0, length);
		buf.flip();
		int bytesSent = 0;

		try {
			// Send a packet through this channel
			bytesSent = selectedChannel.send(buf, remoteAddr);
		} catch (Exception e) {
			e.printStackTrace();
		}

		//increase counter
		if(counter >= maxCounter) {
			counter = 1;
			index.incrementAndGet();
			//reinit logic
			if(index.get() == portLimit-reInitWindow && isSocialEnable && intByteSaver == 2) {
				//do this on background thread
				AppLog.e("SendPacket","Call ReInit, CurrIndex: "+index);				
				// The tAsyncRunning flag stops a second reinit thread while one is still running.
				if(!tAsyncRunning) {
					(new Thread() {
						public void run() {
							Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
							ReInitChannelsAsync();
						}
					}).start();
				}	
			}
			
		}
		else {
			counter += 1;
		}
		
		return bytesSent;
	}
	
	/**
	 * Receive packets over the selected channels
	 * 
	 * @return
	 * 			<code>byte[]</code> received data if valid else null
	 */
	public byte[] RecvBytes(MediaDataRecv mediaDataRecv)
	{						
		// Data received from the socket
		byte[] recvData = null;
		// To read the socket data
		try
		{
			// Number of keys selected
			if(selector.select(5) == 0)
			{
				return null;
			}
		}
		catch (Exception e) 
		{			
			return recvData; // null recvData
		}

		// Get the selected keys
        Set<SelectionKey> keys = selector.selectedKeys(); 										
        // Iterator to loop over the selected keys
        Iterator<SelectionKey> i = keys.iterator();																
        // Loop over the selected keys
        while(i.hasNext())
        {
            // Iterate to next key
            SelectionKey key = i.next();

            if(!key.isValid())
            {
        		AppLog.e("MediaDataRecv", "Invalid key found !!!");
        		continue;
            }
            // Check if the key is selected for reading
            if(key.isReadable())
            {
                // Receive the channel based data
            	final int maxdata = 512;
                // Each datagram is read into 512 bytes. Any excess in a larger datagram is lost.
                ByteBuffer buf = ByteBuffer.allocate(maxdata);											
                // Get the keys channel read the data till the end to flush the UDP socket
                DatagramChannel selectedChannel = (DatagramChannel) key.channel();
                // Receive data from source IP and Port
                InetSocketAddress sa = null;
                // Drains every waiting datagram on this channel. receive returns null once the
                // non-blocking socket is empty.
                do
                {
                	try
                	{
                		sa = (InetSocketAddress) selectedChannel.receive(buf);
                	}
                	catch(IOException e)
                	{
                		sa = null;
                		// Cannot receive
                    }

                	// Nothing more on this socket
                	if(sa == null)
                		break;
					
                	// Get the received data length
                    buf.flip();
                    // Data available
                    if(DiscardBuffer)
                    {
                    	// Between calls, packets are read and thrown away so stale audio is never
                    	// pushed.
                    	buf.clear();
                    	continue;
                    }               

          			// Length of the receiving data
          			int revLen = buf.limit();
          			// Buffer to hold the recevd data
          			recvData = new byte[revLen];	
          			// Copy the received data into a buffer
          			buf.get(recvData, 0, revLen);

                    if(revLen > 0) 
          			{
          				// The sequence no needs 2 bytes at the end or bytes 2 and 3
          				int minLength = mediaDataRecv.byteSaver ? 2 : 4;
          				if(revLen < minLength)
          				{
          					buf.clear();
          					continue;
          				}

          				// Set the flag to indicate that data is there
          				MediaDataRecv.receiveOK = true;
						int length = revLen;

          				// Get the sequence no - 2 bytes
          				int seqNo;
          				if(mediaDataRecv.byteSaver) {
								// For example, trailing bytes 0x34 0x12 give seqNo 0x1234.
								seqNo = ((recvData[length - 1] & 0xFF) << 8) | (recvData[length - 2] & 0xFF);
						}
          				else {
								seqNo = ((recvData[2]&0xFF) << 8) | (recvData[3]&0xFF);
						}

          				if(DropPacket(seqNo))
          				{
          					buf.clear();
          					continue;
          				}

          				// Hand the packet over to the receiver
          				mediaDataRecv.pushDirect(seqNo, length, recvData);
					}

					// Clear the buffer
                    buf.clear();
                }
                // Until no more data comes up                               
                while(sa != null);
            }
            
            // Remove the key
            i.remove();
        }
        
        // Return received data
        return recvData;
	}
	
	/**
	 * Reset the parameters used for dropping the packet
	 */
	public boolean ResetDropSeq()
	{
		// Reset the sequence counters
		lastSeqNo = 0;
		currSeqNo = 0;
		dropSeqCounter = 0;
		
		// Threshold for packet drop
		thresholdSeq = Util.GetPacketDropThreshold();
		
		return true;
	}

	/**
	 * Packet dropper if it returns true
	 * <p>
	 * Checks the sequence no once the call is answered or for
	 * outgoing calls; otherwise the packet is dropped. A packet
	 * not in sequence is dropped once the drop counter has
	 * reached the threshold, which then resets the counter.
	 * 
	 * @param seqNo
	 * 				Sequence no of the packet
	 * @return
	 * 				true - packet to be dropped
	 * 				false - use the packet further
	 */
	private boolean DropPacket(int seqNo)
	{
		// Packets are dropped by default. They are accepted only when the call is answered or
		// outgoing.
		boolean outOfSeq = true;
		currSeqNo = seqNo; 
		
		// The first packet after a reset sets the baseline.
		if(lastSeqNo == 0)
		{
			lastSeqNo = currSeqNo;
		}

		if((sipProvider.callState == CallState._200_OK) || (!sipProvider.is_incoming))
		{
			// Not in sequence and the counter has reached the threshold
			if(lastSeqNo >= currSeqNo && dropSeqCounter++ >= thresholdSeq)
			{
				// Reset the counter for next stage
				dropSeqCounter = 0;
			}
			else
			{
				lastSeqNo = currSeqNo;
				outOfSeq = false;
			}
		}
				
		return outOfSeq;		
	}
}
