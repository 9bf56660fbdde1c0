/*
 * Lets a button email a photo, either taken with the camera or picked from the gallery. execute
 * shows a two-item dialog, and the chosen item starts a camera or pick activity. The request code
 * is obtained for an SBundle whose extras record which option was used. onActivityResult reads
 * those extras back, copies the image into a new jpg file from the FileManager, and opens a mail
 * chooser addressed from the EmailPhotoButton config.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.google.common.io.Files;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.FileManager;
import com.obvarel.usa_shopping_global_shipping.config.controls.EmailPhotoButton;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;
import com.obvarel.usa_shopping_global_shipping.ui.view.SBundle;
import com.obvarel.usa_shopping_global_shipping.ui.view.WaitActivityResult;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class SelectImageListener implements Executor, WaitActivityResult {

	 
	private EmailPhotoButton emailPhotoButton;
	private Context context;
	private static final String TAG = SelectImageListener.class.getSimpleName();
	
	public SelectImageListener(Context context, EmailPhotoButton emailPhotoButton) {
		super();
		this.emailPhotoButton = emailPhotoButton;
		this.context = context;
	}

	@Override
	public void execute() {
		try {
			// Labels map to option keys in insertion order, so the dialog's item index follows the
			// keys' order. If both localized labels are equal, the second put replaces the first
			// value and a single item remains, which takes a photo.
			final Map<String, String> actionList = new LinkedHashMap<String, String>();
			actionList.put(Utils.getLocalString("chooseLibraryOption"), "chooseLibraryOption");
			actionList.put(Utils.getLocalString("takePhotoOption"), "takePhotoOption");

			final String[] items = actionList.keySet().toArray(new String[actionList.size()]);
			
			
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					SnappiiApplication application = SnappiiApplication.getInstance();
					SBundle sBundle = new SBundle(emailPhotoButton.getControlId()); 
					Intent intent = null;
					String option = actionList.get(items[item]);
					
					if ("chooseLibraryOption".equals(option)) {
						// For a gallery pick, only the result type is recorded. The picked image's
						// URI comes back in the result Intent's data.
						intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						sBundle.getBundle().putString("activityResultType", "chooseLibraryOption");
					} else if ("takePhotoOption".equals(option)) { 
							 // The camera writes to a FileManager file for this control id. Its
							 // URI string is saved under EXTRA_OUTPUT in the bundle, so
							 // onActivityResult can locate the photo without reading the result
							 // data.
							 intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							 File file = application.getFileManager().getFile(emailPhotoButton.getControlId());
							 Uri uri = Uri.fromFile(file);
					         intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					         sBundle.getBundle().putString("activityResultType", "takePhotoOption");
					         sBundle.getBundle().putString(MediaStore.EXTRA_OUTPUT, uri.toString());
					}  
					
					if (intent != null) {
						int reqCode = application.generateActivityRequestCode(sBundle);
						// context must be a TabBottomAppActivity; the cast happens only when an
						// item is tapped.
						TabBottomAppActivity formActivity = (TabBottomAppActivity) context;
						formActivity.startActivityForResult(intent, reqCode);
					}
				}
			}; 

			AlertDialog alertDialog = new AlertDialog.Builder(context).setItems(items, onClickListener).setCancelable(true)
								.setNegativeButton(Utils.getLocalString("cancelButton",
									"Cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).create();

			alertDialog.show();

		} catch (Exception e) {
			Log.e(TAG, "Error on CameraView", e);

		}
		
	}

	@Override
	public boolean onActivityResult(SBundle bundle) {
		// result only records whether the bundle belongs to this button. The method returns false
		// in every case.
		boolean result = emailPhotoButton.getControlId().equals(bundle.getControlId());
		try {
			if (result) {
				switch (bundle.getResultCode()) {
			      // Only RESULT_OK (-1) does any work; any other result code leaves everything
			      // untouched.
			      case -1:
			    	  FileManager fileManager = SnappiiApplication.getInstance().getFileManager();
			    	  // The destination is requested with a fresh name from
			    	  // System.currentTimeMillis() and the jpg extension, under this control id.
			    	  File file = fileManager.fileToStorage(emailPhotoButton.getControlId(), Long.toString(System.currentTimeMillis()), "jpg");
			    	  String activityResultType;
			    	  Uri uri = null;
			    	  Bundle data = bundle.getBundle();
			    	  activityResultType = data.getString("activityResultType");
			    	  
			    	  if ("takePhotoOption".equals(activityResultType)) {
			    		  String filePath = data.getString(MediaStore.EXTRA_OUTPUT);
			    		  File temp = new File(Uri.parse(filePath).getPath());
			    		 
			    		  // The camera's temporary file is copied into the destination with
			    		  // Guava's Files.copy and then deleted.
			    		  Files.copy(temp, file);
			    		  temp.delete();
			    		  uri = Uri.fromFile(file); 
			    		  
			    	  } else if ("chooseLibraryOption".equals(activityResultType)) {
			    			// For a gallery pick, the image is opened through the ContentResolver
			    			// from the URI in the result Intent, then streamed into the
			    			// destination file.
			    			InputStream inputStream = context.getContentResolver().openInputStream(bundle.getData().getData());
			    			
			    			fileManager.writeStreamToFile(inputStream, file);
			    			
			    			uri = Uri.fromFile(file);
			    			
			    	  }
			    	  
			    	  // uri stays null when the stored result type matches neither option, and
			    	  // then no mail chooser is shown.
			    	  if (uri != null) {
			    		  
			    		Intent sendIntent = new Intent(Intent.ACTION_SEND);
			    		sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailPhotoButton.getSubject());
			    		sendIntent.putExtra(Intent.EXTRA_EMAIL,  new String[] { emailPhotoButton.getEmailAddress() } );
			    		sendIntent.putExtra (Intent.EXTRA_TEXT, "Photo from Android device");
			    		sendIntent.putExtra (Intent.EXTRA_STREAM, uri);
			    		sendIntent.setType("jpeg/image");
			    		context.startActivity(Intent.createChooser(sendIntent, "Send mail..."));
			    		  
			    	  }
			    	  break;
		        }
			}
		} catch (Exception e) {
			// Any failure while copying, streaming or reading extras is logged, and false is still
			// returned.
			Log.e(TAG, e.getMessage(), e);
		}
		return false;
	}
}
