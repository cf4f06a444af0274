// Stand-in for the app's backend server: what it stores (accounts, sign-in tokens, devices, synced
// entities and images, feedback), in memory and optionally in a JSON file.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Store {

    /** UserDTO.status values. */
    static final int WAITING_ACTIVATION = 0, ACTIVE = 1, CLOSED = 3;

    static final class Account {
        String guid;
        String username;
        String password;
        int status;
        /** The UserDTO fields as the app sent them, password left out. */
        JsonObject profile = new JsonObject();
    }

    /** One synced entity (or its deletion) under its DTO name and guid. */
    static final class Record {
        String dto;
        String guid;
        /** "u:"+userGuid, "m:"+menuGuid or "b:"+businessGuid: whose data this is. */
        String scope;
        JsonObject data;
        boolean deleted;
        /** Server time of the last change, compared with the device's *LastSyncTs. */
        long changedAt;
        /** deviceUUID that made the last change. */
        String writer;
    }

    Map<String, Account> accounts = new LinkedHashMap<>();
    /** sign-in token (the JWT string) -> account key */
    Map<String, String> tokens = new LinkedHashMap<>();
    /** deviceUUID -> last DeviceDTO it sent */
    Map<String, JsonObject> devices = new LinkedHashMap<>();
    /** dto + ":" + guid -> record */
    Map<String, Record> records = new LinkedHashMap<>();
    List<JsonObject> feedback = new ArrayList<>();

    private transient File file;

    static String key(String username) {
        return username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
    }

    Account account(String username) {
        return accounts.get(key(username));
    }

    Account accountByGuid(String guid) {
        for (Account a : accounts.values()) {
            if (a.guid.equals(guid)) {
                return a;
            }
        }
        return null;
    }

    Account accountByToken(String token) {
        String k = token == null ? null : tokens.get(token);
        return k == null ? null : accounts.get(k);
    }

    void dropTokens(Account account) {
        tokens.values().removeIf(k -> k.equals(key(account.username)));
    }

    Record record(String dto, String guid) {
        return records.get(dto + ":" + guid);
    }

    void put(Record r) {
        records.put(r.dto + ":" + r.guid, r);
    }

    /** Opens the JSON file (if any) and reads what it holds; a missing file starts empty. */
    static Store open(String path) throws IOException {
        Store store = new Store();
        if (path != null && !path.trim().isEmpty()) {
            File f = new File(path.trim());
            if (f.isFile()) {
                try (Reader in = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
                    store = new Gson().fromJson(in, Store.class);
                }
            }
            store.file = f;
        }
        return store;
    }

    /** Writes everything to the JSON file; does nothing when the store lives in memory only. */
    void save() {
        if (file == null) {
            return;
        }
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Gson().toJson(this, out);
        } catch (IOException e) {
            System.err.println("[backend] cannot write " + file + ": " + e);
        }
    }
}
