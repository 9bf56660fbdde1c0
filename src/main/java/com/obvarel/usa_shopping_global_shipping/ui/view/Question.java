/*
 * Models a community question and builds a list of questions from an XML document.
 * getQuestionsFromXml reads each "questions/question" node through XMLWrapper.parseXml with a map
 * of field names, and converts id and responseTotal to int. For each question it runs a second
 * query that reads that question's user node by position.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import com.obvarel.usa_shopping_global_shipping.config.controls.XMLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Question {
	private int id;
	private User user = null;
	private String text = "";
	private String date = "";
	private int responseTotal;
    
	public void setUser(User user) {
		this.user = user;
	}
	public User getUser() {
		return user;
	}

	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return id;
	}

	public void setText(String text) {
		this.text = text;
	}
	public String getText() {
		return text;
	}

	public void setDate(String date) {
		this.date = date;
	}
	public String getDate() {
		return date;
	}

	public void setResponseTotal(int responseTotal) {
		this.responseTotal = responseTotal;
	}
	public int getResponseTotal() {
		return responseTotal;
	}

	public static List<Question> getQuestionsFromXml(String xml){
		List<Question> questions = new ArrayList<Question>();
		// The map's keys are the names later read from each result row; keys and values are
		// identical here.
		Map<String, String> queRules = new HashMap<String, String>();
		queRules.put("id", "id");
		queRules.put("date", "date");
		queRules.put("text", "text");
		queRules.put("responseTotal", "responseTotal");
		queRules.put("user", "user");
		// Each row is cast to HashMap below, and rows are matched to their user queries by
		// position.
		ArrayList<Map> result = XMLWrapper.parseXml(xml, "questions/question", queRules);
		int i = 0;
		for(Map value : result){
			HashMap<String, String> val = (HashMap<String, String>)value;
			Question que = new Question();
			que.setDate(val.get("date"));
			// id and responseTotal are parsed as ints, so a non-numeric value throws
			// NumberFormatException out of this method.
			que.setId(Integer.valueOf(val.get("id")));
			que.setResponseTotal(Integer.valueOf(val.get("responseTotal")));
			que.setText(val.get("text"));
			// XPath positions start at 1, so loop index 0 selects (questions/question)[1]. Only
			// the first user found is kept.
			que.setUser(getUsers(i+1, xml)[0]);
			questions.add(que);
			i++;
		}
		return questions;
	}
	
	private static User[] getUsers(int index, String xml) {
		Map<String, String> userRules = new HashMap<String, String>();
		userRules.put("id", "id");
		userRules.put("email", "email");
		userRules.put("name", "name");
		userRules.put("locationName", "locationName");
		// The parentheses make the index count across all matching question nodes in the document,
		// rather than among siblings.
		ArrayList<Map> result = XMLWrapper.parseXml(xml, "(questions/question)["+index+"]/user", userRules);
		int i = 0;
		User[] users = new User[result.size()];
		for(Map value : result){
			HashMap<String, String> val = (HashMap<String, String>)value;
			User user = new User();
			user.setLocationName(val.get("locationName"));
			user.setId(val.get("id"));
			// Email and name are trimmed; the location name and id are stored as read.
			user.setEmail(val.get("email").trim());
			user.setName(val.get("name").trim());
			users[i] = user;
			i++;
		}
		
		return users;
	}
}
