/*
 * Filters a JSON array of notification definitions down to the ones targeting this device and
 * builds a NotificationModel for each. Each entry is checked in turn against platform, app
 * version, country list and the days since the app was last seen, and any failed check skips that
 * entry.
 */
package com.tellalin.sdk.parser;

import android.content.Context;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.exceptions.TellalinException;
import com.tellalin.sdk.notification.NotificationModel;
import com.tellalin.sdk.utils.StringUtils;
import com.tellalin.sdk.utils.DeviceInfo;
import com.tellalin.sdk.models.Store;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationParser 
{
	/**
	 * Returns notifications that match platform, app version, country and last-seen range. Any
	 * target field left empty matches every device. Malformed JSON throws a TellalinException, but
	 * bad numbers in the range fields escape as NumberFormatException.
	 */
	public static List<NotificationModel> parseNotifications(String response , Context context) throws TellalinException
	{
		List<NotificationModel> notifications = new ArrayList<NotificationModel>();
		try
		{
			// The response must be a JSON array; anything else raises JSONException, which is
			// rethrown as a TellalinException.
			JSONArray jsonArray = new JSONArray(response);
			long timeInterval = System.currentTimeMillis() - Store.getInstance(context).getLastSeen();
			// The division is on longs, so days is always a whole number: 47 hours since last seen
			// gives 1.0.
			float days = timeInterval/(24*60*60*1000);
			
			for(int i=0;i<jsonArray.length();i++)
			{
				
				JSONObject json = jsonArray.optJSONObject(i);
				if(json != null)
				{
					NotificationModel notification = new NotificationModel();
					String platform = json.optString("platform");
					// The platform check comes first in the condition, but an empty platform still
					// passes because of the validity test.
					if(!"Android".equalsIgnoreCase(platform) && StringUtils.isValidString(platform))
					{
						Logger.e("This notification is not for android platform !");
						continue;
					}
					String version = json.optString("app_version");
					// optString gives "" for a missing version, so equalsIgnoreCase is never
					// called on null.
					if(!version.equalsIgnoreCase(DeviceInfo.getAppVersionName(context)) && StringUtils.isValidString(version))
					{
						Logger.e("This notification is not for this application version !");
						continue;
					}
					JSONArray countryJsonArray = json.optJSONArray("country");
					// A present country array must contain the device's country code. A device
					// whose code is "Unknown" matches any non-empty array, and an empty array
					// rejects every device.
					if(countryJsonArray != null)
					{
						List<String> countries = new ArrayList<String>();
						for(int j=0;j<countryJsonArray.length();j++)
						{
							if(DeviceInfo.getCountryCode(context).equalsIgnoreCase(countryJsonArray.optString(j)) || DeviceInfo.getCountryCode(context).equalsIgnoreCase("Unknown"))
							{
								countries.add(countryJsonArray.optString(j));
								break;
							}
						}
						if(countries.size()==0)
						{
							Logger.e("This notification is not for this country !");
							continue;
						}
					}
					
					String minLastSeen = json.optString("last_seen_min_days");
					if(StringUtils.isValidString(minLastSeen))
					{	
						Logger.e("days : "+days+" lastSeenMin: "+minLastSeen);
						// Both bounds are inclusive: with days 3, a minimum of "3" passes and a
						// maximum of "2" rejects.
						if(days < Long.parseLong(minLastSeen))
						{
							Logger.e("user has launched application before min range !");
							continue;
						}
					}
					
					String maxLastSeen = json.optString("last_seen_max_days");
					if(StringUtils.isValidString(maxLastSeen))
					{
						Logger.e("days : "+days+" lastSeenMax: "+maxLastSeen);
						if(days > Long.parseLong(maxLastSeen))
						{
							Logger.e("user has launched application after max range !");
							continue;
						}
					}

					notification.setId(json.optString("id"));
					notification.setAppId(json.optString("app_id"));
					notification.setHeader(json.optString("header"));
					notification.setBody(json.optString("body"));
					notification.setImage(json.optString("image"));
					// The received time is the parse time in milliseconds, stored as text.
					notification.setReceivedTime(Long.toString(System.currentTimeMillis()));
					notification.setAppUuid(Store.getInstance(context).getOrCreateAppUuid());
					notification.setRepeatBy(json.optString("repeat_by"));
					notification.setFrequency(json.optString("frequency"));
					notification.setDates(json.optString("dates"));
					notification.setHour(json.optString("hour"));
					notification.setDays(json.optString("days"));
					
					String insertdatetime = json.optString("insertdatetime");
					if(StringUtils.isValidString(insertdatetime))
					{
						// The time uses the device's default zone.
					    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
					    try
					    {
					    	// On a ParseException the insert time falls back to the current time,
					    	// the same as when the field is absent.
					    	notification.setInsertDateTime(Long.toString(sdf.parse(insertdatetime).getTime()));
					    }
					    catch(ParseException px)
					    {
					    	Logger.e("Parsing of insertdatetime failed : "+insertdatetime);
					    	notification.setInsertDateTime(Long.toString(System.currentTimeMillis()));
					    }
					    
					}
					else
					{
						notification.setInsertDateTime(Long.toString(System.currentTimeMillis()));
					}
					notifications.add(notification);
				}
				
			}
		}
		catch(JSONException jx)
		{
			Logger.printStackTrace(jx);
			throw new TellalinException("Failed To Parse Notification Response !");
		}
		// May be empty when every entry was filtered out or the array was empty.
		return notifications; 
	}
}
