/*
 * Lets a button fill form fields from a picked phone contact. execute starts the system contact
 * picker with a request code obtained for an SBundle that carries the control id. The result
 * arrives in onActivityResult, which reads the contact into a map keyed by placeholders such as
 * <personFirstName>. It then copies those values into the views given through setViews, so
 * setViews must be called before the result arrives or nothing is filled.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.SelectContactButton;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;
import com.obvarel.usa_shopping_global_shipping.ui.view.SBundle;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SView;
import com.obvarel.usa_shopping_global_shipping.ui.view.WaitActivityResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectContactListener implements Executor, WaitActivityResult {
	
	/**
	 * Ties results to this button: bundles for any other control id are not treated as contact
	 * results.
	 */
	private String controlId;
	private Context context;
	/**
	 * Target views supplied from outside. They are cleared after a fill and after a result for
	 * another control.
	 */
	private List<SView> views;
	
	public SelectContactListener(Context context, String controlId) {
		super();
		this.controlId = controlId;
		this.context = context;
	}

	@Override
	public void execute() {
		SBundle sBundle = new SBundle(controlId);
		
		
		// The request code comes from the application for this bundle. context must be an Activity
		// for the startActivityForResult call below.
		int reqCode = SnappiiApplication.getInstance().generateActivityRequestCode(sBundle);
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		
		((Activity) context).startActivityForResult(contactPickerIntent, reqCode);
		
	}

	/**
	 * Returns true when the result belongs to this control but the pick was not confirmed or the
	 * views are still unset. Returns false after filling the views, or for a bundle of another
	 * control, and in both of those cases sets views to null.
	 */
	@Override
	public boolean onActivityResult(SBundle bundle) {
		if (controlId.equals(bundle.getControlId())) {
			switch (bundle.getResultCode()) {
		      // -1 is Activity.RESULT_OK, the only result code that reads the contact.
		      case -1:
		        Map<String, String> contact = pickContact(bundle.getData());
		        SelectContactButton button = (SelectContactButton) SnappiiApplication.getConfig().getControlById(controlId);
		        
		        if (views == null) {
		        	return true;
		        }
		        
		        // For each configured field, the first view with the same control id gets the map
		        // value keyed by the field's formula. For example, the formula <personLastName>
		        // puts the family name into that view. A formula with no entry in the map sets a
		        // null text.
		        for (SelectContactButton.FieldValue filed : button.getFields()) {
		        	for (SView view : views) {
			        	if (filed.getFieldId().equals(view.getControlId())) {

							SValue value = new SValue();
							value.setTextValue(contact.get(filed.getFormula()));
							view.setValue(value);
			        		break;
			        	}
					}
				}
		        break;
		      default:
		        // picking was not confirmed: keep the views for a later result
		        return true;
		    }
		}
		views = null;
		
		return false;
	}

	/**
	 * Reads one picked contact into a map of placeholder keys to values, with one query per kind
	 * of data. The contact id is the last path segment of the URI returned by the picker. Returns
	 * null when context is null. On any exception it logs and returns the entries gathered so far.
	 */
	private Map<String, String> pickContact(Intent intent) {
		if (context == null) {
			return null;
		}
		
		Cursor Ccur = null;
		Cursor cursor = null;
		Cursor pCur = null;
		Cursor http = null;
		Cursor em = null;
		Cursor address = null;
		Cursor org = null;
		Map<String, String> result = new HashMap<String, String>();
		
		 
		try { 
			
			Uri contactUri = intent.getData();
			String id = contactUri.getLastPathSegment();
			cursor = context.getContentResolver().query(contactUri, null, null,
					null, null);
				// An empty cursor for the contact URI leaves the map empty.
				if (cursor.moveToFirst()) {
			    	
				  //organization	
				  org = context.getContentResolver()
					  .query(android.provider.ContactsContract.Data.CONTENT_URI,
							null,
							android.provider.ContactsContract.Data.CONTACT_ID +" =? AND " +
									android.provider.ContactsContract.Data.MIMETYPE+ "= ?",
								new String[] {id,
										android.provider.ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},
										null); 
				  // Only the first organization row is used.
				  if (org.moveToNext()) {
					  result.put("<personOrganization>", org.getString(org.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Organization.DATA)));
				  } 
				  
				  
			    	  //name
			     Ccur = context.getContentResolver()
				  .query(android.provider.ContactsContract.Data.CONTENT_URI,
						null,
						android.provider.ContactsContract.Data.CONTACT_ID +" =? AND " +
								android.provider.ContactsContract.Data.MIMETYPE+ "= ?",
							new String[] {id,
									android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
									null);
				
			      // Every name row is read, so when there are several, the last row's given,
			      // middle and family names are the ones kept.
			      while (Ccur.moveToNext()) {
			    	  										  	
			    	  result.put("<personFirstName>", 
			    			  Ccur.getString(Ccur.getColumnIndexOrThrow(android.provider.ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
			    	  result.put("<personMiddleName>", 
			    			  Ccur.getString(Ccur.getColumnIndexOrThrow(android.provider.ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)));
			    	  result.put("<personLastName>", 
			    			  Ccur.getString(Ccur.getColumnIndexOrThrow(android.provider.ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));

				}
			      
			      //HomePage
					  http = context.getContentResolver()
					  .query(android.provider.ContactsContract.Data.CONTENT_URI,
							null,
							android.provider.ContactsContract.Data.CONTACT_ID +" =? AND " +
									android.provider.ContactsContract.Data.MIMETYPE+ "= ?",
								new String[] {id,
										android.provider.ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE},
										null); 
					  
					  if (http.moveToNext()) {
						  result.put("<personHomePage>", http.getString(http.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Website.DATA)));
					  }
			      
				String hasPhone = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

				// HAS_PHONE_NUMBER is compared with the string "1". Only then is the phone table
				// queried.
				if (hasPhone.equals("1")) {
					pCur = context.getContentResolver().query(
						Phone.CONTENT_URI,
						null,
						Phone.CONTACT_ID + " = ?", new String[] {id}, null);
					while (pCur.moveToNext()) {
						// Add Phones
						String phone = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
						int type = pCur.getInt(pCur.getColumnIndex(Phone.TYPE));
						
						// Only home, mobile and fax types are kept, with one value per key. A
						// later number of the same type overwrites an earlier one, so with two
						// mobile numbers the second row read is stored. Other types, such as work,
						// are ignored.
						switch (type) {
						case Phone.TYPE_HOME:
							result.put("<personPhoneNumber>", phone);
							break;
						case Phone.TYPE_MOBILE:
							result.put("<personMobilePhoneNumber>", phone); 
							break;
						case Phone.TYPE_FAX_HOME:
						case Phone.TYPE_FAX_WORK:
						case Phone.TYPE_OTHER_FAX:
							result.put("<personFaxNumber>", phone); 
							break;
						default:
							break;
						}
					}
				}
				
				em = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] {id}, null);
				
				// The break keeps only the first email row.
				while (em.moveToNext()) {
					// Add Emails
					String email = em.getString(em.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					
					result.put("<personEmail>", email);
					
					break;
				}

				address = context.getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?", new String[] {id}, null);
				// DATA4, DATA7 and DATA10 are read as street, city and country. Only the first
				// address row is used.
				while (address.moveToNext()) {
					// Add Address
				
					String street = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA4));
					String city = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA7));
					String country = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA10));
					
					result.put("<personStreetAddress>", street);
					result.put("<personCity>", city);
					result.put("<personCountry>", country);
					
					break;
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.toString());
		}
		 finally {
			// Each cursor that was opened is closed here, including when an exception stopped the
			// reads partway.
			if (cursor != null)
				cursor.close();
			if (pCur != null)
				pCur.close();
			if (em != null)
				em.close();
			if (address != null)
				address.close();   
			if (Ccur != null)
				Ccur.close();   
			if (org != null)
				org.close();   
			if (http != null)
				http.close();    
		}

		return result;
	}

	/**
	 * Must be called before the picker result is delivered; onActivityResult fills nothing while
	 * views is null.
	 */
	public void setViews(List<SView> views) {
		this.views = views;
	}
}
