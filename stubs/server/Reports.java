// Stand-in for the app's backend server: the sales reports page that ReportLauncher opens for a
// device token, built from the orders the devices synced, with a CSV file to download.
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Reports {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);

    private final Store store;
    private final SecureRandom random = new SecureRandom();
    /** download id -> user guid, for the links of the pages already served */
    private final Map<String, String> downloads = new ConcurrentHashMap<>();

    Reports(Store store) {
        this.store = store;
    }

    /**
     * The page for ?r=report/index&token=T, where T is StringDecoder.encode(JSON {"DeviceDTO":[device]}).
     * Returns null when the token names no known user.
     */
    String page(String token) {
        String userGuid;
        try {
            JsonObject data = JsonParser.parseString(new String(WireCipher.decode(token), StandardCharsets.UTF_8)).getAsJsonObject();
            userGuid = Portal.str(data.getAsJsonArray("DeviceDTO").get(0).getAsJsonObject(), "userGuid");
        } catch (RuntimeException e) {
            return null;
        }
        StringBuilder html = new StringBuilder();
        String id;
        synchronized (store) {
            Store.Account a = userGuid == null ? null : store.accountByGuid(userGuid);
            if (a == null || a.status != Store.ACTIVE) {
                return null;
            }
            byte[] b = new byte[12];
            random.nextBytes(b);
            id = WireCipher.encode(b);
            downloads.put(id, a.guid);
            html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sales reports</title></head><body>")
                    .append("<h1>Sales reports</h1><p>").append(esc(a.username)).append("</p>");
            List<String[]> rows = rows(a.guid);
            html.append("<table border=\"1\"><tr><th>Business</th><th>Date</th><th>Table</th><th>Status</th>"
                    + "<th>Guests</th><th>Amount</th></tr>");
            double total = 0;
            for (String[] row : rows) {
                html.append("<tr>");
                for (String cell : row) {
                    html.append("<td>").append(esc(cell)).append("</td>");
                }
                html.append("</tr>");
                total += Double.parseDouble(row[5]);
            }
            html.append("</table><p>Orders: ").append(rows.size()).append(" &mdash; total: ")
                    .append(String.format(Locale.ROOT, "%.2f", total)).append("</p>");
        }
        html.append("<p><a href=\"/yiimdreports/download/").append(id).append("/sales_report.csv\">Download (CSV)</a></p>")
                .append("</body></html>");
        return html.toString();
    }

    /** The CSV file of a page's download link, or null for an unknown link. */
    byte[] csv(String id) {
        String userGuid = id == null ? null : downloads.get(id);
        if (userGuid == null) {
            return null;
        }
        StringBuilder csv = new StringBuilder("business,date,table,status,guests,amount\n");
        synchronized (store) {
            for (String[] row : rows(userGuid)) {
                for (int i = 0; i < row.length; i++) {
                    csv.append(i > 0 ? "," : "").append('"').append(row[i].replace("\"", "\"\"")).append('"');
                }
                csv.append('\n');
            }
        }
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** One row per order of the user's businesses: business, date, table, status, guests, amount. */
    private List<String[]> rows(String userGuid) {
        List<String[]> rows = new ArrayList<>();
        for (Store.Record business : store.records.values()) {
            if (!business.dto.equals("BusinessDTO") || business.deleted || !business.scope.equals("u:" + userGuid)) {
                continue;
            }
            for (Store.Record order : store.records.values()) {
                if (!order.dto.equals("OrderDTO") || order.deleted || !order.scope.equals("b:" + business.guid)) {
                    continue;
                }
                JsonObject o = order.data;
                Store.Record table = store.record("TableDTO", Portal.str(o, "tableGuid"));
                String created = Portal.str(o, "creationDate");
                rows.add(new String[]{
                        text(Portal.str(business.data, "name")),
                        created == null ? "" : DATE.format(Instant.ofEpochMilli((long) Double.parseDouble(created))),
                        table == null ? "" : text(Portal.str(table.data, "name")),
                        text(Portal.str(o, "status")),
                        text(Portal.str(o, "guestsQuantity")),
                        String.format(Locale.ROOT, "%.2f", Double.parseDouble(Portal.str(o, "amount") == null ? "0" : Portal.str(o, "amount")))});
            }
        }
        return rows;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
