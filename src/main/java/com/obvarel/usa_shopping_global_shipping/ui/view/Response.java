/*
 * Models a community response and builds a list of responses from XML in the same way as
 * questions. Each "responses/community/response" node becomes a Response whose id, date and text
 * are kept as strings. Its user is read by a second query, by position, on that response's user
 * node.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import com.obvarel.usa_shopping_global_shipping.config.controls.XMLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Response {
	private User user = null;
	private String id = "";
	private String date = "";
	private String text = "";

	public static List<Response> getResponsesFromXml(String xml){
		List<Response> responses = new ArrayList<Response>();
		Map<String, String> queRules = new HashMap<String, String>();
		queRules.put("id", "id");
		queRules.put("date", "date");
		queRules.put("text", "text");
		// Unlike questions, there is no responseTotal here, and id stays a string with no
		// conversion.
		ArrayList<Map> result = XMLWrapper.parseXml(xml, "responses/community/response", queRules);
		int i = 0;
		for(Map value : result){
			HashMap<String, String> val = (HashMap<String, String>)value;
			Response resp = new Response();
			resp.setDate(val.get("date"));
			resp.setId(val.get("id"));
			resp.setText(val.get("text"));
			// The index is i+1 because XPath positions start at 1; the first user of that response
			// is kept.
			resp.setUser(getUsers(i+1, xml)[0]);
			responses.add(resp);
			i++;
		}
		
		return responses;
	}
	
	private static User[] getUsers(int index, String xml) {
		Map<String, String> userRules = new HashMap<String, String>();
		userRules.put("id", "id");
		userRules.put("email", "email");
		userRules.put("name", "name");
		userRules.put("locationName", "locationName");
		// The parentheses make the position count over all response nodes in the document, not
		// among siblings under one community node.
		ArrayList<Map> result = XMLWrapper.parseXml(xml, "(responses/community/response)["+index+"]/user", userRules);
		int i = 0;
		User[] users = new User[result.size()];
		for(Map value : result){
			HashMap<String, String> val = (HashMap<String, String>)value;
			User user = new User();
			user.setLocationName(val.get("locationName"));
			user.setId(val.get("id"));
			// Email and name are trimmed; the id and location name are kept as read.
			user.setEmail(val.get("email").trim());
			user.setName(val.get("name").trim());
			users[i] = user;
			i++;
		}
		
		return users;
	}
    
	public void setUser(User user) {
		this.user = user;
	}
	public User getUser() {
		return user;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDate(String date) {
		this.date = date;
	}
	public String getDate() {
		return date;
	}

	public void setText(String text) {
		this.text = text;
	}
	public String getText() {
		return text;
	}

}
