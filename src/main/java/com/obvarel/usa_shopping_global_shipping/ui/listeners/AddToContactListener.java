/*
 * Opens the platform's contact insert screen through an intent. The five contact fields are fixed
 * when the object is built, and each call to execute sends them unchanged. If the screen cannot be
 * started, the error is logged and the user sees a short notice instead of a crash.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;

/**
 * Executor that opens the system contact editor prefilled with name, postal address, phone, email
 * and company.
 */
public class AddToContactListener implements Executor {

    private static final String TAG = AddToContactListener.class.getSimpleName();

    private String name;
    private String address;
    private String phone;
    private String email;
    private String company;
    private Context context;

    public AddToContactListener(Context context, String name, String address, String phone, String email, String company) {
        this.name = name;
        this.address = address;
        this.phone = phone;
        this.email = email;
        this.company = company;
        this.context = context;
    }

    @Override
    public void execute() {
        Intent createContactIntent = new Intent(
                ContactsContract.Intents.Insert.ACTION);
        // Sets the raw-contact MIME type so the insert action opens a new-contact editor rather
        // than asking the user to pick a data kind.
        createContactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        createContactIntent.putExtra(ContactsContract.Intents.Insert.NAME,
                name);
        createContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL,
                address);
        createContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE,
                phone);
        createContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL,
                email);
        createContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY,
                company);

        // startActivity throws when no installed app handles the insert action. The catch logs the
        // error and shows a toast so the tap fails quietly.
        try {
            context.startActivity(createContactIntent);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            Toast.makeText(context, "Invalid contact data", Toast.LENGTH_LONG).show();
        }
    }
}
