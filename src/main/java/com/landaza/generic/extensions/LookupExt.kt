package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

// dnsjava can't read an Android device's DNS servers: asks those of the active network, over TCP
fun Lookup.prepare(context: Context) {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network or no link properties, dnsjava keeps its default resolver; an empty
    // server list does the same.
    val servers = cm.getLinkProperties(cm.activeNetwork)?.dnsServers ?: return
    if (servers.isEmpty()) return
    setResolver(ExtendedResolver(servers.map { SimpleResolver(it) }).apply { setTCP(true) })
}
