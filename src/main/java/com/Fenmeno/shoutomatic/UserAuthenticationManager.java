package com.Fenmeno.shoutomatic;

/**
 * Keeps the API key and the signed-in user in static fields, shared by every instance and read
 * directly by other classes.
 */
public class UserAuthenticationManager
{
	static String apiKey;
	static User authenticatedUser;
	private static UserAuthenticationManager instance = null;
	
	// Set the APIKEY and the Authenticated User
	public void setAPIKeyForUser(String newAPIKey, User newUser)
	{
		// Both values must be non-null; otherwise the call is ignored and the previous pair stays.
		if (newAPIKey != null && newUser != null)
		{
			authenticatedUser = newUser;
			apiKey = newAPIKey;			
		}
	}
	
	// Remove APIKEY and Authenticated User
	public static void removeAPIKeyAndAuthenticatedUser()
	{
		authenticatedUser = null;
		apiKey = null;
	}
	
	protected UserAuthenticationManager()
    {
       // Exists only to defeat instantiation.
    }
    
    public static UserAuthenticationManager sharedManager()
    {
        if (instance == null)
        {
            instance = new UserAuthenticationManager();
        }
        return instance;
    }	
}
