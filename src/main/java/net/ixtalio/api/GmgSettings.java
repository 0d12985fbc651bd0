package net.ixtalio.api;

import javax.microedition.midlet.MIDlet;

/**
 * Settings for GMG.
 * 
 * You can customize these default settings using the application descriptor.
 * The following properties are supported:
 * <ul>
 * <li>Sprite-GMG-URL=target URL
 * <li>Sprite-GMG-Label=Label for GMG button
 * <li>Sprite-GMG-IgnoreExitRequest=false
 * </ul>
 * 
 * Example: <tt>Sprite-GMG-URL=disable</tt> will disable the GMG button.
 *
 */
public class GmgSettings {

	public static String connectionErrorText="Sorry, there was a connection problem.\n\nPlease check your network settings or contact your service provider.";

	public static boolean gmgEnabled=false;
	
	public static String gmgUrl="http://www.moregames.example";
	
	public static String gmgLabel="Play More Games";
	
	public static boolean ignoreExitRequest=false;
	
	/**
	 * Reads available Sprite framework settings from application descriptor.
	 */
	public static void readAppProperties(MIDlet midlet)
	{
		// parse GMG settings
		try
		{
			String appValue="";
			
			// Only "disable" after trimming, case-sensitive, turns the button off. Any other value
			// enables it and becomes the URL, so the button stays off unless this property is set.
			appValue=midlet.getAppProperty("Sprite-GMG-URL");
			if(appValue!=null){
				String val=appValue.trim();
				System.out.println("Sprite-GMG-URL: "+val);
				if(val.equals("disable"))
				{
					GmgSettings.gmgEnabled=false;
				} else {
					gmgEnabled=true;
					gmgUrl=val;
				}
			}
			
			appValue=midlet.getAppProperty("Sprite-GMG-IgnoreExitRequest");
			if(appValue!=null){
				// Values other than true or false leave the current setting unchanged.
				String val=appValue.toLowerCase().trim();
				System.out.println("Sprite-GMG-IgnoreExitRequest: "+val);
				if(val.equals("true"))
				{
					GmgSettings.ignoreExitRequest=true;
				} else if(val.equals("false"))
				{
					ignoreExitRequest=false;
				}
			}
			
			appValue=midlet.getAppProperty("Sprite-GMG-Label");
			if(appValue!=null){
				System.out.println("Sprite-GMG-Label: "+appValue);
				// Only trimmed; an empty label is accepted.
				GmgSettings.gmgLabel=appValue.trim();
			}

			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
}
