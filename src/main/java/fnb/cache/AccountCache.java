/*
 * Keeps the accounts the server sends in memory, keyed by id in the order they first arrived, and
 * saves each one to the ACCOUNTS store as well. handleAccount saves an account, then records it,
 * and returns an update event. load fills the map again from that store.
 */
package fnb.cache;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.entity.WebTouchListener;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;
import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.Event;

/**
 * The accounts the server sends, by id, kept on the device too.
 */
public class AccountCache {

    private final FNBZone zone;
    private final Map<String, WebTouchListener> accounts = new LinkedHashMap<String, WebTouchListener>();

    public AccountCache(FNBZone zone) {
        this.zone = zone;
    }

    public Event handleAccount(WebTouchListener account) {
        // An account with no id is keyed under "", so each such account replaces the one before
        // it.
        String id = account.getAttribute("id", "");
        new CacheStore(zone).save(CacheType.ACCOUNTS, id, account);
        synchronized (this) {
            accounts.put(id, account);
        }
        // The returned event is DM_UPDATED, carrying the account's type under "type".
        return new Event(BroadcastActions.DM_UPDATED).withExtra("type", account.getType());
    }

    public void load(Context context) {
        for (XmlTag tag : new CacheStore(context).load(CacheType.ACCOUNTS)) {
            WebTouchListener account = new WebTouchListener(tag.getAttributes());
            synchronized (this) {
                // Putting an id that is already in the LinkedHashMap replaces the value but keeps
                // the id's first position.
                accounts.put(account.getAttribute("id", ""), account);
            }
        }
    }
}
