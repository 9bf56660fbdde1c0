package com.obvarel.usa_shopping_global_shipping;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * A test app description: the given data sources and tabs in the smallest config the app parses
 * (quotes written as '), stored where the app keeps a downloaded config, so the app starts with it.
 */
public class StoredConfig {

    /** The port of the backend the test config names (not the shipped one's, so that runs beside other tests do not clash). */
    public static final int BACKEND_PORT = 8095;

    private static final String THEME = ("{'viewTheme':{'backgroundColor':#},'tableTheme':{'cellTheme':{'backgroundColor':#,"
            + "'altBackgroundColor':#,'textColor':#,'detailTextColor':#},'sectionTextColor':#},"
            + "'searchBarTheme':{'tintColor':#},'navBarTheme':{'tintColor':#},"
            + "'buttonTheme':{'backgroundColor':#,'titleColor':{'Normal':#}}}").replace("#", "{'alpha':1,'red':60,'green':60,'blue':60}");

    public static String json(String dataSources, String tabs) {
        return ("{'appDbId':7,'appId':'a7','appName':'Test','appVersion':'1','adWhirlApplicationKey':'','appleAppId':'',"
                + "'appUrl':'','companyName':'','iTunesVersion':'1.0.0','language':'en','showAds':'0',"
                + "'requestProcessorUrl':'http://127.0.0.1:" + BACKEND_PORT + "','snappiiVersion':'1',"
                + "'stringsVersion':'1','amazonBucketName':'','dataSources':[" + dataSources + "],'tabs':[" + tabs + "],"
                + "'theme':" + THEME + "}").replace('\'', '"');
    }

    /** A data source; each field is "id:fieldType"; the system primary key field is added. */
    public static String source(int id, String type, String scope, String... fields) {
        StringBuilder json = new StringBuilder("{'id':" + id + ",'type':'" + type + "','name':'S" + id
                + "','albumId':'','albumUsername':'','albumPassword':'','guid':'','settings':{'common':{'cacheMode':'','scope':'"
                + scope + "'}},'fields':[{'Id':'snappii_primary_key','Name':'snappii_primary_key','FieldType':'numeric',"
                + "'CategoryField':false,'PrimaryKey':true,'Searchable':false,'Sortable':true}");
        for (String field : fields) {
            String[] idAndType = field.split(":");
            json.append(",{'Id':'").append(idAndType[0]).append("','Name':'").append(idAndType[0]).append("','FieldType':'")
                    .append(idAndType[1]).append("','CategoryField':false,'PrimaryKey':false,'Searchable':true,'Sortable':true}");
        }
        return json.append("]}").toString();
    }

    /** Stores the config as the app stores a downloaded one (newer than the shipped one) and starts the app. */
    public static TabBottomAppActivity startApp(String json) {
        RuntimeEnvironment.getApplication().getSharedPreferences("appconfig", Context.MODE_PRIVATE).edit()
                .putInt("prefVersion", 2).putString("config", json).putInt("configVersion", Integer.MAX_VALUE).commit();
        return AppRunner.startApp();
    }

    /** Types the text into the input of the control, as the user does, and pauses a second. */
    public static void type(View root, String controlId, String text) {
        ((EditText) first(root.findViewWithTag(controlId), EditText.class)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the middle of the shown view with the text, as a finger does. */
    public static void tap(View root, String text) {
        View view = AppRunner.withText(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text + ": " + AppRunner.visibleTexts(root));
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }


    private static View first(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
