/*
 * Holds the heading, description, form reference, template number and image URI of one service
 * entry; the three-argument constructor leaves Template at 0 and ImageURI null.
 */
package com.jalsazo.engagelibrary;

public class LGService {
	public String Heading;
	public String Description;
	public String FormReference;
	public int Template;
	public String ImageURI;
	
	
	public LGService(String heading, String description, String reference){
		Heading = heading;
		Description = description;
		FormReference = reference;
	}
	
	public LGService(String heading, String description, String reference, int template, String imageUrl){
		Heading = heading;
		Description = description;
		FormReference = reference;
		Template = template;
		ImageURI = imageUrl;
	}
	
}
