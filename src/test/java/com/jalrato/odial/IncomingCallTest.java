package com.jalrato.odial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.View;

import com.jalrato.odial.sip.SIPManager;
import com.jalrato.odial.ui.CallLogEntry;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class IncomingCallTest extends PhoneTestBase {

	/**
	 * Reads the type column at the cursor's current position without moving the cursor first, then
	 * closes the cursor.
	 */
	private short lastLogType() {
		Cursor log = SIPManager.getInstance().mainActivity.dataHelper.getCallLogs();
		short type = log.getShort(log.getColumnIndex("type"));
		log.close();
		return type;
	}

	@Test
	public void ringingCallIsAnsweredAndEndedByTheSwitch() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Robolectric's SensorManager lists no sensors until one is added. Without this,
		// getDefaultSensor below would give null and no proximity event could be sent.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		assertTrue(phone.waitForText("OK", 10));
		// advanced audio mode off: the call runs in MODE_IN_CALL
		phone.tap("advanceaudio");
		registered("1001");
		// an empty datagram on the SIP port is passed over
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(new byte[0], 0, new InetSocketAddress("127.0.0.1", SIPManager.getInstance().sipProvider.localPort)));
		}
		// The call that follows shows that the empty datagram left SIP handling working.
		phone.command("switch call alice 5550123");
		assertTrue(phone.waitForText("Carol", 5));
		assertEquals("CallScreenActivity", phone.foreground().getClass().getSimpleName());
		assertEquals(View.VISIBLE, phone.foreground().findViewById(R.id.btnCall).getVisibility());
		assertEquals(1, SIPManager.getInstance().sipProvider.acceptIncomingCall());
		phone.tap("btnCall");
		assertTrue(waitForPrinted("answered, ACK sent", 5));
		assertTrue(phone.waitForText("Connected", 5));
		// the phone at the ear turns the screen off; the hangup turns it on and ends the call audio mode
		Sensor proximity = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// Proximity is a distance, so 0 reads as near: the phone held at the ear.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0f }).build());
		// Reads the call screen's private field by name, so renaming proximityLock breaks this
		// line.
		PowerManager.WakeLock screenOff = ReflectionHelpers.getField(phone.foreground(), "proximityLock");
		assertTrue(screenOff.isHeld());
		phone.command("switch bye");
		// One second for the hangup to be handled before the screen, the lock and the audio mode
		// are checked.
		phone.waitFor(1);
		assertEquals("MainActivity", phone.foreground().getClass().getSimpleName());
		assertFalse(screenOff.isHeld());
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertEquals(CallLogEntry.CallLogType.INCOMING, lastLogType());
	}

	@Test
	public void cancelledCallIsMissedAndDoNotDisturbAnswersBusy() throws Exception {
		registered("1001");
		phone.command("switch call alice 5550123");
		assertTrue(phone.waitForText("Carol", 5));
		// The switch ends the call while it still rings, before any answer. A 487 reply and a
		// MISSED log entry are expected.
		phone.command("switch bye");
		assertTrue(waitForPrinted("487 Request Terminated", 5));
		phone.waitFor(1);
		assertEquals("MainActivity", phone.foreground().getClass().getSimpleName());
		assertEquals(CallLogEntry.CallLogType.MISSED, lastLogType());

		phone.command("switch call alice 5550123");
		assertTrue(phone.waitForText("Carol", 5));
		// Declining on the ringing screen is expected to answer 603 Decline.
		phone.tap("btnCallEnd");
		assertTrue(waitForPrinted("failed 603 Decline", 5));

		// OK rebuilds the channels and registers again; the Contact names the new port
		phone.tap("btnBottomMenuSettings");
		phone.tap("donotdisturb");
		phone.tap("OK");
		assertTrue(waitForPrinted("REGISTER alice expires 60", 5));
		assertTrue(phone.waitForText("Registered", 5));
		// Group 1 is the port the REGISTER came from and group 2 the port in its Contact. Equal
		// ports show the Contact follows the rebuilt channel.
		Matcher register = Pattern.compile("expires 60 from /127.0.0.1:(\\d+), contact port (\\d+)").matcher(printed());
		assertTrue(register.find());
		assertEquals(register.group(1), register.group(2));
		// With do-not-disturb on, the call is refused with 486 and the main screen stays in front.
		phone.command("switch call alice 5550123");
		assertTrue(waitForPrinted("failed 486 Busy Here", 5));
		assertEquals("MainActivity", phone.foreground().getClass().getSimpleName());
	}
}
