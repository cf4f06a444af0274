// Stand-in for the app's backend server: the pages under menudroid/res/pages/ that the app's strings
// and screens open: help (help_resource_url; with tipId, one tip), tips (intro_resource_url), the
// privacy policy (privacy_policy_resource_url) and the map page of a business.
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

final class Pages {

    private static final String[] TIPS = {
            "Swipe between the categories of the catalogue, or search it from the toolbar.",
            "Long-press an item of an order to change its modifiers, quantity or status.",
            "Staff and kitchen monitors follow the orders of each table as they change.",
            "Sign in and synchronise to share the catalogue and the orders between devices.",
            "The business profile holds your address and location: guests find you on the map."};

    private Pages() {
    }

    /** The page called name (help, intro, privacy, map) for a raw query; null when the map names no business held. */
    static String page(Store store, String name, String rawQuery) {
        switch (name) {
            case "help":
                String tipId = BackendServer.query(rawQuery, "tipId");
                if (tipId != null && tipId.matches("\\d+")) {
                    int n = Integer.parseInt(tipId);
                    return html("Tip " + n, "<p>" + TIPS[(n + TIPS.length - 1) % TIPS.length] + "</p>");
                }
                return html("Help", "<p>Browse the catalogue by category, take orders at the tables, follow them on"
                        + " the staff and kitchen monitors, print or share them, and keep the business profile up to"
                        + " date. Signed-in devices synchronise their catalogue and orders with this server.</p>");
            case "intro":
                StringBuilder list = new StringBuilder("<ol>");
                for (String tip : TIPS) {
                    list.append("<li>").append(tip).append("</li>");
                }
                return html("Tips", list.append("</ol>").toString());
            case "privacy":
                return html("Privacy policy", "<p>This server keeps the accounts, devices, catalogues, orders and"
                        + " feedback that the app sends it, to synchronise them between the account's devices. Nothing"
                        + " is shared with others.</p>");
            default:
                return map(store, rawQuery);
        }
    }

    /**
     * ?uguid=U&bguid=B: the business B of user U as synced here; ?business=X: the business the
     * editor sends, StringDecoder-encoded JSON (JsonHelper.toJson).
     */
    private static String map(Store store, String rawQuery) {
        JsonObject b = null;
        String business = BackendServer.query(rawQuery, "business");
        if (business != null) {
            b = JsonParser.parseString(new String(WireCipher.decode(business), StandardCharsets.UTF_8)).getAsJsonObject();
        } else {
            synchronized (store) {
                Store.Record r = store.record("BusinessDTO", String.valueOf(BackendServer.query(rawQuery, "bguid")));
                if (r != null && !r.deleted && r.scope.equals("u:" + BackendServer.query(rawQuery, "uguid"))) {
                    b = r.data;
                }
            }
        }
        if (b == null) {
            return null;
        }
        StringBuilder address = new StringBuilder();
        for (String key : new String[] {"address", "postalCode", "city", "state", "country"}) {
            String part = Portal.str(b, key);
            if (!Portal.blank(part)) {
                address.append(address.length() > 0 ? ", " : "").append(Reports.esc(part));
            }
        }
        String name = Portal.blank(Portal.str(b, "name")) ? "Business" : Reports.esc(Portal.str(b, "name"));
        return html(name, "<p>" + address + "</p><p>" + Portal.str(b, "lat") + ", " + Portal.str(b, "lng") + "</p>");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }
}
