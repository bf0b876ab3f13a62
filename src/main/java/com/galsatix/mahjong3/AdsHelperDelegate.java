/*
 * Declares a single callback, adLoaded, for reporting that an ad has loaded.
 */
package com.galsatix.mahjong3;

// =====================================================================
// implements Ads
// =====================================================================
interface AdsHelperDelegate 
{
	public void adLoaded();
}
