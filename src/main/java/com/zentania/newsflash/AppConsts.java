package com.zentania.newsflash;

/**
Static App Constants
*/
public final class AppConsts {
	
	/**
	List of supported languages.
	*/
	public static final String[] supportedLanguages = {
		"en",
	};
    
}
