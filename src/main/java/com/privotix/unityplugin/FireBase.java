/*
 * Connects Unity to Firebase. FireBaseInit reads google-services.json from the assets, stores its
 * project keys in mInitParameters and configures Remote Config. It then creates a FirebaseApp from
 * those keys if none exists, and finally takes the Analytics instance that FirebaseSetlogEvent
 * needs. The remaining methods expose the stored keys, register Remote Config defaults, fetch and
 * activate config and tell a Unity object by "OnFireBaseGetSuccess", and read typed config values.
 * Errors are caught and either logged in debug mode or silently dropped, leaving empty, false or
 * zero results.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FireBase {

	 /**
	  * Every default registered so far; the whole map is passed to setDefaults each time a new key
	  * is added.
	  */
	 protected static HashMap<String, Object> mRemoteConfigDefaults = new HashMap<String, Object>();

    static final String TAG = "FireBase";
    
    private static FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * Filled by init under the keys ProjectId, ApiKey, ApplicationId, DatabaseUrl, GcmSenderId and
     * StorageBucket; read by GetValue and by the FirebaseApp setup.
     */
    private static HashMap<String, String> mInitParameters = new HashMap<String, String>(); 
    
    
    public static void FireBaseInit(Context context)
    {
    	if(Utile.isDebug())
    	{
    		Utile.LogDebug(TAG,"FireBaseInit, context: " + context);
    	}
    	
    	// Order matters: init sets up the FirebaseApp before initAnalytics asks for the Analytics
    	// instance.
    	init(context);
    	
    	initAnalytics(context);
    }
    
    /**
     * Maps Unity parameters onto one event: "body" is the event name, "type" and "value" become
     * string params, and missing keys become empty strings. For example, body "level_up", type
     * "stage", value "3" logs level_up with type=stage and value=3. A non-String value throws
     * ClassCastException, which is caught and logged.
     */
    public static void FirebaseSetlogEvent(HashMap<String, Object> mParameters)
    {
    	if(mFirebaseAnalytics == null)
    	{
    		if(Utile.isDebug())
        	{
        		Utile.LogError(TAG,"FirebaseSetlogEvent, FirebaseAnalytics is null");
        	}
    		
    		return;
    	}
    	
    	try
    	{
    		String body = "";
    		if(mParameters.containsKey("body"))
    		{
    			body = (String)mParameters.get("body");
    		}
    		
    		String type = "";
    		if(mParameters.containsKey("type"))
    		{
    			type = (String)mParameters.get("type");
    		}
    		
    		String value = "";
    		if(mParameters.containsKey("value"))
    		{
    			value = (String)mParameters.get("value");
    		}
    		
    		
    		Bundle params = new Bundle();
    		params.putString("type",type);
    		params.putString("value",value);
    		
    		mFirebaseAnalytics.logEvent(body, params);
    		
    		if(Utile.isDebug())
    		{
    			Utile.LogDebug(TAG,"FirebaseSetlogEvent, parameters: " + mParameters.toString());
    		}
    	}
    	catch(Throwable e)
    	{
    		if(Utile.isDebug())
    		{
    			Utile.LogError(TAG,"FirebaseSetlogEvent, Throwable: " + e.toString());
    		}
    	}	

    }
    
    
    /**
     * Returns an empty string for a null, empty or unknown key, and also for any key that init did
     * not reach before failing.
     */
    public static String GetValue(String key)
    {
    	if(key == null || key.isEmpty())
    	{
    		return "";
    	}
    	
    	if(mInitParameters != null)
    	{
    		if (mInitParameters.containsKey(key))
    		{
    			return mInitParameters.get(key);
    		}
    	}
    	
    	return "";
    }
    

    public static void InitRemoteConfig(final Activity context, final String gameObjectName)
    {
        try
        {
            final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // Seconds a fetched config stays cached before fetch goes back to the server.
            final long cacheExpiration = 60;
            firebaseRemoteConfig.fetch(cacheExpiration)
                    .addOnCompleteListener(context, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task != null && task.isSuccessful()) {

                                // After config data is successfully fetched, it must be activated before newly fetched
                                // values are returned.
                                firebaseRemoteConfig.activateFetched();

                                UnityPlayer.UnitySendMessage(gameObjectName,"OnFireBaseGetSuccess","");
                            }
                        }
                    });
        }catch (Throwable t){

        }

    }


    public static void InitDefaultKeyValue(String key,String value)
    {
    	try{
            final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            // The first value given for a key wins; later calls with the same key change nothing.
            if (!mRemoteConfigDefaults.containsKey(key))
            {
                mRemoteConfigDefaults.put(key, value);
                firebaseRemoteConfig.setDefaults(mRemoteConfigDefaults);
            }
        } catch (Throwable t){

        }


	}


    public static String GetRemoteConfigStringValueByKey(String key)
    {
    	// Each typed getter falls back to "", false or 0 when the Remote Config call throws.
    	String retString = "";
    	try
    	{
            final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            retString = firebaseRemoteConfig.getString(key);
    	}
    	catch (Throwable t)
    	{
    		
    	}
    	
    	return retString;
    }
    
    public static boolean GetRemoteConfigBoolValueByKey(String key)
    {
    	boolean retBool = false;
    	try
    	{
            final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            retBool = firebaseRemoteConfig.getBoolean(key);
    	}
    	catch (Throwable t)
    	{
    		
    	}
    	
    	return retBool;
    }
    

    public static long GetRemoteConfigLongValueByKey(String key)
    {
    	long retLong = 0;
    	try
    	{
            final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            retLong = firebaseRemoteConfig.getLong(key);
    	}
    	catch (Throwable t)
    	{
    		
    	}
    	
    	return retLong;
    }
    
    
    private static void init(Context context)
    {
    	try
    	{
        	AssetManager assetManager = context.getResources().getAssets();
        	// The whole asset is read into memory and then decoded as ISO-8859-1, one char per
        	// byte.
        	InputStream inputStream = assetManager.open("google-services.json");
        	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        	
        	byte[] buffer = new byte[1024];
        	int len = 0;
        	
        	while((len = inputStream.read(buffer)) != -1)
        	{
        		outputStream.write(buffer, 0, len);
        	}
        	
        	outputStream.flush();
        	// Closed before parsing, so a missing field does not leave the asset open.
        	outputStream.close();
        	inputStream.close();
        	String strJson = new String(outputStream.toByteArray(), "ISO-8859-1");
        	JSONObject jsonObj = new JSONObject(strJson);
        	
        	JSONObject project_info = jsonObj.getJSONObject("project_info");
        	JSONArray clients = jsonObj.getJSONArray("client");
        	// Only the first client and its first API key are used.
        	JSONObject client = clients.getJSONObject(0);
        	JSONArray apiKeys = client.getJSONArray("api_key");
        	JSONObject api_key = apiKeys.getJSONObject(0);
        	
        	// If a field is missing, a JSONException ends this block. Keys stored before it stay,
        	// later ones are absent, and the second block still runs with what was stored.
        	mInitParameters.put("ProjectId", project_info.getString("project_id"));
        	mInitParameters.put("ApiKey", api_key.getString("current_key"));
        	JSONObject client_info = client.getJSONObject("client_info");
        	mInitParameters.put("ApplicationId", client_info.getString("mobilesdk_app_id"));
        	mInitParameters.put("DatabaseUrl", project_info.getString("firebase_url"));
        	mInitParameters.put("GcmSenderId", project_info.getString("project_number"));
        	mInitParameters.put("StorageBucket", project_info.getString("storage_bucket"));
        	
        	if(Utile.isDebug())
        	{
        		Utile.LogDebug(TAG,"init, parameters: " + mInitParameters.toString());
        	}
        	
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build();

            firebaseRemoteConfig.setConfigSettings(configSettings);
    	}
    	catch(Throwable e)
    	{
    		if(Utile.isDebug())
    		{
    			Utile.LogError(TAG,"init, Throwable: " + e.toString());
    		}
    	}
    	
    	
    	// A separate try, so FirebaseApp setup is attempted even when parsing or Remote Config
    	// setup failed.
    	try
    	{
    		List<FirebaseApp> list = FirebaseApp.getApps(context);
    		// An app is created only when none exists, so a FirebaseApp that is already registered
    		// is kept as it is.
    		if(list == null || list.isEmpty())
    		{
    			if(Utile.isDebug())
            	{
            		Utile.LogWarn(TAG,"init, FirebaseApp is not initialized");
            	}
    			
    			FirebaseOptions.Builder mBulder = new FirebaseOptions.Builder();
    			mBulder.setApiKey(mInitParameters.get("ApiKey"));
    			mBulder.setApplicationId(mInitParameters.get("ApplicationId"));
    			mBulder.setDatabaseUrl(mInitParameters.get("DatabaseUrl"));
    			mBulder.setGcmSenderId(mInitParameters.get("GcmSenderId"));
    			mBulder.setStorageBucket(mInitParameters.get("StorageBucket"));
    			
    			FirebaseOptions options = mBulder.build();
    			FirebaseApp.initializeApp(context, options);
    		}
    		else
    		{
    			if(Utile.isDebug())
            	{
            		Utile.LogDebug(TAG,"init, FirebaseApp is initialized");
            	}
    		}
    	}
    	catch(Throwable e)
    	{
    		if(Utile.isDebug())
    		{
    			Utile.LogError(TAG,"init, Throwable: " + e.toString());
    		}
    	}
    }
    
    private static void initAnalytics(Context context)
    {
    	try
    	{
    		mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

    		if(Utile.isDebug())
        	{
        		Utile.LogDebug(TAG,"initAnalytics");
        	}
    	}
    	catch(Throwable e)
    	{
    		if(Utile.isDebug())
    		{
    			Utile.LogError(TAG,"initAnalytics, Throwable: " + e.toString());
    		}
    	}
    }
}
