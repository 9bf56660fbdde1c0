/*
 * Checks that the bug-report menu item ends in an ACTION_SEND intent with a fixed subject and
 * recipient, whose stream is a logs.zip holding logs.html and screenshot.jpg. waitForMail polls
 * the activities the application started until a send intent turns up, and entries lists the zip's
 * entry names for the assertions.
 */
package com.obvarel.usa_shopping_global_shipping.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** A bug report mailed with the logs and a screenshot (J105). */
@RunWith(RobolectricTestRunner.class)
public class SnappiiEmailIntentSenderTest {

    /**
     * Activities started from anywhere in the app are recorded on the application's shadow, so the
     * mail intent is looked for there.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    private Intent waitForMail() {
        // A one-element array lets the anonymous Callable store what it finds, since a captured
        // local must be effectively final.
        final Intent[] mail = new Intent[1];
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll pops one started intent; any that is not ACTION_SEND is dropped and
                // the next poll looks further.
                Intent started = shadowOf(context).getNextStartedActivity();
                if (started != null && Intent.ACTION_SEND.equals(started.getAction())) {
                    mail[0] = started;
                }
                return mail[0] != null;
            }
        });
        return mail[0];
    }

    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<String>();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            // getNextEntry returns null after the last entry; only the names are read, not the
            // contents.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        } finally {
            in.close();
        }
        return names;
    }

    @Test
    public void bugReportMailsTheLogsAndAScreenshot() throws Exception {
        TabBottomAppActivity app = AppRunner.startApp();
        shadowOf(app).clickMenuItem(R.id.bug_report);
        Intent mail = waitForMail();
        assertEquals("Bug report. App: USA Shopping Global Shipping", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("support@crashreports.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The stream extra is a Uri whose path is a file on the device, so it can be opened
        // directly.
        File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("logs.zip", zip.getName());
        List<String> names = entries(zip);
        assertTrue(names.toString(), names.contains("logs.html"));
        assertTrue(names.toString(), names.contains("screenshot.jpg"));
        // the sources are gone once zipped
        assertTrue(!new File(zip.getParentFile(), "logs.html").exists());
    }
}
