/*
 * Sends request messages to the data portal and turns the replies into results or exceptions. Each
 * public call builds a MessageDTO and passes it to sendMessage. sendMessage serializes it and
 * hands the JSON to sendAndParse, which does the HTTP post and the Gson parsing. A reply of type
 * ERROR is raised as MessageDTO.KnownException with its error code and content. login and
 * fetchUserDeviceData also decrypt the user and device entries with the primary cipher and gather
 * licenses and servers into a result object.
 */
package unnamed;

import com.google.gson.Gson;
import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.Server;
import com.ixlara.ecat.core.data.domainentities.User;
import com.ixlara.ecat.core.data.domainentities.dtos.DeviceDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.JwtDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.MessageDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.TokenDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.UserDTO;
import com.ixlara.md.core.data.domainentities.License;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Request/response calls to the web server, like login or logout.
 */
public class ServerApi {

    private static final String TAG = ServerApi.class.getSimpleName();

    private static final Object LOCK = new Object();

    /**
     * Exposes SyncManager's state lock so callers can synchronize with it.
     */
    public static final Object getCachedState() {
        return SyncManager.getStateLock();
    }


    @SuppressWarnings("unused")
    public static final class ConnectionException extends Exception {
        private static final long serialVersionUID = 1L;

        public ConnectionException(String msg) {
            super(msg);
        }
        /**
         * The cause is a new Exception that holds only the simple class name and message of t, so
         * t's own stack trace is not kept. For example, an IOException with message "timeout"
         * becomes a cause reading "IOException: timeout". t must not be null.
         */
        public ConnectionException(String msg, Throwable t) {
            super(msg,new Exception(t.getClass().getSimpleName()+": "+t.getMessage()));
        }
    }

    /**
     * Unchecked, unlike ConnectionException, so callers are not forced to catch it.
     */
    public static final class ServerException extends RuntimeException {

        public ServerException(String msg) {
            super(msg);
        }
    }


    public static MessageDTO sendMessage(String portalUrl, MessageDTO requestDTO) throws Exception {
        // Uses a new Gson and does not ask for an encrypted response.
        return sendMessage(portalUrl,null,requestDTO, false);
    }

    /** Generic message send & receive. */
    public static MessageDTO sendMessage(String portalUrl, Gson jsonMapper, MessageDTO requestDTO, boolean isExpectingEncryptedResponse) throws Exception {
        MessageDTO responseDTO = null;

        // The encryption flag only reaches the serializer; sendAndParse never sees it.
        String requestString = EntitySync.serializeJson(requestDTO, isExpectingEncryptedResponse);
        responseDTO = sendAndParse(portalUrl, jsonMapper, requestString);

        return responseDTO;
    }

    /**
     * With nothing to send, it logs a warning and returns null. Otherwise it initialises TrueTime
     * and posts the JSON. An empty reply raises ConnectionException, and only a non-empty reply
     * clears the unreachable-server notification. A null jsonMapper means a fresh Gson is used. If
     * parsing fails, the raw reply is written to a log file and rethrown as a plain Exception
     * whose message ends with that reply.
     */
    public static MessageDTO sendAndParse(String portalUrl, Gson jsonMapper, String encJson) throws Exception {
        MessageDTO responseDTO = null;
        if(encJson==null) {
            Logger.logWarn(TAG, new Throwable("Nothing to send, null as response."));
            return null;
        }

        TrueTimeHelper.initTrueTime(AppInitializer.getApplication());

        // Send request
        String response = HttpUtils.postJson(portalUrl, encJson);
        if (TextUtils.isEmpty(response)) {
            throw new ConnectionException(AppInitializer.getApplication().getString(R.string.server_unreachable) + " \n(Response was empty)");
        }

        // Cancel unreachable notification
        NotificationHelper.cancelByType(NotificationHelper.NotificationType.UNREACHABLE_SERVER);

        // Map the response
        jsonMapper = jsonMapper == null ? new Gson() : jsonMapper;
        try {
            responseDTO = jsonMapper.fromJson(response, MessageDTO.class);
        } catch (Exception ex) {
            Logger.writeLogToFile(response, "stream_received_error_dump.txt");
            throw new Exception(ex.getMessage() + "\n\n" + response);
        }

        return responseDTO;
    }



    /**
     * Login reply: the session data plus the JWT, which only this subclass carries.
     */
    public static final class LoginResult extends SessionInfo {
        JwtDTO jwt;

        public LoginResult(UserDTO user, JwtDTO jwt, DeviceDTO device, List<License> userLicenses, List<License> deviceLicenses, List<License> compilationLicenses,
                           List<Server> servers, String displayMessage) {
            super(user, device, userLicenses, deviceLicenses, compilationLicenses, servers, displayMessage);
            this.jwt = jwt;
        }
    }
    /**
     * Holds the parsed user, device, three license lists, servers and display message. The fields
     * are package-private, except that device is private and message is public.
     */
    public static class SessionInfo {
        UserDTO user;
        private DeviceDTO device;
        List<License> userLicenses;
        List<License> deviceLicenses;
        List<License> compilationLicenses;
        List<Server> servers;
        /**
         * Public, so callers outside the package can show the server's display message.
         */
        public String message;

        public SessionInfo(UserDTO user, DeviceDTO device, List<License> userLicenses, List<License> deviceLicenses, List<License> compilationLicenses, List<Server> servers,
                           String displayMessage) {
            this.user = user;
            this.device = device;
            this.userLicenses = userLicenses;
            this.deviceLicenses = deviceLicenses;
            this.compilationLicenses = compilationLicenses;
            this.servers = servers;
            message = displayMessage;
        }
    }

    /**
     * The user is wrapped under "ENTITY" in the request data. An ERROR reply throws
     * KnownException, and a reply with null content throws ConnectionException.
     */
    public static LoginResult login(String username, String hashedPassword) throws Exception {
        /* send login request; */
        UserDTO userDTO = new UserDTO();
        userDTO.username = username;
        userDTO.password = hashedPassword;
        Map<String,Object> wrapper = EntitySync.wrapDto(UserDTO.class, userDTO);
        Map<String,Object> data = new HashMap<>();
        data.put("ENTITY", wrapper);

        // Send message to server
        MessageDTO msg = sendMessage(UrlHelper.getDataPortalUrl(), null, new MessageDTO(MessageDTO.MessageTypeEnum.LOGIN, data, null, null), false);

        // Parse response
        Gson jsonMapper = new Gson();
        if (msg.getMessageType() == MessageDTO.MessageTypeEnum.ERROR) {
            throw new MessageDTO.KnownException(MessageDTO.ErrorCodeEnum.fromCodeValue(msg.errorCode), String.valueOf(msg.content));

        } else {
            @SuppressWarnings("unchecked")
            Map<String, Object> respData = (Map<String, Object>) msg.content;
            // This check runs only after the ERROR test, so an error reply with null content still
            // becomes a KnownException with content "null".
            if (respData == null) {
                throw new ConnectionException(AppInitializer.getApplication().getString(R.string.server_unreachable),new Exception("The content from messageDTO was null."));
            }

            String jwtString           = (String)respData.get("JWT");
            // Gson reads untyped JSON numbers as Double, so the value passes through String and
            // Float before the int cast. For example, 2 arrives as 2.0, is printed as "2.0",
            // parsed to 2.0f and cast to 2.
            TokenDTO.AuthenticationTypeEnum authenticationType = TokenDTO.AuthenticationTypeEnum.fromCode((int)Float.parseFloat(String.valueOf(respData.get("AUTH_TYPE"))));

            JwtDTO jwt = new JwtDTO();
            jwt.jwtString = jwtString;
            jwt.authenticationType = authenticationType.mCodeValue;

            // ENTITY and DEVICE arrive as encrypted strings. Each is decrypted with the primary
            // cipher and then parsed as JSON into its DTO.
            String innerUserDTO = (String) respData.get("ENTITY");
            String userDtoString = CredentialStore.getPrimaryCipher().decrypt(innerUserDTO);
            UserDTO updatedUserDTO = jsonMapper.fromJson(userDtoString, UserDTO.class);

            String innerDeviceDTO = (String) respData.get("DEVICE");
            String deviceDtoString = CredentialStore.getPrimaryCipher().decrypt(innerDeviceDTO);
            DeviceDTO deviceDTO = jsonMapper.fromJson(deviceDtoString, DeviceDTO.class);

            // Each license list is read from its own key in the reply map, while the servers are
            // parsed from the whole map.
            List<License> userLicenses        = JsonHelper.getListFromMap(License.class, respData, "USER_LICENSES");
            List<License> deviceLicenses      = JsonHelper.getListFromMap(License.class, respData, "DEVICE_LICENSES");
            List<License> compilationLicenses = JsonHelper.getListFromMap(License.class, respData, "COMPILATION_LICENSES");

            List<Server> availableServers = ServerRegistry.parseServers(respData);

            String displayMessage =(String) respData.get("MESSAGE");

            return new LoginResult(updatedUserDTO, jwt, deviceDTO, userLicenses, deviceLicenses, compilationLicenses, availableServers, displayMessage);
        }
    }

    /**
     * Fetches the user and device data, licenses, etc from the server.
     * @return SessionInfo object, or null
     */
    public static SessionInfo fetchUserDeviceData() throws Exception {
        // Returns null without any request when SignInManager reports the app as disconnected.
        // Otherwise the reply is parsed as in login, but without the JWT and auth type.
        SessionInfo ret = null;

        if(!SignInManager.isDisconnected()) {
            // Send message to server
            MessageDTO msg = ServerApi.sendMessage(UrlHelper.getDataPortalUrl(),  null, new MessageDTO(MessageDTO.MessageTypeEnum.GET_USER_DEVICE_DATA, null, null, null), false);

            // Parse response
            Gson jsonMapper = new Gson();
            if (msg.getMessageType() == MessageDTO.MessageTypeEnum.ERROR) {
                throw new MessageDTO.KnownException(MessageDTO.ErrorCodeEnum.fromCodeValue(msg.errorCode), String.valueOf(msg.content));

            } else {
                @SuppressWarnings("unchecked")
                Map<String, Object> respData = (Map<String, Object>) msg.content;

                String innerUserDTO = (String) respData.get("ENTITY");
                String userDtoString = CredentialStore.getPrimaryCipher().decrypt(innerUserDTO);
                UserDTO updatedUserDTO = jsonMapper.fromJson(userDtoString, UserDTO.class);

                String innerDeviceDTO = (String) respData.get("DEVICE");
                String deviceDtoString = CredentialStore.getPrimaryCipher().decrypt(innerDeviceDTO);
                DeviceDTO deviceDTO = jsonMapper.fromJson(deviceDtoString, DeviceDTO.class);

                List<License> userLicenses        = JsonHelper.getListFromMap(License.class, respData, "USER_LICENSES");
                List<License> deviceLicenses      = JsonHelper.getListFromMap(License.class, respData, "DEVICE_LICENSES");
                List<License> compilationLicenses = JsonHelper.getListFromMap(License.class, respData, "COMPILATION_LICENSES");

                List<Server> availableServers = ServerRegistry.parseServers(respData);

                String displayMessage =(String) respData.get("MESSAGE");

                ret = new SessionInfo(updatedUserDTO, deviceDTO, userLicenses, deviceLicenses, compilationLicenses, availableServers, displayMessage);
            }
        }

        return ret;
    }

    /**
     * Only ever returns true; an ERROR reply is thrown as KnownException rather than giving false.
     * Only the username is filled in on the wrapped user.
     */
    public static boolean sendFeedback(String username, String subject, String content) throws Exception {
        User send = new User();
        send.username = username;
        Map<String,Object> data = new HashMap<>();
        data.put("ENTITY", EntitySync.wrapDto(UserDTO.class, EntitySync.toDefaultDto(send)));
        data.put("SUBJECT", subject);
        data.put("MESSAGE", content);

        MessageDTO msg = sendMessage(UrlHelper.getDataPortalUrl(), null, new MessageDTO(MessageDTO.MessageTypeEnum.FEEDBACK, data, null, null), false);

        if (msg.getMessageType() == MessageDTO.MessageTypeEnum.ERROR) {
            throw new MessageDTO.KnownException(MessageDTO.ErrorCodeEnum.fromCodeValue(msg.errorCode), String.valueOf(msg.content));
        } else {
            return true;
        }
    }

    /**
     * Logs out user; sends LOGOUT message to server;
     */
    public static void logout() throws Exception {
        MessageDTO logoutMsg = new MessageDTO(MessageDTO.MessageTypeEnum.LOGOUT, null, null, null);
        // logout and closeAccount post to the main data portal URL and ask for an encrypted reply,
        // unlike the other calls here.
        MessageDTO msg = sendMessage(UrlHelper.getDataPortalUrlForMain(), null, logoutMsg, true);

        if (msg.getMessageType() == MessageDTO.MessageTypeEnum.ERROR) {
            throw new MessageDTO.KnownException(MessageDTO.ErrorCodeEnum.fromCodeValue(msg.errorCode), String.valueOf(msg.content));
        }
    }

    /**
     * Returns the reply content, which must be a String for the cast to succeed.
     */
    public static final String closeAccount() throws Exception {
        MessageDTO closeAccountMsg = new MessageDTO(MessageDTO.MessageTypeEnum.CLOSE_ACCOUNT, null, null, null);
        MessageDTO    linkMsg      = sendMessage(UrlHelper.getDataPortalUrlForMain(), null, closeAccountMsg, true);

        if (linkMsg.getMessageType() == MessageDTO.MessageTypeEnum.ERROR) {
            throw new MessageDTO.KnownException(MessageDTO.ErrorCodeEnum.fromCodeValue(linkMsg.errorCode), String.valueOf(linkMsg.content));
        }
        else return (String)linkMsg.content;
    }

    public static final void createUser(User user) throws Exception {
        // Validation runs before the request is built, so a user that fails it is never sent.
        EntityUtils.validateEntity(user);
        Map<String,Object> data = new HashMap<>();
        data.put("ENTITY", EntitySync.wrapDto(UserDTO.class, EntitySync.toDefaultDto(user)));

        MessageDTO createUserMsg = new MessageDTO(MessageDTO.MessageTypeEnum.CREATE_USER, data, null, null);
        MessageDTO msg = sendMessage(UrlHelper.getDataPortalUrl(), null, createUserMsg, false);

        if (msg.getMessageType() == MessageDTO.MessageTypeEnum.ERROR) {
            throw new MessageDTO.KnownException(MessageDTO.ErrorCodeEnum.fromCodeValue(msg.errorCode), String.valueOf(msg.content));
        }
    }

    public static final void modifyUser(User user) throws Exception {
        // Same flow as createUser, but with message type MODIFY_USER.
        EntityUtils.validateEntity(user);
        Map<String,Object> data = new HashMap<>();
        data.put("ENTITY", EntitySync.wrapDto(UserDTO.class, EntitySync.toDefaultDto(user)));

        MessageDTO createUserMsg = new MessageDTO(MessageDTO.MessageTypeEnum.MODIFY_USER, data, null, null);
        MessageDTO msg = sendMessage(UrlHelper.getDataPortalUrl(), null, createUserMsg, false);

        if (msg.getMessageType() == MessageDTO.MessageTypeEnum.ERROR) {
            throw new MessageDTO.KnownException(MessageDTO.ErrorCodeEnum.fromCodeValue(msg.errorCode), String.valueOf(msg.content));
        }
    }

    public static final void activateUser(User user) throws Exception {
        Map<String,Object> data = new HashMap<>();
        data.put("ENTITY", EntitySync.wrapDto(UserDTO.class, EntitySync.toDefaultDto(user)));

        // The current business is restored before the ACTIVATE_USER request is sent. The user is
        // not validated here.
        BusinessManager.restoreCurrentBusiness();

        MessageDTO activateUserMsg = new MessageDTO(MessageDTO.MessageTypeEnum.ACTIVATE_USER, data, null, null);
        MessageDTO msg = sendMessage(UrlHelper.getDataPortalUrl(), null, activateUserMsg, false);

        if (msg.getMessageType() == MessageDTO.MessageTypeEnum.ERROR) {
            throw new MessageDTO.KnownException(MessageDTO.ErrorCodeEnum.fromCodeValue(msg.errorCode), String.valueOf(msg.content));
        }
    }
    /**
     * Builds a user whose username and email are both the given address and whose password is a
     * fresh NonceGenerator value, then returns the reply content. String.valueOf turns a null
     * content into "null".
     */
    public static final String reactivateUser(String email) throws Exception {
        User user = new User();
        user.username = email;
        user.email = email;
        // The generated password goes to the server inside the wrapped user and is not returned to
        // the caller.
        user.password = NonceGenerator.generate();  // generated password

        Map<String,Object> data = new HashMap<>();
        data.put("ENTITY", EntitySync.wrapDto(UserDTO.class, EntitySync.toDefaultDto(user)));

        MessageDTO reactivateUserMsg = new MessageDTO(MessageDTO.MessageTypeEnum.RE_ACTIVATE_USER, data, null, null);
        MessageDTO msg = sendMessage(UrlHelper.getDataPortalUrl(), null, reactivateUserMsg, false);

        if (msg.getMessageType() == MessageDTO.MessageTypeEnum.ERROR) {
            throw new MessageDTO.KnownException(MessageDTO.ErrorCodeEnum.fromCodeValue(msg.errorCode), String.valueOf(msg.content));
        }

        return String.valueOf(msg.content);
    }

}
