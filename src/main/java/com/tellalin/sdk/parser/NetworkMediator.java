/*
 * Turns a mediation server response into network descriptions and then into live AdNetwork
 * objects. parseNetworkResponse reads the top-level status and settings, parses the "Networks"
 * array in order into AdNetworkInfo, dropping bad entries one at a time, and registers tracker
 * endpoints and a gesture URL. createNetworks then builds each network, using UrlCheckAdNetwork
 * for "S2S" integrations and reflection for the rest, and skips any it cannot build.
 * parseJsonToMap flattens a JSON object into a string map.
 */
package com.tellalin.sdk.parser;

import android.content.Context;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TrackerRegistry;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.adnetworks.UrlCheckAdNetwork;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.ErrorCode;
import com.tellalin.sdk.exceptions.TellalinException;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.models.TrackerRequest;
import com.tellalin.sdk.net.RequestMethodType;
import com.tellalin.sdk.utils.StringUtils;
import com.tellalin.sdk.utils.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetworkMediator 
{
	/**
	 * S2S networks are initialised with the given context; reflected networks get AdManager's
	 * assigned activity instead. Returns null when no class name is valid or when any Throwable
	 * occurs during loading, casting or init.
	 */
	static AdNetwork createNetwork(Context context , AdNetworkInfo adNetworkInfo) 
	{
		AdNetwork adNetworkObject = null;
		Logger.i("creating new network!");

		if("S2S".equals(adNetworkInfo.getIntegrationType())) // Url Check
		{
			adNetworkObject = new UrlCheckAdNetwork();
			adNetworkObject.initNetwork(context , adNetworkInfo);
		}
		else
		{
			try
			{
				String className ="";
				
				// A "className" entry in custom data overrides the info's own class name.
				if (adNetworkInfo.getCustomData() != null && adNetworkInfo.getCustomData().containsKey("className")) 
					className = adNetworkInfo.getCustomData().get("className");
				
				if (!StringUtils.isValidString(className))
					className = adNetworkInfo.getClassName();
				
				if (StringUtils.isValidString(className)) 
				{
					Class<?> networkClass = Class.forName(className);

					// Needs an accessible no-arg constructor. A class that is not an AdNetwork
					// fails the cast, and the catch below handles it.
					adNetworkObject = (AdNetwork) networkClass.newInstance();
					adNetworkObject.initNetwork(AdManager.getInstance().getAssignedActivity() , adNetworkInfo);
				}
			}
			catch (Throwable t) 
			{
				Logger.printStackTrace("Could not instantiate class", t);
				adNetworkObject = null;
			}
		}
		return adNetworkObject;
	}





	/**
	 * An empty or invalid response string returns an empty list without error. It throws when the
	 * top-level JSON is bad, when "others" is not a JSON object, when status is not "1", or when
	 * there is no "Networks" array.
	 */
	public static List<AdNetworkInfo> parseNetworkResponse(Context context , String networkResponse) throws Exception 
	{
		final List<AdNetworkInfo> adNetworkInfos = new ArrayList<AdNetworkInfo>();

		Logger.i("Network response is " + networkResponse);
		if (StringUtils.isValidString(networkResponse)) 
		{
			JSONObject response = new JSONObject(networkResponse);
			String status = response.optString("status");
			String message = response.optString("message");
			String others = response.optString("others");

			// Runs before the status check, so settings are handed over even for a failed-status
			// response.
			CampaignParser.storeSettings(context, response , false);
			
			JSONObject mediationResponse = null;
			try
			{
				// "others" carries the nested mediation object as text; when it is missing,
				// optString gives "", which fails to parse and becomes a TellalinException.
				mediationResponse = new JSONObject(others);
			}
			catch(Exception exception)
			{
				Logger.printStackTrace("Invalid Network Response." + message + " details " + others , exception);
				throw new TellalinException(ErrorCode.ERROR_INVALID_DATA.toString() + message);
			}

			if ("1".equalsIgnoreCase(status)) 
			{
				JSONArray networkArray = mediationResponse.optJSONArray("Networks");
				if(networkArray == null)
				{
					Logger.i("No Network In Mediation Response");
					throw new TellalinException(ErrorCode.ERROR_NO_ADNETWORK.toString());
				}
				for (int i = 0; i < networkArray.length(); i++) 
				{
					try 
					{
						JSONObject currentNetwork = networkArray.optJSONObject(i);
						if(currentNetwork != null)
						{
							// Only the first key of each entry is used as the network name. An
							// empty object makes next() throw, which the catch turns into a
							// discarded entry.
							String adNetworkName = currentNetwork.keys().next();
							Logger.d("Network name " + adNetworkName);
							JSONObject adNetworkData = currentNetwork.optJSONObject(adNetworkName);
							String adClassName = adNetworkData.optString("className").trim();
							String adIntegrationType = adNetworkData.optString("integration_type").trim();
							String adNetworkId = adNetworkData.optString("id").trim();
							String customData = adNetworkData.optString("custom_data").trim();
							String adFormatString = adNetworkData.optString("adFormat").trim();
							String timeout = adNetworkData.optString("timeout" , "").trim();
							// A missing or non-numeric adFormat throws here and drops just this
							// entry.
							int adFormat = Integer.parseInt(adFormatString);
							AdNetworkInfo networkInfo = new AdNetworkInfo(adNetworkName, adClassName, adIntegrationType, adNetworkId, customData);
							
							networkInfo.setAdFormat(adFormat);
							// A network_type that is absent defaults to 2.
							networkInfo.setNetworkType(adNetworkData.optInt("network_type", 2));
							
							if(networkInfo.isTellalinNetwork() && networkInfo.getAdFormat() == AdFormat.VIDEO.getValue())
							{
								String comScoreId = adNetworkData.optString("comscore_client_id");
								if(Validator.isUsableString(comScoreId))
									networkInfo.setComScorePartnerId(comScoreId.trim());
							}
							if(StringUtils.isValidString(timeout))
								networkInfo.setCachingTimeOut(Long.parseLong(timeout) * 1000);
							
							networkInfo.setIsIncent(adNetworkData.optInt("incent", 0));
							networkInfo.setIsNonIncent(adNetworkData.optInt("non_incent", 0));

							if(adIntegrationType.equalsIgnoreCase("S2S"))
							{
								// Only S2S entries get a response format and request URL; a
								// missing value defaults to 0 or "".
								networkInfo.setAdFormat(adNetworkData.optInt("adFormat", 0));
								networkInfo.setResponseFormat(adNetworkData.optInt("responseFormat", 0));
								networkInfo.setRequestUrl(adNetworkData.optString("requestUrl", "").trim());
							}
							// Added once all its fields are set: a non-numeric timeout, like a bad
							// adFormat, drops just this network.
							adNetworkInfos.add(networkInfo);
						}
						else
						{
							Logger.i("No Network At Priority" + i);
						}
					}
					catch (Exception e) 
					{
						Logger.printStackTrace("Discarding network at " + i, e);
					}
				}
				// Trackers and the gesture URL are handled only on the status "1" path, after all
				// networks are parsed.
				String trackers = response.optString("trackers").trim();
				if(Validator.isUsableString(trackers))
					registerTrackers(trackers , context);
				
				String gesturePathUrl = response.optString("gt_res_and");
				// Stored even when the key is absent, in which case optString yields "".
				Store.getInstance(context).setGestureDataZipUrl(gesturePathUrl);
			}
			else
			{
				throw new TellalinException("Network Request Failed" + message);
			}
		}
		return adNetworkInfos;
	}




	/**
	 * Keeps list order but drops networks that could not be built, so positions in the result may
	 * not line up with adNetworkInfoList.
	 */
	public static List<AdNetwork> createNetworks(Context context , List<AdNetworkInfo> adNetworkInfoList) 
	{
		List<AdNetwork> adNetwork = new ArrayList<AdNetwork>();
		
		for (int i = 0; i < adNetworkInfoList.size(); i++) 
		{
			AdNetwork eachAdNetwork = createNetwork(context , adNetworkInfoList.get(i));
			if (eachAdNetwork != null) 
				adNetwork.add(eachAdNetwork);
		}
		return adNetwork;
	}

	/**
	 * Each value is taken with optString, so a nested object or array becomes its JSON text.
	 * Invalid JSON is logged and gives an empty map.
	 */
	public static Map<String, String> parseJsonToMap(String jsonString) 
	{
		JSONObject jsonObject;
		Map<String, String> map = new HashMap<String, String>();
		if (StringUtils.isValidString(jsonString)) 
		{
			try 
			{
				jsonObject = new JSONObject(jsonString);
				Iterator<?> keys = jsonObject.keys();

				while (keys.hasNext()) 
				{
					String key = keys.next().toString();
					String value = jsonObject.optString(key , "");
					map.put(key, value);
				}
			} 
			catch (Exception e) 
			{
				Logger.printStackTrace(e);
			}
		}
		return map;
	}
	
	
	
	/**
	 * Registers a fixed set of twelve tracker names; an absent key yields null, which
	 * registerTracker ignores. Invalid JSON is only logged.
	 */
	private static void registerTrackers(String trackers , Context context)
	{
		JSONObject jsonObject;
		try
		{
			jsonObject = new JSONObject(trackers);
			registerTracker("session_tracker", jsonObject.optJSONObject("session_tracker"), context);
			registerTracker("iga_tracker", jsonObject.optJSONObject("iga_tracker"), context);
			registerTracker("network_event_tracker", jsonObject.optJSONObject("network_event_tracker"), context);
			registerTracker("failed_tracker", jsonObject.optJSONObject("failed_tracker"), context);
			registerTracker("iap_tracker", jsonObject.optJSONObject("iap_tracker"), context);
			registerTracker("submit_feedback", jsonObject.optJSONObject("submit_feedback"), context);
			registerTracker("get_notification", jsonObject.optJSONObject("get_notification"), context);
			registerTracker("notification_event_tracker", jsonObject.optJSONObject("notification_event_tracker"), context);
			registerTracker("app_install_tracker", jsonObject.optJSONObject("app_install_tracker"), context);
			registerTracker("gratification_tracker", jsonObject.optJSONObject("gratification_tracker"), context);
			registerTracker("get_categories", jsonObject.optJSONObject("get_categories"), context);
			registerTracker("post_categories_count", jsonObject.optJSONObject("post_categories_count"), context);
		}
		catch(Exception ex)
		{
			Logger.printStackTrace("Could not parse API list",ex);
		}
	}
	
	
	
	/**
	 * Skips trackers with no usable type or url. Unknown types fall back to GET. The two
	 * notification trackers are stored as url plus params for later use, while all others are
	 * kept in the TrackerRegistry for the tasks that send them.
	 */
	private static void registerTracker(String name, JSONObject trackerObject , Context context)
	{
		if(trackerObject != null)
		{
			String method = trackerObject.optString("type");
			String url = trackerObject.optString("url");
			String params = trackerObject.optString("params");
			if(Validator.isUsableString(method) && Validator.isUsableString(url))
			{
				RequestMethodType requestMethod = RequestMethodType.GET;
				if("POST".equalsIgnoreCase(method))
					requestMethod = RequestMethodType.POST; 
				else if("PUT".equalsIgnoreCase(method))
					requestMethod = RequestMethodType.PUT;
				
				if("notification_event_tracker".equalsIgnoreCase(name))
				{
					// url and params are joined with no separator added, so any "?" or "&" must
					// already be in one of them.
					Store.getInstance(context).setNotificationEventTracker(url + params);
				}
				else if("get_notification".equalsIgnoreCase(name))
				{
					Store.getInstance(context).setNotificationUrl(url + params);
				}
				else
				{
					TrackerRegistry.getInstance().register(name, new TrackerRequest(requestMethod , url , params));
				}
			}
		}
	}
}
