package com.jalrato.odial.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.jalrato.odial.R;
import com.jalrato.odial.sip.SIPManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a singleton class that holds the current state of Dialer.
 *
 */
public class DialerState {
	private static DialerState instance = null;
	
	private InetSocketAddress AuthServerAddress;
	public String AuthServerIP;
	private String AuthServerDialerStatus;
	
	private String OpCode;
	private String Username;
	private String Password;
	
	private int SuccessfullCallsInSession;
    private long CallDurationInSession;
    
    private String SwitchIP;
    private int SwitchPort;
    private String SwitchDialerStatus;
	
	private long DialerStartTime;
	
	private List<NameValuePair> paramValuePairs;
	
	private String ReportSubmitURL = "http://%s/auth_server/api/index.php/submitreport/";
	private String ReportSubmitHeader = "This is an encoded message. Please do not edit or remove this.\n\r";
	private String ReportSubmitFooter = "\n\r---------------------------------------------------------------\n\r";

	public boolean reportSubmitted = false;
	
	/**
	 * Constructor. Sets all values to initial state.
	 */
	protected DialerState() {
		resetDialer();
	}
	
	/**
	 * Resets the fields to initial state.
	 * Initial Values:
	 * Auth Server Address = null
	 * Auth Server IP = ""
	 * Auth Server Dialer Status = ""
	 * Op Code = ""
	 * Username = ""
	 * Password = ""
	 * Successful calls = 0
	 * Call duration in session = 0
	 * Switch Dialer Status = "0"
	 */
	private void resetDialer() {
		setAuthServerAddress(null);
		AuthServerIP = "";
		AuthServerDialerStatus = "";
		
		setOpCode("");
		setUsername("");
		setPassword("");
		
		setSuccessfullCallsInSession(0);
	    setCallDurationInSession(0);

	    setSwitchDialerStatus("0");
	}
	
	/**
	 * Multiple IPs are obtained from Util getAuthWebServers method.
	 * 
	 * Each IP is pinged.
	 * Every reachable IP is tried in turn.
	 * 
	 * The IP is used to build the URL for Report submission.
	 * 
	 * If submission successful, returns from this method.
	 * If all submissions failed, sends email with report.
	 */
	public void submitState() {
		getStateInformation();
		
		String selectedAuthServerIP = "";
		String responseString = "";
		String urlTemp;
		boolean ping_online_status;
		
		String[] ips = Util.getAuthWebServers();
		
		for (String ip : ips) {
			ping_online_status = isPingAlive(ip);
			if (ping_online_status) {
				// ip that returns ping
				selectedAuthServerIP = ip;
				
				try {
					AppLog.e("JSON MSG", getParamJson().toString());
					
					urlTemp = String.format(ReportSubmitURL, selectedAuthServerIP);
					HttpResponse rp = postData(urlTemp, paramValuePairs);
					
					if(rp.getStatusLine().getStatusCode() == 200){
						responseString = EntityUtils.toString(rp.getEntity());
						if (responseString.compareToIgnoreCase("ok") == 0) {
							reportSubmitted = true;
							AppLog.e("DialerState", "Report submitted to url.");
							return;
						}
			        }
				} catch (Exception e) {
				} 
				
				// If condition comes here means data submission failed.
				// Move to next Web Auth Server to send data.
			}
		}
		
		AppLog.e("DialerState", responseString);
		AppLog.e("DialerState", "Sending email.");
		
		JSONObject jsonObj = getParamJson();
		sendEmail(SIPManager.getInstance().mainActivity, "Dialer Report", 
				ReportSubmitHeader +
				ReportSubmitFooter +
				Util.bytesToLowerHex(Util.encryptString(jsonObj.toString()).getBytes()) +
   				ReportSubmitFooter
   				);
		
		reportSubmitted = true;
		
	}
	
	
	/**
	 * Posts the name value pairs as a url encoded form to the given url.
	 */
	public HttpResponse postData(String url, List<NameValuePair> nameValuePairs) throws Exception {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		
        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
            return response;
        } 
        catch (ClientProtocolException e) {
        	throw new Exception();
        } 
        catch (IOException e) {
        	throw new Exception();
        }
        finally {
        	httpclient.getConnectionManager().shutdown();
        }
	    
	}
	
	/**
	 * Gathers all information about dialer that is needed to be sent.
	 */
	public void getStateInformation(){
		
		String apwIP = AuthServerIP;
		String apgsString = getAuthServerDialerStatus();
		String apgPing = String.valueOf(false);
		if (apwIP != null && !apwIP.isEmpty()) {
			apgPing = String.valueOf(isPingAlive(apwIP));
		}
		
		String tipIP = getSwitchIP();
		String tprPort = String.valueOf(getSwitchPort());
		String tpgPing = String.valueOf(false);
		if (tipIP != null && !tipIP.isEmpty()) {
			tpgPing = String.valueOf(isPingAlive(tipIP));
		}
		
		String rstReg = getRegState();
		
		String uopCode = getOpCode();
		String unmName = getUsername();
		
		String dnmDName = Util.getDeviceName();
		String dplName = "Android";
		String dswVer = String.valueOf(Build.VERSION.SDK_INT);
		
		String avcVer = String.valueOf(SIPManager.getInstance().mainActivity.getResources().
				getInteger(R.integer.app_version_code));
		String avnVer = SIPManager.getInstance().mainActivity.getResources().
				getString(R.string.app_version_name);
		
		String dsuTime = getDialerUptime();
		String dscCallNo = String.valueOf(getSuccessfullCallsInSession());
		String dsdCallDuration = getCallDurationInSession();
		
		paramValuePairs = new ArrayList<NameValuePair>(18);
        paramValuePairs.add(new BasicNameValuePair("AIP", apwIP));
        paramValuePairs.add(new BasicNameValuePair("AST", apgsString));
        paramValuePairs.add(new BasicNameValuePair("APG", apgPing));
        paramValuePairs.add(new BasicNameValuePair("TIP", tipIP));
        paramValuePairs.add(new BasicNameValuePair("TPR", tprPort));
        paramValuePairs.add(new BasicNameValuePair("TPG", tpgPing));
        paramValuePairs.add(new BasicNameValuePair("RST", rstReg));
        paramValuePairs.add(new BasicNameValuePair("UOP", uopCode));
        paramValuePairs.add(new BasicNameValuePair("UNM", unmName));
        paramValuePairs.add(new BasicNameValuePair("DNM", dnmDName));
        paramValuePairs.add(new BasicNameValuePair("DPL", dplName));
        paramValuePairs.add(new BasicNameValuePair("DSV", dswVer));
        paramValuePairs.add(new BasicNameValuePair("AVC", avcVer));
        paramValuePairs.add(new BasicNameValuePair("AVN", avnVer));
        paramValuePairs.add(new BasicNameValuePair("DSU", dsuTime));
        paramValuePairs.add(new BasicNameValuePair("DSC", dscCallNo));
        paramValuePairs.add(new BasicNameValuePair("DSD", dsdCallDuration));
        AppLog.e("DialerState", "State info collected.");
	}
	
	/**
	 * Converts paramValuePairs to a json object.
	 * 
	 * @return JSONObject
	 */
	private JSONObject getParamJson(){
		
		JSONObject jsonObj = new JSONObject();
		
		for (NameValuePair nameValuePair : paramValuePairs) {
			try {
				jsonObj.put(nameValuePair.getName(), nameValuePair.getValue());
			} catch (JSONException e) {
			}
		}
		
		return jsonObj;
	}
	
	/**
	 * Returns the current instance of this singleton. Creates a new object if needed.
	 * @return DialerState
	 */
	public static DialerState getInstance() {
        if (instance == null) {
            instance = new DialerState();
        }
        return instance;
    }
	
	private String getOpCode() {
		return OpCode;
	}
	
	/**
	 * Stores the Operator Code that is used to login.
	 * @param opCode : Operator Code
	 */
	public void setOpCode(String opCode) {
		OpCode = opCode;
	}
	
	private String getUsername() {
		return Username;
	}
	
	/**
	 * Stores the Username that is used to login.
	 * @param username : Username for authentication.
	 */
	public void setUsername(String username) {
		Username = username;
	}
	
	private String getPassword() {
		return Password;
	}
	
	/**
	 * Stores the Password that is used to login.
	 * @param password : Password for authentication.
	 */
	public void setPassword(String password) {
		Password = password;
	}
	
	private int getSuccessfullCallsInSession() {
		return SuccessfullCallsInSession;
	}
	
	/**
	 * Sets the number of successful calls for this session.
	 * @param successfullCallsInSession : Number of successful calls in the current session.
	 */
	public void setSuccessfullCallsInSession(int successfullCallsInSession) {
		SuccessfullCallsInSession = successfullCallsInSession;
	}
	
	/**
	 * Increments the number of successful calls by 1.
	 */
	public void incSuccessfullCallsInSession() {
		SuccessfullCallsInSession++;
	}
	
	private String getCallDurationInSession() {
		return Util.getDuration(CallDurationInSession).toString();
	}
	
	/**
	 * Sets the total duration of calls for this session.
	 * @param callDurationInSession : Total duration in milliseconds.
	 */
	public void setCallDurationInSession(long callDurationInSession) {
		CallDurationInSession = callDurationInSession;
	}
	
	/**
	 * Increments total duration of calls for this session by callDuration.
	 * @param callDuration : Increases total duration by this number in milliseconds.
	 */
	public void incCallDurationInSession(long callDuration) {
		CallDurationInSession += callDuration;
	}
	
	/**
	 * Returns the current call state of the SIP provider.
	 * @return
	 */
	private String getRegState() {
		return SIPManager.getInstance().sipProvider.callState.name();
	}
	
	private String getDialerUptime() {
		Date currentDate = new Date();
		long currentTime = currentDate.getTime();
		
		return Util.getDuration(currentTime - DialerStartTime).toString();
	}
	
	/**
	 * Sets the starting time of Dialer.
	 * And resets the Dialer for new uptime calculation.
	 */
	public void setDialerStartTime() {
		Date currentDate = new Date();
		DialerStartTime = currentDate.getTime();
		
		resetDialer();
	}
	
	private boolean isPingAlive(String host){
		boolean reachable = false;
		
		try {
			reachable = InetAddress.getByName(host).isReachable(2000);
		} 
		catch (UnknownHostException e) 
		{
		}       
		catch (IOException e) 
		{
		}
		return reachable;
	}
	
	/**
	 * Returns the Web Auth Server socket address with IP and Port.
	 * 
	 * @return InetSocketAddress
	 */
	public InetSocketAddress getAuthServerAddress() {
		return AuthServerAddress;
	}
	
	/**
	 * Sets the Web Auth Server socket address with IP and Port.
	 * 
	 * @param authServerAddress
	 */
	public void setAuthServerAddress(InetSocketAddress authServerAddress) {
		AuthServerAddress = authServerAddress;
	}
	
	/**
	 * Returns the current Switch IP.
	 * 
	 * @return String : Switch IP
	 */
	public String getSwitchIP() {
		return SwitchIP;
	}

	/**
	 * Stores the current working Switch IP.
	 * 
	 * @param switchIP : String value.
	 */
	public void setSwitchIP(String switchIP) {
		SwitchIP = switchIP;
	}

	/**
	 * Returns the current Switch Port.
	 * 
	 * @return Integer : Switch Port
	 */
	public int getSwitchPort() {
		return SwitchPort;
	}

	/**
	 * Stores the current working Switch Port.
	 * 
	 * @param switchPort : Integer value.
	 */
	public void setSwitchPort(int switchPort) {
		SwitchPort = switchPort;
	}
	
	/**
	 * Stores the working IP and Port number in class objects to be used in other parts of the app.
	 * 
	 * @param switchIP : String value.
	 * @param switchPort : Integer value.
	 */
	public void setSwitchIpPort(String switchIP, int switchPort) {
		SwitchIP = switchIP;
		SwitchPort = switchPort;
	}
	
	public String getSwitchDialerStatus() {
		return SwitchDialerStatus;
	}
	
	/**
	 * Sets the dialer status of the Switch.
	 * 
	 * @param switchDialerStatus : String value.
	 */
	public void setSwitchDialerStatus(String switchDialerStatus) {
		SwitchDialerStatus = switchDialerStatus;
	}
	
	/**
	 * Gets the ping status of the working Switch IP.
	 * 
	 * @return boolean : true if ping reachable.
	 */
	public boolean getSwitchPingStatus() {
		return isPingAlive(SwitchIP);
	}
	
	public String getAuthServerDialerStatus() {
		return AuthServerDialerStatus;
	}
	
	/**
	 * Sets the dialer status fetched from Auth server.
	 * 
	 * @param authServerDialerStatus : String value.
	 */
	public void setAuthServerDialerStatus(String authServerDialerStatus) {
		AuthServerDialerStatus = authServerDialerStatus;
	}
	
	public void sendEmail(Activity act, String mailSubject, String mailtext) {
		
		String[] TO = {"reports@dialer.example"};
		String[] CC = {""};
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.setType("text/plain");


		emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
		emailIntent.putExtra(Intent.EXTRA_CC, CC);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, mailtext);

		try {
		    act.startActivity(Intent.createChooser(emailIntent, "Sending Email"));
			AppLog.i("Finished sending email...", "");
		} catch (ActivityNotFoundException ex) {
		    Toast.makeText(act, 
		    "There is no email client installed.", 
		            Toast.LENGTH_SHORT).show();
		}
	}
	
	public void submitDemoRequest(String name, String company, String skypeId, String phoneNo, String requestedPorts){
		String selectedAuthServerIP = "";
		String responseString = "";
		String urlTemp;
		
		String[] ips = Util.getAuthWebServers();
		List<NameValuePair> demoPairs = new ArrayList<NameValuePair>(5);
		demoPairs.add(new BasicNameValuePair("name", name));
		demoPairs.add(new BasicNameValuePair("company", company));
		demoPairs.add(new BasicNameValuePair("skypeId", skypeId));
		demoPairs.add(new BasicNameValuePair("phoneNo", phoneNo));
		demoPairs.add(new BasicNameValuePair("requestedPorts", requestedPorts));
		
		for (String ip : ips) {
				selectedAuthServerIP = ip;
				
				try {
					AppLog.e("JSON MSG", demoPairs.toString());
					
					urlTemp = String.format(ReportSubmitURL, selectedAuthServerIP);
					HttpResponse rp = postData(urlTemp, demoPairs);
					
					if(rp.getStatusLine().getStatusCode() == 200){
						responseString = EntityUtils.toString(rp.getEntity());
						if (responseString.compareToIgnoreCase("ok") == 0) {
							reportSubmitted = true;
							AppLog.e("DialerState", "Demo request submitted to url.");
							return;
						}
			        }
				} catch (Exception e) {
				} 
				
				// If condition comes here means data submission failed.
				// Move to next Web Auth Server to send data.
		}
		
		String formatDemoString = "Dear Sales,\n"
				+ "I am interested to try your dialer. Please provide me a demo. \n\n"
				+ "Name: %s\n"
				+ "Company: %s\n"
				+ "Skype ID: %s\n"
				+ "Phone No.: %s\n"
				+ "Switch IP: %s\n\n"
				+ "Thank you,\n"
				+ "%s";
		String demoMailSubject = "Request for Dialer Demo";
		String demoBodyText = String.format(formatDemoString, name, company, skypeId, phoneNo, requestedPorts, name);
		sendEmail(SIPManager.getInstance().mainActivity, demoMailSubject, demoBodyText);
	}
	
}
