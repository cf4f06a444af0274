package unnamed;

import com.google.gson.GsonBuilder;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.EditableEntity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Menu;
import com.ixlara.ecat.core.data.domainentities.SynchronizableEntity;
import com.ixlara.ecat.core.data.domainentities.User;
import com.ixlara.ecat.core.data.domainentities.dtos.BaseEntityDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.EntityImageDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.MessageDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

/**
 * Data transformation, for devices synchronization and related operations.
 */
public class EntitySync {
    private static final String TAG = EntitySync.class.getSimpleName();

    /**
     * Collects all synchronizable entities with the specified query params.
     *
     * @param <T>             the entity.
     * @param <U>             the DTO.
     * @param entityClasses   the entity classes to collect.
     * @param queryParameters the query parameters.
     * @return the collected entities mapped.
     */
    public static <T extends BaseEntity, U extends IDto<T>> Map<String, List<U>> collectEntities(List<Class<T>> entityClasses, List<QueryParam> queryParameters) {
        Map<String, List<U>> result = new HashMap<>();

        for (Class<T> entityClass : entityClasses) {
            List<T> entities = EntityRepository.query(entityClass, queryParameters);

            // Classes with no matching entities add no key to the result.
            if (entities.size() > 0) {
                Map<String, List<U>> map = null;
                List<U> dtos = toDtos(entities);

                if (dtos.size() > 0) {
                    map = new HashMap<>();
                    // The key is the first DTO's runtime simple name, so all DTOs of one entity
                    // class share one key. A later class whose DTO has the same name overwrites
                    // the earlier list.
                    map.put(dtos.get(0).getClass().getSimpleName(), dtos);
                }

                if (map != null) {
                    result.putAll(map);
                }
            }
        }

        return result;
    }

    /**
     * Collects entities for a specific query param
     *
     * @param entityClasses the entity classes to collect.
     * @param param         the query parameter.
     * @param <T>           the entity.
     * @param <U>           the DTO.
     * @return the collected entities mapped.
     */
    public static <T extends BaseEntity, U extends IDto<T>> Map<String, List<U>> collectEntitiesFor(List<Class<T>> entityClasses, QueryParam param) {
        List<QueryParam> params = new ArrayList<>();
        params.add(param);
        return collectEntities(entityClasses, params);
    }

    /**
     * Checks if a synchronizable entity class needs a synchronization.
     *
     * @param <T>         the entity.
     * @param <U>         the DTO.
     * @param entityClass the entity class to check.
     * @return true if the entity class needs a synchronization, false in otherwise.
     */
    public static <T extends SynchronizableEntity, U extends IDto<T>> boolean needsSync(Class<T> entityClass) {
        // Each group needs its owner to be present: images and users need a signed-in user, menus
        // a current menu, businesses a current business. Because && short-circuits, the
        // SyncPayload queries only run after these cheap checks pass.
        return (entityClass != EntityImage.class || SignInManager.getInstance().getUser() != null) && (entityClass != User.class || SignInManager.getInstance().getUser() != null) &&
                (entityClass != Menu.class || MenuManager.getCurrentMenu() != null) && (entityClass != Business.class || BusinessManager.getCurrentBusiness() != null) &&
                new SyncPayload<>(entityClass, false).allEntities.size() > 0;
    }

    /**
     * Only the merged map is returned; the split between updated and deleted entries is lost.
     */
    private static <T extends BaseEntity, U extends IDto<T>> Map<String, List<U>> getEntitiesByType(Class<?> entityClass) {
        return new SyncPayload<T, U>(entityClass, false).allEntities;
    }

    /**
     * Checks if was made any change that needs to be uploaded to the server.
     *
     * @return true if exists changes that needs to be uploaded to the server, false in otherwise.
     */
    public static boolean hasPendingChanges() {
        boolean hasPendingChanges = false;
        // The four groups are merged by DTO name, so a name returned by two groups is counted
        // once.
        Map<String, List<? extends IDto<?>>> entitiesByType = new HashMap<>();

        entitiesByType.putAll(getEntitiesByType(EntityImage.class));
        entitiesByType.putAll(getEntitiesByType(User.class));
        entitiesByType.putAll(getEntitiesByType(Menu.class));
        entitiesByType.putAll(getEntitiesByType(Business.class));

        int totalEntities = 0;

        for (List<? extends IDto<?>> entities : entitiesByType.values()) {
            totalEntities += entities.size();

            // While disconnected, DTOs whose GUID equals this constant are subtracted. A group
            // holding only such DTOs then adds nothing to the total.
            if (SignInManager.isDisconnected()) {
                for (IDto<?> entity : entities) {
                    if (((BaseEntityDTO) entity).getGuid().equals("00000000-0000-0000-0000-000000000000")) {
                        totalEntities--;
                    }
                }
            }
        }

        if (totalEntities > 0) {
            hasPendingChanges = true;
        }

        return hasPendingChanges;
    }

    /**
     * Builds a message to synchronize updated and deleted entities.
     *
     * @param <T>             the entity.
     * @param <U>             the DTO.
     * @param updatedEntities the updated entities list to add to sync message.
     * @param deletedEntities the deleted entities list to add to sync message.
     * @param data            the message data.
     * @return the message to synchronize.
     */
    public static String buildSyncMessage(Map<String, ?> updatedEntities, Map<String, ?> deletedEntities, Map<String, Object> data) {
        // Updates are serialized with the @Include mode and deletions with the @Exclude mode, so
        // the two lists can carry different fields.
        String updateResult = serializeJson(updatedEntities, false);
        String deleteResult = serializeJson(deletedEntities, true);
        // The placeholders go into the MessageDTO first. After serializing, each quoted
        // placeholder is replaced by raw JSON, so the lists appear as JSON structures rather than
        // escaped strings. The nonce makes a clash with real content unlikely.
        String updatePlaceHolder = "updatedEntitiesKey" + NonceGenerator.generate();
        String deletePlaceHolder = "deletedEntitiesKey" + NonceGenerator.generate();
        MessageDTO syncObject = new MessageDTO(MessageDTO.MessageTypeEnum.SYNCHRONIZE_USER, data, updatePlaceHolder, deletePlaceHolder);
        String syncMessage = serializeJson(syncObject, false).replace("\"" + updatePlaceHolder + "\"", updateResult);
        syncMessage = syncMessage.replace("\"" + deletePlaceHolder + "\"", deleteResult);
        return syncMessage;
    }

    /**
     * Returns null for any class other than the four group roots. Images form a group of one; the
     * other groups take their class list from their manager.
     */
    private static <T extends BaseEntity> List<Class<T>> getSyncClasses(Class<?> entityClass) {
        List<Class<T>> result = null;

        if (entityClass == EntityImage.class) {
            result = new ArrayList<Class<T>>();
            result.add((Class<T>) EntityImage.class);

        } else if (entityClass == User.class) {
            result = SignInManager.getSyncEntityClasses();

        } else if (entityClass == Menu.class) {
            result = MenuManager.getSyncEntityClasses();

        } else if (entityClass == Business.class) {
            result = BusinessManager.getSyncEntityClasses();
        }

        return result;
    }

    /**
     * Returns 0 for any other class, the same timestamp a sync from the beginning uses.
     */
    private static long getLastSyncTimestamp(Class<?> entityClass) {
        long result = 0;

        if (entityClass == EntityImage.class) {
            result = AppSession.getInstance().getDevice().imagesLastSyncTs;
        } else if (entityClass == User.class) {
            result = AppSession.getInstance().getDevice().userLastSyncTs;
        } else if (entityClass == Menu.class) {
            result = AppSession.getInstance().getDevice().menuLastSyncTs;
        } else if (entityClass == Business.class) {
            result = AppSession.getInstance().getDevice().businessLastSyncTs;
        }

        return result;
    }

    /**
     * Checks the image, user, menu and business groups in that order, so the first group listing
     * the class supplies the timestamp. Returns 0 when no group lists it.
     */
    public static long getLastSyncTimestampOf(Class<?> entityClass) {
        long timestampResult = 0;

        if (getSyncClasses(EntityImage.class).contains(entityClass)) {
            timestampResult = getLastSyncTimestamp(EntityImage.class);
        } else if (getSyncClasses(User.class).contains(entityClass)) {
            timestampResult = getLastSyncTimestamp(User.class);
        } else if (getSyncClasses(Menu.class).contains(entityClass)) {
            timestampResult = getLastSyncTimestamp(Menu.class);
        } else if (getSyncClasses(Business.class).contains(entityClass)) {
            timestampResult = getLastSyncTimestamp(Business.class);
        }

        return timestampResult;
    }

    /**
     * Builds a message to upload an image to the server.
     *
     * @param image the image to synchronize with the server.
     * @param data  the message data.
     * @return the message to synchronize an image with the server.
     */
    public static String buildImageSyncMessage(EntityImage image, Map<String, Object> data) throws Exception {
        // Sends at most one DTO: either a deletion, or an update whose required image bytes are
        // all present. Returns null when there is nothing to send.
        MessageDTO.MessageTypeEnum messageType = MessageDTO.MessageTypeEnum.SYNCHRONIZE_ENTITY_IMAGE;
        Map<String, List<EntityImageDTO>> deletedEntities = null;
        Map<String, List<EntityImageDTO>> updatedEntities = null;

        if (!image.isDeleted) {
            List<EntityImage.ServerImageType> imageTypes = image.getTypeList();
            // Passing true forces file attachments into the DTO, unlike toDefaultDto.
            EntityImageDTO dto = (EntityImageDTO) toDto(image, true);
            // An update missing the bytes of any listed type (cropped or source) is dropped rather
            // than sent without its file.
            boolean noAttachedFile = dto == null || (imageTypes.contains(EntityImage.ServerImageType.CROPPED) && dto.croppedImageBytes == null) ||
                    (imageTypes.contains(EntityImage.ServerImageType.SOURCE) && dto.sourceImageBytes == null);

            if (!noAttachedFile) {
                updatedEntities = wrapDto(EntityImageDTO.class, dto);
            }

        } else {
            EntityImageDTO dto = (EntityImageDTO) toDto(image, false);
            if (dto != null) {
                deletedEntities = wrapDto(EntityImageDTO.class, dto);
            }
        }

        String updateResult = null;
        String deleteResult = null;

        boolean hasUpdatedEntities = updatedEntities != null && updatedEntities.size() > 0;
        boolean hasDeletedEntities = deletedEntities != null && deletedEntities.size() > 0;
        // Only lists that are present get a placeholder; the other one stays null in the
        // MessageDTO.
        String updatePlaceHolder = hasUpdatedEntities ? "updatedEntitiesKey" + NonceGenerator.generate() : null;
        String deletePlaceHolder = hasDeletedEntities ? "deletedEntitiesKey" + NonceGenerator.generate() : null;
        String encodedMessage = null;

        if (hasUpdatedEntities || hasDeletedEntities) {
            MessageDTO syncMessage = new MessageDTO(messageType, data, updatePlaceHolder, deletePlaceHolder);
            encodedMessage = serializeJson(syncMessage, false);
        }

        if (hasUpdatedEntities) {
            updateResult = serializeJson(updatedEntities, false);
            encodedMessage = encodedMessage.replace("\"" + updatePlaceHolder + "\"", updateResult);
        }

        if (hasDeletedEntities) {
            deleteResult = serializeJson(deletedEntities, true);
            encodedMessage = encodedMessage.replace("\"" + deletePlaceHolder + "\"", deleteResult);
        }

        return encodedMessage;
    }

    /**
     * Not-deleted, synchronizable entities changed strictly after the timestamp. An entity stamped
     * exactly at the last sync time is not collected again.
     */
    public static List<QueryParam> updateParams(long timestamp) {
        List<QueryParam> result = new ArrayList<>();
        result.add(EntityRepository.notDeletedFilter());
        result.add(EntityRepository.synchronizableFilter());
        result.add(new QueryParam("localTimeStamp", timestamp, QueryParam.Operator.GREATER));
        return result;
    }

    /**
     * Same filter as updateParams, but for deleted entities.
     */
    public static List<QueryParam> deleteParams(long timestamp) {
        List<QueryParam> result = new ArrayList<>();
        result.add(EntityRepository.deletedFilter());
        result.add(EntityRepository.synchronizableFilter());
        result.add(new QueryParam("localTimeStamp", timestamp, QueryParam.Operator.GREATER));
        return result;
    }

    /**
     * Keyed by the class's simple name, the same keying the sync maps use.
     */
    public static Map<String, List<?>> singleEntityMap(Class<?> entityClass, List<?> entities) {
        Map<String, List<?>> result = new HashMap<>();
        result.put(entityClass.getSimpleName(), entities);
        return result;
    }

    /**
     * Wraps the single object in a one-element list under the class's simple name.
     */
    public static Map<String, List<?>> wrapEntityList(Class<?> entityClass, Object entity) {
        List<Object> list = new ArrayList<>();
        list.add(entity);
        return singleEntityMap(entityClass, list);
    }

    /**
     * The key comes from dtoClass, not from the runtime class of dto.
     */
    public static <T extends BaseEntity, U extends IDto<T>> Map<String, List<U>> wrapDto(Class<?> dtoClass, U dto) {
        Map<String, List<U>> result = new HashMap<>();
        List<U> list = new ArrayList<>();
        list.add(dto);
        result.put(dtoClass.getSimpleName(), list);
        return result;
    }

    /**
     * Encrypts the payload with the primary cipher and returns a map with the encrypted data.
     *
     * @param <T>     the entity to encrypt.
     * @param payload the data to encrypt.
     * @return a map containing the entity with the encrypted data.
     */
    public static <T extends AnnotationMatchers> Map<String, String> encryptPayload(Object payload) {
        return encryptWith(payload, CredentialStore.getPrimaryCipher());
    }

    /**
     * Encrypts the payload with the provided cipher and returns a map with the encrypted data.
     *
     * @param <T>     the entity to encrypt.
     * @param payload the data to encrypt.
     * @param cipher  the cipher to use for encryption.
     * @return a map containing the entity with the encrypted data.
     */
    public static <T extends AnnotationMatchers> Map<String, String> encryptWith(Object payload, AesCipher cipher) {
        // Serializes in the @Include mode before encrypting. The cipher text is the only entry,
        // under ENCRYPTED_DATA.
        String encryptedData = cipher.encrypt(serializeJson(payload, false));
        Map<String, String> encryptedPayload = new HashMap<>();
        encryptedPayload.put("ENCRYPTED_DATA", encryptedData);
        return encryptedPayload;
    }

    /**
     * Serializes an object to JSON considering '@Exclude' or '@Include' annotations (depending on the desired action).
     *
     * @param payload the data to serialize.
     * @param exclude true if properties marked with the '@Exclude' annotation should be excluded, false in otherwise.
     * @return the JSON representation of the data.
     */
    public static String serializeJson(Object payload, boolean exclude) {
        // The two modes use different matchers: @Exclude drives exclude=true and @Include drives
        // exclude=false.
        GsonBuilder builder = exclude ? new GsonBuilder()
                .setExclusionStrategies(new AnnotationMatchers.NotAnnotatedWithMatcher(AnnotationMatchers.Exclude.class)) : new GsonBuilder()
                .setExclusionStrategies(new AnnotationMatchers.AnnotatedWithMatcher(AnnotationMatchers.Include.class));
        return builder.create().toJson(payload);
    }

    /**
     * Entities that convert to null are skipped, so the list can be shorter than the input.
     */
    private static <T extends EditableEntity, U extends IDto<T>> List<U> toDtos(List<T> entities) {
        List<U> result = new ArrayList<>();

        for (T e : entities) {
            U dto = toDefaultDto(e);
            if (dto != null) {
                result.add(dto);
            }
        }

        return result;
    }

    /**
     * Failures are only logged. If instantiation fails or fromEntity throws, the result is null.
     */
    private static <T extends EditableEntity, U extends IDto<T>> U toDto(T entity, boolean serialize) {
        U dto = null;

        try {
            dto = (U) entity.getDtoClass().newInstance();
        } catch (IllegalAccessException ex) {
            Logger.logError(TAG, ex);
        } catch (InstantiationException ex) {
            Logger.logError(TAG, ex);
        }

        try {
            dto.fromEntity(entity, serialize);
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
            dto = null;
        }

        return dto;
    }

    /**
     * Converts an entity to a dto without forcing the serialization of file attachments.
     *
     * @param entity the entity to convert.
     * @param <T>    the entity.
     * @param <U>    the dto.
     * @return the converted entity to dto.
     */
    public static <T extends EditableEntity, U extends IDto<T>> U toDefaultDto(T entity) {
        return toDto(entity, false);
    }

    /**
     * Holds the entities that need be synchronized.
     *
     * @param <T> the entity.
     * @param <U> the dto.
     */
    public static final class SyncPayload<T extends BaseEntity, U extends IDto<T>> {

        public Map<String, List<U>> updatedEntities;
        public Map<String, List<U>> deletedEntities;
        Map<String, List<U>> allEntities;
        private List<QueryParam> updateParams;
        private List<QueryParam> deleteParams;

        /**
         * syncFromBeginning forces timestamp 0, so every synchronizable entity is collected.
         * Deleted lists are added to allEntities after updated ones, so on a shared DTO name the
         * deleted list wins.
         */
        public SyncPayload(Class<?> entityClassType, boolean syncFromBeginning) {
            List<Class<T>> entityClasses = getSyncClasses(entityClassType);
            long timestamp = getLastSyncTimestamp(entityClassType);

            if (syncFromBeginning) {
                timestamp = 0;
            }

            this.updateParams = EntitySync.updateParams(timestamp);
            this.deleteParams = EntitySync.deleteParams(timestamp);
            updatedEntities = EntitySync.collectEntities(entityClasses, updateParams);
            deletedEntities = EntitySync.collectEntities(entityClasses, deleteParams);

            allEntities = new HashMap<>();
            allEntities.putAll(updatedEntities);
            allEntities.putAll(deletedEntities);
        }

    }

    /**
     * The JSON object form of the payload as a map, with the fields the options pick.
     */
    public static Map<String, Object> toMap(Object payload, SerializationOptions options) {
        // Whole numbers stay longs, so timestamps keep their digits when the map is written again.
        return new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                .fromJson(serializeJson(payload, options.exclude),
                new TypeToken<Map<String, Object>>() { }.getType());
    }
}
