/*
 * Shows a single TextView and fills it with the server API URL that DnsManager looks up, or with
 * the lookup's error message.
 */
package com.landaza.generic;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declared final so that the anonymous callback below can capture it and set its text.
        final TextView urlView = new TextView(this);
        setContentView(urlView);
        DnsManager.getInstance().findUrlFromDns(this, DnsManager.SERVER_API_URL, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                urlView.setText(url);
            }

            @Override
            public void onError(String message, int code) {
                urlView.setText(message);
            }
        });
    }
}
