// Stand-in for the app's backend server: the messages the app posts to menudroid/dataportal.php
// (MessageDTO as JSON), answered from what the store holds, in the shapes ServerApi and SyncManager read.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

final class Portal {

    // MessageDTO.MessageTypeEnum ordinals
    static final int LOGIN = 1, LOGOUT = 2, CREATE_USER = 3, ACTIVATE_USER = 4, RE_ACTIVATE_USER = 5,
            MODIFY_USER = 7, SYNCHRONIZE_USER = 8, SYNCHRONIZE_ENTITY_IMAGE = 11, ERROR = 12,
            GET_ENTITIES = 14, FEEDBACK = 18, GET_USER_DEVICE_DATA = 20, CLOSE_ACCOUNT = 23;
    // MessageDTO.ErrorCodeEnum values
    static final int UNKNOWN = 1, USER_DOES_NOT_EXIST = 2, AUTHENTICATION_ERROR = 10, INVALID_TOKEN = 14;

    static final String IMAGE = "EntityImageDTO";
    /** The sync groups of the app: SignInManager, MenuManager and BusinessManager.getSyncEntityClasses. */
    private static final List<String> MENU_GROUP = List.of("ProductDTO", "FolderDTO");
    private static final List<String> BUSINESS_GROUP = List.of("TableDTO", "OrderDTO", "OrderItemDTO");
    private static final String[] LICENSE_LISTS = {"USER_LICENSES", "DEVICE_LICENSES", "COMPILATION_LICENSES"};

    /** A refusal sent back as an ERROR message with one of the app's error codes. */
    static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Store store;
    private final WireCipher cipher;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    /** deviceUUID -> entities the first SYNCHRONIZE_USER round sent; the second round reports them as changes. */
    private final Map<String, Integer> sentInFirstRound = new HashMap<>();
    /**
     * deviceUUID -> server time of its last first round. The device stamps its *LastSyncTs with its
     * own clock after the second round, so changes made by others in between are sent again.
     */
    private final Map<String, Long> firstRoundAt = new HashMap<>();

    /** The reports backend this server serves, sent as the YII_BACKEND entry of the server list. */
    String reportsUrl;

    Portal(Store store, WireCipher cipher) {
        this.store = store;
        this.cipher = cipher;
    }

    /** Answers one request (the JSON of a MessageDTO) with the JSON of the reply; never throws. */
    String answer(String body) {
        JsonObject reply;
        synchronized (store) {
            try {
                JsonObject msg = JsonParser.parseString(body).getAsJsonObject();
                reply = handle(msg.get("type").getAsInt(), new Request(msg));
                store.save();
            } catch (Refusal r) {
                reply = message(ERROR, new JsonPrimitive(r.getMessage()));
                reply.addProperty("errorCode", r.code);
            } catch (RuntimeException e) {
                reply = message(ERROR, new JsonPrimitive("The server could not read the request: " + e.getMessage()));
                reply.addProperty("errorCode", UNKNOWN);
            }
        }
        return gson.toJson(reply);
    }

    /** The request's content: JWT, decrypted PARAMETERS (always holding DEVICE), ENTITIES, DELETED_ENTITIES. */
    private final class Request {
        final JsonObject content;
        final JsonObject params;
        final String jwt;
        final JsonObject device;

        Request(JsonObject msg) throws Refusal {
            content = orEmpty(obj(msg, "content"));
            jwt = str(content, "JWT");
            JsonObject p = orEmpty(obj(content, "PARAMETERS"));
            String encrypted = str(p, "ENCRYPTED_DATA");
            if (encrypted != null) {
                try {
                    p = JsonParser.parseString(cipher.decrypt(encrypted)).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new Refusal(UNKNOWN, "The request parameters cannot be read (keys differ?)");
                }
            }
            params = p;
            device = orEmpty(first(params, "DEVICE", "DeviceDTO"));
        }

        JsonObject entity(String dto) {
            return first(params, "ENTITY", dto);
        }

        String deviceId() {
            String id = str(device, "deviceUUID");
            return id == null ? "" : id;
        }
    }

    private JsonObject handle(int type, Request rq) throws Refusal {
        switch (type) {
            case LOGIN:
                return login(rq);
            case GET_USER_DEVICE_DATA:
                return message(type, sessionData(signedIn(rq), rq.device));
            case CREATE_USER:
                return createUser(rq);
            case ACTIVATE_USER:
                return activateUser(rq);
            case RE_ACTIVATE_USER:
                return reactivateUser(rq);
            case MODIFY_USER:
                return modifyUser(rq);
            case FEEDBACK:
                return feedback(rq);
            case LOGOUT:
                store.tokens.remove(rq.jwt == null ? "" : rq.jwt);
                return message(type, new JsonPrimitive("Signed out"));
            case CLOSE_ACCOUNT: {
                Store.Account a = signedIn(rq);
                a.status = Store.CLOSED;
                store.dropTokens(a);
                log("account " + a.username + " closed");
                return message(type, new JsonPrimitive("The account " + a.username + " has been closed."));
            }
            case SYNCHRONIZE_USER:
                return syncUser(rq);
            case SYNCHRONIZE_ENTITY_IMAGE:
                return syncImage(rq);
            case GET_ENTITIES:
                return getEntities(rq);
            default:
                throw new Refusal(UNKNOWN, "Message type " + type + " is not served by this server");
        }
    }

    // ---- accounts -------------------------------------------------------------------------------

    private JsonObject login(Request rq) throws Refusal {
        JsonObject u = orEmpty(rq.entity("UserDTO"));
        Store.Account a = store.account(str(u, "username"));
        if (a == null) {
            throw new Refusal(USER_DOES_NOT_EXIST, "Unknown user: " + str(u, "username"));
        }
        if (!Objects.equals(a.password, str(u, "password"))) {
            throw new Refusal(AUTHENTICATION_ERROR, "Wrong password for " + a.username);
        }
        String jwt = token(32);
        store.tokens.put(jwt, Store.key(a.username));
        JsonObject c = sessionData(a, rq.device);
        c.addProperty("JWT", jwt);
        c.addProperty("AUTH_TYPE", 1); // TokenDTO.AuthenticationTypeEnum.NORMAL
        return message(LOGIN, c);
    }

    /** The user, the device and the licence lists, encrypted; the licence lists are always empty. */
    private JsonObject sessionData(Store.Account a, JsonObject device) {
        rememberDevice(device);
        JsonObject c = new JsonObject();
        c.addProperty("ENTITY", cipher.encrypt(gson.toJson(userDto(a))));
        c.addProperty("DEVICE", cipher.encrypt(gson.toJson(device)));
        for (String list : LICENSE_LISTS) {
            c.addProperty(list, cipher.encrypt("[]"));
        }
        if (reportsUrl != null) {
            c.addProperty("SERVERS", cipher.encrypt("[{\"type\":4,\"url\":\"" + reportsUrl + "\"}]"));
        }
        return c;
    }

    private JsonObject createUser(Request rq) throws Refusal {
        JsonObject u = orEmpty(rq.entity("UserDTO"));
        String username = str(u, "username");
        if (blank(username)) {
            throw new Refusal(UNKNOWN, "A user name is required");
        }
        if (store.account(username) != null) {
            throw new Refusal(UNKNOWN, "The user " + username + " already exists");
        }
        Store.Account a = new Store.Account();
        a.username = username.trim();
        a.guid = blank(str(u, "guid")) ? UUID.randomUUID().toString() : str(u, "guid");
        a.status = Store.WAITING_ACTIVATION;
        a.password = blank(str(u, "password")) ? token(8) : str(u, "password");
        copyProfile(u, a.profile);
        store.accounts.put(Store.key(username), a);
        log("new account " + a.username + " waits for activation; its password is: " + a.password);
        return message(CREATE_USER, new JsonPrimitive("The password was sent to " + a.username));
    }

    /** Sets the new password and secret question of the signed-in user waiting for activation. */
    private JsonObject activateUser(Request rq) throws Refusal {
        JsonObject u = orEmpty(rq.entity("UserDTO"));
        Store.Account a = signedIn(rq);
        if (!Store.key(a.username).equals(Store.key(str(u, "username")))) {
            throw new Refusal(AUTHENTICATION_ERROR, "The session belongs to another user");
        }
        if (a.status == Store.CLOSED) {
            throw new Refusal(AUTHENTICATION_ERROR, "The account " + a.username + " is closed");
        }
        if (blank(str(u, "password"))) {
            throw new Refusal(UNKNOWN, "A new password is required");
        }
        a.password = str(u, "password");
        a.status = Store.ACTIVE;
        copyProfile(u, a.profile);
        log("account " + a.username + " activated");
        return message(ACTIVATE_USER, new JsonPrimitive("The account " + a.username + " is active"));
    }

    /** Password recovery: a new password (the one the app generated) and activation again. */
    private JsonObject reactivateUser(Request rq) throws Refusal {
        JsonObject u = orEmpty(rq.entity("UserDTO"));
        Store.Account a = store.account(str(u, "username"));
        if (a == null || a.status == Store.CLOSED) {
            throw new Refusal(USER_DOES_NOT_EXIST, "Unknown user: " + str(u, "username"));
        }
        a.password = blank(str(u, "password")) ? token(8) : str(u, "password");
        a.status = Store.WAITING_ACTIVATION;
        store.dropTokens(a);
        log("account " + a.username + " waits for activation again; its password is: " + a.password);
        return message(RE_ACTIVATE_USER, new JsonPrimitive("A new password was sent to " + a.username
                + ". Sign in with it to choose your own."));
    }

    private JsonObject modifyUser(Request rq) throws Refusal {
        Store.Account a = signedIn(rq);
        JsonObject u = orEmpty(rq.entity("UserDTO"));
        copyProfile(u, a.profile);
        if (!blank(str(u, "password"))) {
            a.password = str(u, "password");
        }
        return message(MODIFY_USER, new JsonPrimitive("The profile of " + a.username + " was saved"));
    }

    private JsonObject feedback(Request rq) {
        JsonObject f = new JsonObject();
        f.addProperty("username", str(orEmpty(rq.entity("UserDTO")), "username"));
        f.addProperty("subject", str(rq.params, "SUBJECT"));
        f.addProperty("message", str(rq.params, "MESSAGE"));
        f.addProperty("receivedAt", System.currentTimeMillis());
        store.feedback.add(f);
        log("feedback from " + str(f, "username") + ": " + str(f, "subject"));
        return message(FEEDBACK, new JsonPrimitive("Thank you"));
    }

    private Store.Account signedIn(Request rq) throws Refusal {
        Store.Account a = store.accountByToken(rq.jwt);
        if (a == null) {
            throw new Refusal(INVALID_TOKEN, "The session is no longer valid: please sign in again");
        }
        return a;
    }

    private Store.Account activeUser(Request rq) throws Refusal {
        Store.Account a = signedIn(rq);
        if (a.status != Store.ACTIVE) {
            throw new Refusal(AUTHENTICATION_ERROR, "The account " + a.username + " is not active");
        }
        return a;
    }

    private JsonObject userDto(Store.Account a) {
        JsonObject u = a.profile.deepCopy();
        u.addProperty("guid", a.guid);
        u.addProperty("username", a.username);
        u.addProperty("status", a.status);
        u.addProperty("isDeleted", 0);
        return u;
    }

    /** Profile fields from a UserDTO; identity, status and password are the server's own. */
    private static void copyProfile(JsonObject from, JsonObject to) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            if (!List.of("guid", "username", "password", "status", "id", "isDeleted").contains(e.getKey())) {
                to.add(e.getKey(), e.getValue());
            }
        }
    }

    private void rememberDevice(JsonObject device) {
        String id = str(device, "deviceUUID");
        if (!blank(id)) {
            store.devices.put(id, device.deepCopy());
        }
    }

    // ---- synchronisation ------------------------------------------------------------------------

    /**
     * Round 1 (REQUEST): what changed on the server since the device's last sync, per fetched group.
     * Round 2 (RESPONSE): stores the device's changes and deletions.
     */
    private JsonObject syncUser(Request rq) throws Refusal {
        Store.Account a = activeUser(rq);
        rememberDevice(rq.device);
        JsonObject p = new JsonObject();
        if (rq.params.has("RESPONSE")) {
            int stored = storePushed(a, rq, "ENTITIES", false) + storePushed(a, rq, "DELETED_ENTITIES", true);
            Integer sent = sentInFirstRound.remove(rq.deviceId());
            for (String code : new String[]{"USEC", "CSEC", "BSEC"}) {
                p.add(code, rq.params.has(code) ? rq.params.get(code) : new JsonPrimitive(0));
                String text = code.substring(0, 2) + "EM";
                if (rq.params.has(text)) {
                    p.add(text, rq.params.get(text));
                }
            }
            p.addProperty("SYNCHRONIZATION_WITH_CHANGES", stored + (sent == null ? 0 : sent) > 0 ? 1.0 : 0.0);
            return message(SYNCHRONIZE_USER, syncContent(p, rq));
        }
        JsonObject entities = new JsonObject();
        JsonObject deleted = new JsonObject();
        String menu = str(rq.device, "menuGuid");
        String business = str(rq.device, "businessGuid");
        int n = 0;
        if (flag(rq.params, "USDI")) {
            n += collect("u:" + a.guid, null, since(rq, "userLastSyncTs"), rq, entities, deleted);
        }
        if (flag(rq.params, "CSDI") && !blank(menu)) {
            n += collect("m:" + menu, null, since(rq, "menuLastSyncTs"), rq, entities, deleted);
        }
        if (flag(rq.params, "BSDI") && !blank(business)) {
            n += collect("b:" + business, null, since(rq, "businessLastSyncTs"), rq, entities, deleted);
        }
        if (flag(rq.params, "USDI") || flag(rq.params, "CSDI")) {
            n += collect("u:" + a.guid, IMAGE, since(rq, "imagesLastSyncTs"), rq, entities, deleted);
            n += addReferencedImages(entities);
        }
        sentInFirstRound.put(rq.deviceId(), n);
        firstRoundAt.put(rq.deviceId(), System.currentTimeMillis());
        p.addProperty("REQUEST", "ALL_UPDATED_ENTITIES");
        for (String code : new String[]{"USEC", "CSEC", "BSEC"}) {
            p.addProperty(code, 0);
            p.addProperty(code.substring(0, 2) + "EM", "");
        }
        p.addProperty("DEVICE", cipher.encrypt(gson.toJson(rq.device)));
        JsonObject c = syncContent(p, rq);
        c.add("ENTITIES", entities);
        c.add("DELETED_ENTITIES", deleted);
        c.addProperty("BUSINESS_LICENSES", cipher.encrypt("[]"));
        return message(SYNCHRONIZE_USER, c);
    }

    /** Round 1 asks for the image named in ENTITY; round 2 stores it (bytes included) or its deletion. */
    private JsonObject syncImage(Request rq) throws Refusal {
        Store.Account a = activeUser(rq);
        rememberDevice(rq.device);
        JsonObject p = new JsonObject();
        if (rq.params.has("RESPONSE")) {
            int stored = storePushed(a, rq, "ENTITIES", false) + storePushed(a, rq, "DELETED_ENTITIES", true);
            p.addProperty("SYNCHRONIZATION_WITH_CHANGES", stored > 0 ? 1.0 : 0.0);
        } else {
            p.addProperty("REQUEST", rq.entity(IMAGE) != null ? "UPDATED_ENTITY" : "NOTHING");
        }
        return message(SYNCHRONIZE_ENTITY_IMAGE, syncContent(p, rq));
    }

    /** The stored copies of the entities the device asks for by guid (rows it only knows by reference). */
    private JsonObject getEntities(Request rq) throws Refusal {
        Store.Account a = activeUser(rq);
        JsonObject entities = new JsonObject();
        JsonObject deleted = new JsonObject();
        JsonObject asked = orEmpty(obj(rq.content, "ENTITIES"));
        for (Map.Entry<String, JsonElement> list : asked.entrySet()) {
            for (JsonElement e : list.getValue().getAsJsonArray()) {
                Store.Record r = store.record(list.getKey(), str(e.getAsJsonObject(), "guid"));
                if (r != null && r.data != null && (!r.scope.startsWith("u:") || r.scope.equals("u:" + a.guid))) {
                    add(r.deleted ? deleted : entities, r);
                }
            }
        }
        JsonObject c = new JsonObject();
        c.add("PARAMETERS", new JsonObject());
        c.add("ENTITIES", entities);
        c.add("DELETED_ENTITIES", deleted);
        return message(GET_ENTITIES, c);
    }

    /** Stores the lists of ENTITIES or DELETED_ENTITIES of a request; returns how many it stored. */
    private int storePushed(Store.Account a, Request rq, String key, boolean deletions) {
        JsonObject lists = obj(rq.content, key);
        int n = 0;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, JsonElement> list : orEmpty(lists).entrySet()) {
            if (!list.getValue().isJsonArray()) {
                continue;
            }
            for (JsonElement e : list.getValue().getAsJsonArray()) {
                JsonObject dto = e.getAsJsonObject();
                String guid = str(dto, "guid");
                if (blank(guid)) {
                    continue;
                }
                boolean deleted = deletions || "1".equals(str(dto, "isDeleted"));
                Store.Record r = store.record(list.getKey(), guid);
                if (r == null) {
                    r = new Store.Record();
                    r.dto = list.getKey();
                    r.guid = guid;
                    r.scope = scopeOf(list.getKey(), a, rq.device);
                }
                if (!deleted || r.data == null) {
                    r.data = dto; // a deletion keeps the last full copy
                }
                r.deleted = deleted;
                r.changedAt = now;
                r.writer = rq.deviceId();
                store.put(r);
                n++;
            }
        }
        return n;
    }

    private static String scopeOf(String dto, Store.Account a, JsonObject device) {
        if (MENU_GROUP.contains(dto)) {
            return "m:" + Objects.toString(str(device, "menuGuid"), "");
        } else if (BUSINESS_GROUP.contains(dto)) {
            return "b:" + Objects.toString(str(device, "businessGuid"), "");
        }
        return "u:" + a.guid; // BusinessDTO, MenuDTO (the user group), EntityImageDTO
    }

    /**
     * Adds the records of a scope changed after `since` (images only when dto is IMAGE, else all
     * but images). Changes the device made itself are skipped, unless it starts from zero.
     */
    private int collect(String scope, String dto, long since, Request rq, JsonObject entities, JsonObject deleted) {
        int n = 0;
        for (Store.Record r : store.records.values()) {
            if (r.scope.equals(scope) && (IMAGE.equals(dto) == IMAGE.equals(r.dto)) && r.changedAt > since
                    && !(since > 0 && rq.deviceId().equals(r.writer)) && (!r.deleted || since > 0)) {
                add(r.deleted ? deleted : entities, r);
                n++;
            }
        }
        return n;
    }

    /** Images that the entities being sent point to (imageGuid, iconImageGuid, bgImageGuid...). */
    private int addReferencedImages(JsonObject entities) {
        List<String> guids = new ArrayList<>();
        for (Map.Entry<String, JsonElement> list : entities.entrySet()) {
            for (JsonElement e : list.getValue().getAsJsonArray()) {
                for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                    if (f.getKey().toLowerCase().endsWith("imageguid") && f.getValue().isJsonPrimitive()) {
                        guids.add(f.getValue().getAsString());
                    }
                }
            }
        }
        JsonArray images = entities.has(IMAGE) ? entities.getAsJsonArray(IMAGE) : new JsonArray();
        int n = 0;
        for (String guid : guids) {
            Store.Record r = store.record(IMAGE, guid);
            boolean present = false;
            for (JsonElement e : images) {
                present |= guid.equals(str(e.getAsJsonObject(), "guid"));
            }
            if (r != null && !r.deleted && !present) {
                add(entities, r);
                n++;
            }
        }
        return n;
    }

    /** Adds a copy of the record to the list of its DTO; image bytes stay on the server (served by URL). */
    private static void add(JsonObject lists, Store.Record r) {
        JsonObject copy = r.data.deepCopy();
        copy.remove("croppedImageBytes");
        copy.remove("sourceImageBytes");
        if (r.deleted) {
            copy.addProperty("isDeleted", 1);
        }
        if (!lists.has(r.dto)) {
            lists.add(r.dto, new JsonArray());
        }
        lists.getAsJsonArray(r.dto).add(copy);
    }

    /** Timestamps go as text: the app reads them with Long.parseLong(value.toString()). */
    private static JsonObject syncContent(JsonObject p, Request rq) {
        long now = System.currentTimeMillis();
        String deviceTime = str(rq.params, "SYNC_PROCESS_TIMESTAMP");
        p.addProperty("SYNC_PROCESS_TIMESTAMP", String.valueOf(now));
        p.addProperty("CLOCK_DEPHASING", rq.params.has("CLOCK_DEPHASING") ? str(rq.params, "CLOCK_DEPHASING")
                : String.valueOf(deviceTime == null ? 0 : now - (long) Double.parseDouble(deviceTime)));
        JsonObject c = new JsonObject();
        c.add("PARAMETERS", p);
        return c;
    }

    private long since(Request rq, String field) {
        String v = str(rq.device, field);
        long since = v == null ? 0 : (long) Double.parseDouble(v);
        return since == 0 ? 0 : Math.min(since, firstRoundAt.getOrDefault(rq.deviceId(), since));
    }

    // ---- JSON helpers ---------------------------------------------------------------------------

    private static JsonObject message(int type, JsonElement content) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        m.addProperty("errorCode", 0);
        m.add("content", content);
        return m;
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonObject orEmpty(JsonObject o) {
        return o == null ? new JsonObject() : o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /** The first DTO of a wrapped list: {key: {dto: [first, ...]}}. */
    static JsonObject first(JsonObject o, String key, String dto) {
        JsonObject wrapper = obj(o, key);
        JsonElement list = wrapper == null ? null : wrapper.get(dto);
        return list != null && list.isJsonArray() && list.getAsJsonArray().size() > 0
                && list.getAsJsonArray().get(0).isJsonObject() ? list.getAsJsonArray().get(0).getAsJsonObject() : null;
    }

    private static boolean flag(JsonObject o, String key) {
        return "true".equals(str(o, key));
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return WireCipher.encode(b);
    }

    static void log(String text) {
        System.out.println("[backend stand-in] " + text);
    }
}
