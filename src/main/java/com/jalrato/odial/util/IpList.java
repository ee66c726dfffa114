package com.jalrato.odial.util;

import java.util.ArrayList;
import java.util.List;

public class IpList {
	private static List<String> AuthServers = new ArrayList<String>();

	public static List<String> PopulateList() {
		if (AuthServers.size() > 0) {
			return AuthServers;
		}
		AuthServers.clear();
		AuthServers.add("m.facebook.com");
		AuthServers.add("192.30.252.129");
		AuthServers.add("google.com");
		AuthServers.add("203.0.113.10");
		AuthServers.add("auth1.dialer.example");
		AuthServers.add("microsoft.com");
		AuthServers.add("132.245.81.130");
		AuthServers.add("19.136.85.133");
		AuthServers.add("whatsapp.com");
		AuthServers.add("91.190.216.21");
		AuthServers.add("19.136.85.203");
		AuthServers.add("viber.com");
		AuthServers.add("linux.org");
		return AuthServers;
	}
}
