/*
 * Keeps the promoted app's market link and label and pushes them to native code through
 * Mahjong3.cppUpdatePromo. downloadPromo fetches a text file whose first line is the link and
 * whose second is the label, then calls RefreshPromoFromList. If the promoted package is already
 * installed, that method switches to the first entry in the paired lists that is not installed.
 * downloadPromo does blocking network I/O, so it belongs off the UI thread, and it posts the
 * native update back to the UI thread.
 */
package com.galsatix.mahjong3;

import android.content.pm.PackageManager;
import android.util.Log;

import com.galsatix.ratings.MyLeaderBoard;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class PromoHelper
{
	public static String PromoText="Mahjong";
	public static String PromoURL="market://details?id=com.galsatix.mahjong";
	private static String TxtURL=MyLeaderBoard.ROOT_URL+"promo/mahjong3_google_menuitem.txt";
	
	/**
	 * PromoTextList and PromoPackageList are read by the same index, so their entries must stay
	 * paired.
	 */
	static String[] PromoTextList= new String[]
		{
			"Mahjong",
			"Solitaire",
			"Mahjong 2",
			"Spider Solitaire",
			"Freecell Solitaire",
		};
	
	static String[] PromoPackageList= new String[]
		{
			"com.galsatix.mahjong",
			"com.galsatix.solitaire1.free",
			"com.galsatix.mahjong2.free",
			"com.galsatix.spider1.free",
			"com.galsatix.freecell.free",
		};
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package not on the device, and that is the
	 * only case reported as not installed.
	 */
	private static boolean isInstalled(String Package, Mahjong3 activity)
	{
		boolean isInst = true;
	    PackageManager pm = activity.getPackageManager();
	    try
	    {
	        pm.getPackageInfo(Package, PackageManager.GET_ACTIVITIES);
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	        isInst = false;
	    }
	    return isInst;
	}

	static void RefreshPromoFromList(Mahjong3 activity)
	{
		String pkg="";
		
		if(PromoURL.indexOf("?id=com.galsatix.")>0)
		{
			// Skips the 4 characters of "?id=", so the default URL yields "com.galsatix.mahjong".
			int indx=PromoURL.indexOf("?id=com.galsatix.");
			pkg=PromoURL.substring(indx+4, PromoURL.length());
		}
		
		// A promo that is not installed stays as it is. If every listed app is installed, nothing
		// changes.
		if(isInstalled(pkg, activity))
			for(int i=0;i<PromoTextList.length;i++)
			{
				if(!isInstalled(PromoPackageList[i], activity))
				{
					PromoText=PromoTextList[i];
					PromoURL="market://details?id="+PromoPackageList[i];
					
					Mahjong3.cppUpdatePromo(PromoURL, PromoText);
					return;
				}
			}
	}
	
	public static void downloadPromo(Mahjong3 activity)
	{
		try
		{
			HttpClient httpclient = new DefaultHttpClient();
		  	HttpResponse response = httpclient.execute(new HttpGet(TxtURL));
		  	HttpEntity resEntityGet = response.getEntity();
		  	if (resEntityGet != null && response.getStatusLine().getStatusCode() == 200) 
		  	{ 
		  		String ResponseString = EntityUtils.toString(resEntityGet);
		  		// Drops a leading UTF-8 byte order mark, which appears here as its three bytes
		  		// read one character each.
		  		if(ResponseString.startsWith("\u00ef\u00bb\u00bf")) ResponseString = ResponseString.substring(3);
		  		// A body with fewer than two CRLF-separated lines throws at index 1 after PromoURL
		  		// has already been replaced. The catch below only logs it.
		  		final String[] SplitStrings=ResponseString.split("\r\n");
		  		PromoURL=SplitStrings[0];
		  		PromoText=SplitStrings[1];
		  		if( Mahjong3.TRACE ) Log.i(Mahjong3.TAG, "PromoText: "+PromoText+", PromoURL: "+PromoURL);

		  		activity.runOnUiThread(new Runnable() 
		        {
		        	@Override
		        	public void run() 
		        	{
		        		Mahjong3.cppUpdatePromo(PromoURL, PromoText);
		        	}
		        });
		  	}
		}
		catch(Exception e)
		{
			if( Mahjong3.TRACE ) Log.e(Mahjong3.TAG, "Failed downloadPromo", e);
		}
			
		// Runs whether or not the download succeeded, so an installed promo is still replaced from
		// the list.
		RefreshPromoFromList(activity);
	}
}
