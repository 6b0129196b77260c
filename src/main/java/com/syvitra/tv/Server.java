/*
 * Holds the connection details for one IPTV worker web service and talks to it by POSTing a JSON
 * command (ver, com, id, sec, user) to /IPTVWebServices/WorkerWebServices.php. A reply counts only
 * when its "sec" field equals a fixed string and "sta" is "success". GetFullEPG downloads the EPG,
 * records the channel ids in orderChannels, and writes live URLs and EPG arrays into channels
 * looked up through parent, matching the "url" and "rl" arrays to channels by position in "chan".
 * A failed EPG download sets order to -1, which IsReachable reports, and DownloadOnDemand caches
 * its reply in onDemandCache until lastUpdate.
 */
package com.syvitra.tv;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server {
	public int id;
	public String type;
	public String ServerLink;
	public String ServerUrl;
	public String streamServer;
	public String Username;
	public String AccountID;
	public String key,token;
	public TVServices parent;
	/**
	 * SetServerUnreachable sets this to -1, and IsReachable treats any negative value as
	 * unreachable.
	 */
	public int order;
	/**
	 * Integer channel ids in the order of the EPG "chan" array; null until GetFullEPG reaches that
	 * step, and ServerHasChannel returns false while null.
	 */
	public List orderChannels;
	public JSONObject onDemandCache;
	/**
	 * Holds the time in milliseconds when onDemandCache expires, not when it was fetched.
	 */
	public long lastUpdate;
	public boolean simulator;
	public String name;
	
	
	public Server(TVServices parent, String serverNumber, String url, String user, String key,
			String id, String streamServer, String AccountID, String userName, boolean simulator) {
		this.parent=parent;
		this.id = Integer.parseInt(serverNumber);
		ServerUrl=url;
		Username=userName;
		this.AccountID=AccountID;
		this.key=key;
		if (streamServer.length()>0) {
			this.streamServer = "http://"+streamServer+"/";
		} else {
			this.streamServer="";
		}
		ServerLink=ServerUrl.replace("https://", "http://")+"/live/OnDemand.php";
	}
	
	public void SetServerUnreachable() {
		order =-1;
	}
	public boolean IsReachable() {
		return order>=0;
	}
		
	/**
	 * Linear scan that unboxes each stored Integer to compare with channelID.
	 */
	public boolean ServerHasChannel(int channelID) {
		if (orderChannels==null) return false;
		for (int chan = 0; chan < orderChannels.size(); chan++) {
			if (((Integer)orderChannels.get(chan)).intValue() == channelID) return true;
		}
		return false;
	}
	
	/**
	 * Returns true only when the reply parses, its "sec" matches and "sta" is "success"; the rest
	 * of the reply is discarded, and any exception or missing field yields false.
	 */
	public boolean GetListShows() {
		String url, responseStr;
		JSONObject parsedData, jsonObj;
		
		url=ServerUrl+"/IPTVWebServices/WorkerWebServices.php";		
			
		jsonObj= new JSONObject();
		try {
			jsonObj.put("ver", "1.00");
			jsonObj.put("com", "GetListShows");
			jsonObj.put("id", AccountID);
			jsonObj.put("sec", key);
			jsonObj.put("user", Username);
			responseStr=postDataPrivate(url,jsonObj.toString());							
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (responseStr==null) return false;
		// parse the response
		try {
			parsedData = new JSONObject(responseStr);
			// getString throws JSONException when the key is absent, which the catch below turns
			// into false.
			if (!parsedData.getString("sec").equals("SERVER_SIGNATURE_PLACEHOLDER")) return false;					
			if (parsedData.getString("sta").equals("success")) return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;	
	}

	/**
	 * Same exchange as GetListShows, but on success stores the reply's "token"; any failure leaves
	 * the previous token unchanged.
	 */
	public boolean GetOnDemandToken() {
		String url, responseStr;
		JSONObject parsedData, jsonObj;
		
		url=ServerUrl+"/IPTVWebServices/WorkerWebServices.php";		
			
		jsonObj= new JSONObject();
		try {
			jsonObj.put("ver", "1.00");
			jsonObj.put("com", "GetOnDemandToken");
			jsonObj.put("id", AccountID);
			jsonObj.put("sec", key);
			jsonObj.put("user", Username);
			responseStr=postDataPrivate(url,jsonObj.toString());						
			if (responseStr==null) return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// parse the response
		try {
			parsedData = new JSONObject(responseStr);
			if (!parsedData.getString("sec").equals("SERVER_SIGNATURE_PLACEHOLDER")) return false;					
			if (parsedData.getString("sta").equals("success")) {
				token=parsedData.getString("token");				
				return true;
			} 
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;	
	}
	
	// Posts "json=<data>" and returns the response body, or null on any failure
	private String postDataPrivate(String url, String data)  throws IOException {
		return postData(parent.ctx, url, data);
	}

	/**
	 * Sends the body as the literal text "json=" followed by data; a non-200 status gives null,
	 * and reply lines are joined with no separator between them. Every exception is swallowed and
	 * reported as null.
	 */
	static String postData(android.content.Context ctx, String url, String data) {
		try {
			MyHttpClient htf = new MyHttpClient(true,ctx,url);
			DataOutputStream wr  = new DataOutputStream(htf.GetOutputStream());
			// DataOutputStream.writeBytes keeps only the low 8 bits of each char.
			wr.writeBytes("json="+data);
			wr.flush();
			wr.close();
			if (htf.GetResponseCode()!=HttpURLConnection.HTTP_OK) {
				return null;
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(htf.GetInputStream()));
			String line;
			StringBuffer response = new StringBuffer();
			while ((line = in.readLine()) != null) {
				response.append(line);
			}
			in.close();
			return response.toString();	
		} catch(Exception e) {
			return null;
		}		
	}	
	
	
	/**
	 * Uses its own url, key and account arguments but the Username field for "user"; returns the
	 * whole parsed reply only on success, otherwise null.
	 */
	public JSONObject DownloadFullEPG(String serverURL, String key, String accountID,boolean visuallimit) {
		String url, responseStr;
		JSONObject parsedData;
		JSONObject jsonObj= new JSONObject();
		
		url=serverURL+"/IPTVWebServices/WorkerWebServices.php";			
		try {
			jsonObj.put("ver", "1.00");
			jsonObj.put("com", "GetEPG");
			jsonObj.put("id", accountID);
			jsonObj.put("sec", key);
			jsonObj.put("user", Username);
			responseStr=postDataPrivate(url,jsonObj.toString());						
			if (responseStr==null) return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// parse the response
		try {
			parsedData = new JSONObject(responseStr);
			if (!parsedData.getString("sec").equals("SERVER_SIGNATURE_PLACEHOLDER")) return null;					
			if (parsedData.getString("sta").equals("success")) return parsedData;
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	
	public boolean GetFullEPG(boolean visualLimit) {
		Integer chan;
		Channel chann;
		JSONObject parsedData;
		JSONArray jChan,jUrl,rl;
		Object rChan;
		int eChan;
		String LiveFeedURL;
		
		// make the request
		try {
			parsedData=DownloadFullEPG(ServerUrl, key, AccountID,visualLimit);
			if (parsedData==null) {SetServerUnreachable(); return false;}
			// extract the data
			jChan=parsedData.getJSONArray("chan");
			// Replaced on every call before the URLs are read, so a failure later in this method
			// leaves the new, possibly partly filled, list in place.
			orderChannels = new ArrayList(100);
			if (jChan != null) {
				if (jChan.length() > 0) {
					for (int i = 0; i < jChan.length(); i++) {
						// Ids arrive as strings; a non-numeric one throws, and the outer catch
						// marks the server unreachable.
						chan=Integer.parseInt(jChan.getString(i));
						orderChannels.add(chan);
					}
				}
			}
			LiveFeedURL = ServerUrl.replace("https://", "http://");
			jUrl=parsedData.getJSONArray("url");
			if (jUrl != null) {
				if (jUrl.length() > 0) {
					String liveUrl;
					for (int i = 0; i < jUrl.length(); i++) {
						liveUrl=jUrl.getString(i);
						eChan=((Integer)orderChannels.get(i)).intValue();
						chann =parent.GetChannel(eChan);
						if (chann!=null) {
							if (streamServer.length()>0) {
								chann.ParseLivePath(streamServer, liveUrl);
							} else {
								chann.liveUrl=LiveFeedURL+"/"+liveUrl;
								// Without a stream server the URL is built directly and any
								// security key is cleared.
								chann.live_sec_key="";
							}														
							chann.SetServerID(id, LiveFeedURL);
						}
					}
				}
			}
			rl=parsedData.getJSONArray("rl");
			if (rl != null) {
				if (rl.length() > 0) {
					for (int i = 0; i < rl.length(); i++) {
						rChan=rl.get(i);
						int channelID=((Integer)orderChannels.get(i)).intValue();
						chann =parent.GetChannel(channelID);
						if (chann==null) continue;
						// An element that is not a JSONArray throws ClassCastException, handled by
						// the outer catch.
						chann.epgArray=(JSONArray) rChan;
					}
				}
			}
		} catch (Exception e) {
			// Channels already updated keep their new values even though the server is then marked
			// unreachable.
			System.out.println(e.toString());
			SetServerUnreachable();
			return false;
		}
		return true;
	}
		
	public JSONObject DownloadOnDemand() {
		String url, responseStr;
		JSONObject parsedData, jsonObj;
		
		// Cache hit only while the current time is before the stored expiry.
		if (onDemandCache!=null && System.currentTimeMillis()<lastUpdate) return onDemandCache;
		url=ServerUrl+"/IPTVWebServices/WorkerWebServices.php";		
		jsonObj= new JSONObject();
		try {
			jsonObj.put("ver", "1.00");
			jsonObj.put("com", "GetOnDemand");
			jsonObj.put("id", Username);
			jsonObj.put("sec", key);
			jsonObj.put("user", Username);
			responseStr=postDataPrivate(url,jsonObj.toString());						
			if (responseStr==null) return null;
			// An empty body returns null without touching the cache.
			if (responseStr.length()<=0) return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// parse the response
		try {
			parsedData = new JSONObject(responseStr);
			if (!parsedData.getString("sec").equals("SERVER_SIGNATURE_PLACEHOLDER")) return null;					
			if (parsedData.getString("sta").equals("success")) {
				lastUpdate=System.currentTimeMillis();
				lastUpdate+=(86400000);  // expire every 24 hours
				// Only a successful reply refreshes the cache; after expiry a failed request
				// returns null rather than the stale object.
				onDemandCache=parsedData;
				return parsedData;
			}
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
