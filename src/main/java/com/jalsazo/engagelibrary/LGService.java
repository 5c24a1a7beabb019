package com.jalsazo.engagelibrary;

/**
 * Plain data holder for one service entry: heading, description, template and image URI.
 */
public class LGService {
	public String Heading;
	public String Description;
	public String FormReference;
	public int Template;
	public String ImageURI;
	
	
	public LGService(String heading, String description, String referecence){
		Heading = heading;
		Description = description;
		FormReference = referecence;
	}
	
	public LGService(String heading, String description, String referecence, int template, String imageUrl){
		Heading = heading;
		Description = description;
		FormReference = referecence;
		Template = template;
		ImageURI = imageUrl;
	}
	
}
