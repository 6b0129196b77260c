/*
 * Keeps an in-memory catalogue of on-demand shows keyed by TMSId, which UpdateOnDemand fills from
 * the server's JSON "list". GetListOfShows filters the catalogue by a category substring and sorts
 * by sortName, then TMSId. GetListOfCategories builds a sorted list of distinct categories from
 * each item's comma-separated type and caches it in listCats. UpdateOnDemand clears that cache so
 * the next call rebuilds it. Shows tied to a channel id unknown to the parent TVServices are
 * dropped.
 */
package com.syvitra.tv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnDemand {
	TVServices parent;
	
	/**
	 * UpdateOnDemand only adds entries and keeps the first item seen for each TMSId.
	 */
	public Hashtable listOnDemandbyTMID; // list by unique ID
	/**
	 * Cached category list; null means GetListOfCategories will rebuild it on its next call.
	 */
	public List listCats;
	
	public class OnDemandItem implements Comparable<OnDemandItem>, Serializable{
		
			public String TMSId; // from server
			public int ServerID;
			public int cid; // 0 if not tied to a channel
			public String name;
			public String desc;
			public String type;
			public String number;
			public String progType;
			public String season;
			
			/**
			 * Example: "Match P2" (length 8) gets sortName "Match", so the parts of a show sort
			 * together.
			 */
			public String sortName; // name without the P1/P2/P3 suffix
			public long start; // time of start for recording...
			
			/**
			 * Orders by sortName, then by TMSId, so "Match P1" and "Match P2" are ordered by their
			 * TMSIds. It returns 0 when this item's name or TMSId is null.
			 */
			public int compareTo(OnDemandItem compareChannel){
		        if ((this.name ==null) || (this.TMSId == null) )
		            return 0;
		        else{
		        	
		        	int compres = sortName.compareTo(compareChannel.sortName);
		        	if (compres ==0)
		        		return  TMSId.compareTo(compareChannel.TMSId);
		        	else
		        		return compres;
		        }
		    }
		
	}
	
	
	public OnDemand(TVServices init)
	{
		parent = init;
		listOnDemandbyTMID= new Hashtable<String,OnDemandItem>(1000);
		listCats = null;
		
	}
	
	public boolean TMIDExists(String tmsid)
	{
		
		if (listOnDemandbyTMID.containsKey(tmsid))
			return true;
		else
			return false;
	}
	
	public OnDemandItem GetShowInfo(String tmsid)
	{
		if (listOnDemandbyTMID==null)
			return null;
		
		return (OnDemandItem)listOnDemandbyTMID.get(tmsid); 
	}
	
	public List GetListOfShows(String type)
	{
		try {
		
		List result = new ArrayList<OnDemandItem>();
		
		
		
		if (listOnDemandbyTMID==null)
			return result;
		
		Set<String> keys = listOnDemandbyTMID.keySet();
		Iterator it = keys.iterator();

		while (it.hasNext()) {
			Object objmet = listOnDemandbyTMID.get(it
					.next());
			
			OnDemandItem item = (OnDemandItem)objmet;
			// A substring test, so asking for "Sport" also matches an item typed "Sports,News".
			if (item.type.contains(type)) {
				result.add(objmet);
			}
		
		}
		
		Collections.sort(result);
		
		return result;
		} catch (final Exception e) {

			// Any exception during filtering or sorting returns null instead of an empty list.
			return null;
		}
		
	}
	
	public List GetListOfCategories()
	{
	
		if (listCats==null)
		{
			try {
				
				listCats = new ArrayList<String>();
				if (listOnDemandbyTMID==null)
					return listCats;
				
				
				Set<String> keys = listOnDemandbyTMID.keySet();
				Iterator it = keys.iterator();
	
				while (it.hasNext()) {
					Object objmet = listOnDemandbyTMID.get(it
							.next());
					// Example: type "Movies,,Drama" yields "Movies", "" and "Drama"; the empty
					// entry is dropped below.
					List<String> types = Arrays.asList(((OnDemandItem) objmet).type.split(","));
					
					for (int i=0;i<types.size();i++)
					{
						String cat = types.get(i);
						
						boolean exists = false;
						for (int j=0;j<listCats.size();j++)
						{
							if (((String)listCats.get(j)).equals(cat))
							{
								exists = true;
								break;
							}
						}
						
						// Linear search keeps each category once and skips empty strings.
						if ((exists==false)&& (cat.length()>0))
							listCats.add(cat);
						
					}
					
				
				}
				Collections.sort(listCats);
			} catch (final Exception e) {

				// On failure the cache is cleared, so the next call tries the whole build again.
				listCats = null;
			}
		}
		return listCats;
		
	}

	public boolean UpdateOnDemand(Server server)
	{
		
		try {
			
			if ((server==null)|| (parent==null))
				return false;
			
			JSONObject jObj = server.DownloadOnDemand();
			
			if (jObj==null)
				return false;
			
			JSONArray arr;
			
			// A response without "list" throws here, which the outer catch turns into false.
			arr =  jObj.getJSONArray("list");

			if ((arr!=null) && (arr.length()>0)) 
			{
			    for (int i = 0; i < arr.length(); i++) 
			    {
			        JSONObject srv = arr.getJSONObject(i);
			    	
			        String tmsid = srv.getString("TMSId");	
			        // A TMSId already held is skipped, so re-running an update does not refresh
			        // existing items.
			        if (TMIDExists(tmsid)==true)
							continue;
					
					 OnDemandItem item = new OnDemandItem();
					
					 try {
			        
						// check if the channel exists
						 int cid =0;
						 if (srv.has("cid"))
			        	{	
			        		// A non-numeric cid throws, and the inner catch skips just this show.
			        		cid = Integer.parseInt(srv.getString("cid"));
			        
							if (parent.GetChannel(cid)==null)
								continue; // skip this show since the channel is unknown
							
							item.cid = cid;
			        	} else
			        		item.cid = 0;
						 
						 		item.name = srv.getString("name");
								item.desc = srv.getString("desc");
								item.type = srv.getString("type");
								item.number = srv.getString("number");
								item.progType= srv.getString("progType");
								item.season= srv.getString("season");
								 
								// "startt" is optional; without it, start stays 0.
								if (srv.has("startt"))
					        	{	
					        		item.start = Long.parseLong(srv.getString("startt"));
					        	}

								item.TMSId =tmsid;
								item.ServerID = server.id;
								
								item.sortName = item.name;
								// Example: "Match P3" becomes "Match" by dropping three
								// characters, the space and the suffix; a two-character name such
								// as "P1" is left as is.
								if ((item.name.length()>2) && ((item.name.endsWith("P1") || (item.name.endsWith("P2") || (item.name.endsWith("P3"))))) )
								{
									item.sortName = item.name.substring(0,(item.name.length()-3));
								}
							
								listOnDemandbyTMID.put(item.TMSId, item);

			        		
					 } catch (Exception e1)
					 {
						 System.out.println(e1.toString());
						 // skip the show
					 }
		
			    }
			}
			
			
			// The categories may have changed, so the cache is cleared for the next
			// GetListOfCategories call.
			listCats = null;//reset
			return true;
		} catch (Exception e) {
			
			System.out.println(e.toString());
			return false;
		}
	
	}

}
