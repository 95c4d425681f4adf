// Stand-in for Google Play services' GoogleCloudMessaging, which can't be had here: Maven Central
// does not serve play-services-gcm. Only the token scope the app asks for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

	public static final String INSTANCE_ID_SCOPE = "GCM";
}
