/*
 * Runs DnsManager under Robolectric against DNS answers served on the loopback address, and checks
 * which URL or error each callback receives. Each test starts from a fresh singleton and a network
 * whose only DNS server is loopback. After each test, queued background work and main-thread work
 * are drained. The ask helper records each result as text and waits before returning, so tests
 * compare the answers list in call order. The launch helper reads what MainActivity displays.
 */
package com.landaza.generic.manager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landaza.generic.MainActivity;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

// The DNS answers come from the stand-in, stubs/dnsmasq.conf, on the loopback address
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    private static final String DEFAULT_API_URL = "https://www.works-council.example/gestion/api/v1";
    private static final String DNS_API_URL = "https://api.dns-urls.example/v2";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final List<String> answers = new ArrayList<>();

    @Before
    public void startAsTheApp() throws Exception {
        // Clears the private static singleton by reflection, so that state from an earlier test
        // cannot answer this one.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LinkProperties links = new LinkProperties();
        links.addDnsServer(InetAddress.getLoopbackAddress());
        // The Lookup extension reads DNS servers from the active network's link properties, so
        // loopback becomes its only server.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), links);
    }

    @After
    public void finishRefreshes() throws Exception {
        // A no-op task on AsyncTask's serial executor runs only after every task queued before it.
        // Waiting on it therefore waits for pending refreshes, and idling the main looper then
        // runs the work those refreshes posted.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void ask(String urlKey) throws Exception {
        DnsManager.getInstance().findUrlFromDns(context, urlKey, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answers.add(url);
            }

            @Override
            public void onError(String message, int code) {
                // Errors are stored as code, then message, for example "-1 No Internet
                // connection".
                answers.add(code + " " + message);
            }
        });
        finishRefreshes();
    }

    private String launch() {
        ViewGroup content = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        // The content view's first child is the TextView that onCreate set as the whole layout.
        String shown = ((TextView) content.getChildAt(0)).getText().toString();
        System.out.println("MainActivity shows: " + shown);
        return shown;
    }

    @Test
    public void defaultUrlIsAnsweredAtOnceThenFromTheRecords() throws Exception {
        ask(DnsManager.SERVER_API_URL);
        ask(DnsManager.SERVER_API_URL);
        assertEquals(asList(DEFAULT_API_URL, DNS_API_URL), answers);
    }

    @Test
    public void urlOnlyInTheRecordsIsAnsweredByTheRefresh() throws Exception {
        ask("newsUrl");
        assertEquals(asList("https://news.dns-urls.example/"), answers);
    }

    @Test
    public void missingOrEmptyUrlIsAnError() throws Exception {
        // Only entries 1 to 3 are compared, so this first answer is left unchecked.
        ask(DnsManager.SERVER_URL); // its refresh caches the records, shopUrl's empty value among them
        ask("shopUrl");
        ask("absentUrl");
        // With the active network disconnected, the same absentUrl ask is expected to fail with
        // code -1 rather than -2.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        ask("absentUrl");
        assertEquals(asList("-2 No URL for shopUrl in config.dns-urls.example",
                "-2 No URL for absentUrl in config.dns-urls.example",
                "-1 No Internet connection"), answers.subList(1, 4));
    }

    @Test
    public void launcherShowsTheServerApiUrl() throws Exception {
        assertEquals(DEFAULT_API_URL, launch());
        // Drains the refresh started by the first launch, so the second launch is expected to show
        // the record's URL.
        finishRefreshes();
        assertEquals(DNS_API_URL, launch());
    }
}
