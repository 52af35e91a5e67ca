/*
 * Resolves named service URLs for the app, starting from built-in defaults held in a static map
 * and refreshed from DNS TXT records. Callers get the singleton through getInstance, which loads
 * the defaults once, then call findUrlFromDns with a key. A cached value is returned at once, and
 * a background TXT lookup then runs. Each lookup result is parsed into key/value pairs that update
 * the shared cache. The callback fires only when no cached value was already delivered.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;

public class DnsManager {

    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";

    public static final String SERVER_API_URL = "serverAPIUrl";


    public static final String SERVER_URL = "serverUrl";

    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";

    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";

    public static final String MEY_CLUB_URL = "meyclubUrl";

    public static final String MY_ACCOUNT_URL = "myAccountUrl";

    /**
     * Number of extra attempts after the first, so a failing lookup runs at most 11 times.
     */
    private static final int retryCount = 10;

    static private DnsManager instance = null;

    /**
     * Shared by every call and only ever added to by updateCache, so a key found once keeps its
     * last non-empty value.
     */
    private static Map<String, String> cache = new HashMap<>();

    private DnsManager(){   }

    /**
     * The defaults are loaded only when the instance is first created, so findUrlFromDns sees them
     * only after getInstance has run.
     */
    public static DnsManager getInstance(){
        if (null == instance) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    // DNS


    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback){
        // Records whether the caller already got a cached value, so the DNS result below only
        // refreshes the cache instead of calling the callback a second time.
        Boolean completionCalled = false;
        if (!TextUtils.isEmpty(cache.get(urlKey))) {
            completionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        }
        final Boolean finalCompletionCalled = completionCalled;

        RefreshDnsCallback refreshCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> dnsDict) {
                // A key that is absent or has an empty value counts as missing, e.g. a record
                // "serverUrl" with no '|' parses to an empty value and lands here.
                if (!dnsDict.containsKey(urlKey) || TextUtils.isEmpty(dnsDict.get(urlKey))) {
                    if (!finalCompletionCalled) {
                        // The error code tells the two failures apart: -2 when the device is
                        // online but DNS lacks the key, -1 when there is no connection.
                        if (NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, urlKey, "config.dns-urls.example"), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                } else {
                    // The whole parsed map is merged, not just the requested key, so one lookup
                    // refreshes every URL it returned.
                    updateCache(dnsDict);
                    if (!finalCompletionCalled) {
                        callback.onUrlFound(dnsDict.get(urlKey));
                    }
                }
            }
        };

        // The lookup runs off the main thread, and the callback is reached from onPostExecute,
        // which AsyncTask runs on the main thread.
        new DnsSpotifyAsyncTask(refreshCallback).execute(new Pair<Context, String>(context, "config.dns-urls.example"));


    }



    private static void addDefaultUrlsToCache() {
        Map<String, String> tmpDico = new HashMap<>();
        if (!TextUtils.isEmpty("https://www.works-council.example/login_site.php#creation?webViewMode=1"))
            tmpDico.put(ACCOUNT_CREATION_URL, "https://www.works-council.example/login_site.php#creation?webViewMode=1");
        if (!TextUtils.isEmpty("https://www.works-council.example/gestion/api/v1"))
            tmpDico.put(SERVER_API_URL, "https://www.works-council.example/gestion/api/v1");
        if (!TextUtils.isEmpty("https://www.works-council.example/"))
            tmpDico.put(SERVER_URL, "https://www.works-council.example/");
        if (!TextUtils.isEmpty("https://www.works-council.example/gestion/api/v1.1"))
            tmpDico.put(SERVER_API_URL_ANONYMOUS, "https://www.works-council.example/gestion/api/v1.1");
        if (!TextUtils.isEmpty("https://www.works-council.example/oublie_login.php?webViewMode=1"))
            tmpDico.put(FORGET_PASSWORD_URL, "https://www.works-council.example/oublie_login.php?webViewMode=1");
        if (!TextUtils.isEmpty("https://www.works-council.example/meyclub_autoconnect.php"))
            tmpDico.put(MEY_CLUB_URL, "https://www.works-council.example/meyclub_autoconnect.php");
        if (!TextUtils.isEmpty("https://www.works-council.example/page.php?id=-200"))
            tmpDico.put(MY_ACCOUNT_URL, "https://www.works-council.example/page.php?id=-200");
        updateCache(tmpDico);
    }

    /**
     * Later values overwrite earlier ones for the same key. Keys missing from the new map keep
     * their old values.
     */
    private static void updateCache(Map<String, String> dnsDict){
        cache.putAll(dnsDict);
    }



    // Async Task

    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {
        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            // A missing query name yields an empty map, which findUrlFromDns reports as a missing
            // key.
            if (params[0].second == null)
                return new HashMap<>();

            List<String> records = lookupForTXT(params[0].first, params[0].second, retryCount);
            if (records == null)
                return new HashMap<>();

            // Each TXT record is expected as "key|value"
            Map<String, String> dicoNewUrl = new HashMap<>();
            for (String record : records )
            {
                // rdataToString wraps TXT strings in double quotes, so they are removed before
                // splitting.
                String tmpStr = record.replace("\"", "");

                String[] tmpTable = tmpStr.split("\\|");


                if (tmpTable.length < 1){
                    Log.e("DNS", "Incorrect record format : " + record);
                    continue;
                }else if (tmpTable.length < 2){
                    dicoNewUrl.put(tmpTable[0], "");
                } else {
                    dicoNewUrl.put(tmpTable[0], tmpTable[1]);
                }
            }

            return dicoNewUrl;
        }

        @Override
        protected void onPostExecute(Map<String, String> dnsDict) {
            super.onPostExecute(dnsDict);
            mRefreshDnsCallback.onRefreshFinished(dnsDict);
        }


        /**
         * Returns null only for a too-short query. Otherwise it returns the TXT strings found, or
         * an empty list once all retries are used up.
         */
        private List<String> lookupForTXT(Context context, String query, int retryCount) {
            Log.i("DNS", "performLookup for " + query);

            if (query.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }
            List<String> results = new ArrayList<>();
            // A fresh cache per attempt, cleared afterwards, keeps a failed or stale answer from
            // being reused by the retry.
            Cache dnsCache = new org.xbill.DNS.Cache();

            try {
                Lookup lookup = new Lookup(query, org.xbill.DNS.Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                // The query is sent over TCP rather than UDP.
                resolver.setTCP(true);
                lookup.setCache(dnsCache);
                lookup.setResolver(resolver);
                LookupExtKt.prepare(lookup, context);
                Record[] records = lookup.run();
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record record : records) {
                        Log.i("DNS", record.rdataToString());
                        results.add(record.rdataToString());
                    }
                }
            } catch (TextParseException tpe) {
                Log.i("DNS", "TextParseException: " + tpe.toString());
            } catch (UnknownHostException uhe) {
                Log.i("DNS", "Resolver not found: " + uhe.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            dnsCache.clearCache();
            // The retry is recursive with one less attempt each time, e.g. 10 goes down to 0 over
            // 11 total lookups.
            if (results.isEmpty() && retryCount > 0) {
                return lookupForTXT(context, query, retryCount - 1);
            }
            return results;
        }
    }

}
