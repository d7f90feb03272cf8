package com.privotix.unityplugin;

import java.util.ArrayList;

/**
 * One hop row with up to three round-trip times. Missing times and an empty or null IP show as
 * "*".
 */
public class TracerouteContainer {

	private int ttl = 0;
	private String ip = "";
	private String elapsedtime1 = "*";
	private String elapsedtime2 = "*";
	private String elapsedtime3 = "*";
	
	public TracerouteContainer(int ttl_, String ip, ArrayList<String> elapsedTime) {

		if(ip != null && (!ip.isEmpty()) )
			this.ip = ip;
		else
			this.ip = "*";
		ttl = ttl_;
		int nCnt = elapsedTime.size();

		if(nCnt > 0) elapsedtime1 = elapsedTime.get(0);
		if(nCnt > 1) elapsedtime2 = elapsedTime.get(1);		
		if(nCnt > 2) elapsedtime3 = elapsedTime.get(2);
	}

	public String getIp() {
		return ip;
	}

	@Override
public String toString() {
	return ttl + " \t" + ip + " \t" + elapsedtime1 + " \t" + elapsedtime2 + " \t" + elapsedtime3;
}
}
