/*
 * Builds the envelope for server messages: a message type stored as an ordinal, an error code, and
 * content that bundles the refreshed device, the JWT, the encrypted parameters and the entity
 * lists. The enums define the message types and the numeric error codes, and KnownException
 * carries one of those codes together with a message.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

import unnamed.AnnotationMatchers;
import unnamed.AppSession;
import unnamed.EntitySync;
import unnamed.JwtHolder;

public class MessageDTO {

    public static class KnownException extends Exception {
        public ErrorCodeEnum errorCode;

        /**
         * Leaves errorCode null; it is reachable only through the public constructor, which sets
         * the code right after.
         */
        private KnownException(String message) {
            super(message);
        }

        public KnownException(ErrorCodeEnum errorCode, String message) {
            this(message);
            this.errorCode = errorCode;
        }
    }

    /**
     * NEVER CHANGE THE ORDER OF THE VALUES SINCE WE MAP TO ORDINALS
     */
    public enum MessageTypeEnum {
        PING,
        LOGIN,
        LOGOUT,
        CREATE_USER,
        ACTIVATE_USER,
        RE_ACTIVATE_USER,
        GET_USER,
        MODIFY_USER,
        SYNCHRONIZE_USER,
        SYNCHRONIZE_MENU,
        SYNCHRONIZE_BUSINESS,
        SYNCHRONIZE_ENTITY_IMAGE,
        ERROR,
        SUCCESS,
        GET_ENTITIES,
        APPLY_PURCHASES,
        APPLY_PAYMENT,
        SEARCH,
        FEEDBACK,
        GET_PAYMENTS_INVENTORY,
        GET_USER_DEVICE_DATA,
        EMAIL,
        GET_DEVICE,
        CLOSE_ACCOUNT
    }

    public enum ErrorTypeEnum {
        UNDEFINED,
        WARNING,
        CRITICAL
    }

    public enum ErrorCodeEnum {
        NONE(0),
        UNKNOWN(1),
        USER_DOES_NOT_EXIST(2),
        CATALOG_DOES_NOT_EXIST(3),
        BUSINESS_DOES_NOT_EXIST(4),
        ENTITY_IMAGE_DOES_NOT_EXIST(5),
        APP_VERSION_TOO_OLD(6),
        CATALOG_PARAMETER_IS_REQUIRED(7),
        BUSINESS_PARAMETER_IS_REQUIRED(8),
        LICENSE_EXPIRED(9),
        AUTHENTICATION_ERROR(10),
        NO_LICENSE_TO_SYNC_IMAGES(11),
        NO_LICENSE_TO_SYNC_CATALOG(12),
        NO_LICENSE_TO_SYNC_BUSINESS(13),
        INVALID_TOKEN(14),
        DEVICE_CLOCK_TOO_DEPHASED(15),
        SERVICE_STOPPED(16),
        USER_SYNC(17),
        CATALOG_SYNC(18),
        BUSINESS_SYNC(19),
        GENERAL_SYNC(20),
        TAKING_ORDERS_BY_GUESTS(21),

        /**
         * The placeholders keep every code up to 32 mapped to a constant.
         */
        UNRECOGNIZED_22(22),
        UNRECOGNIZED_23(23),
        UNRECOGNIZED_24(24),
        UNRECOGNIZED_25(25),
        UNRECOGNIZED_26(26),
        UNRECOGNIZED_27(27),
        UNRECOGNIZED_28(28),
        UNRECOGNIZED_29(29),
        UNRECOGNIZED_30(30),
        UNRECOGNIZED_31(31),
        UNRECOGNIZED_32(32),
        ;

        public int mCodeValue;
        private static SparseArray<ErrorCodeEnum> codeValueMap = new SparseArray<>(ErrorCodeEnum.values().length);

        ErrorCodeEnum(int codeValue) {
            mCodeValue = codeValue;
        }

        static {
            for (ErrorCodeEnum errorCodeEnum : ErrorCodeEnum.values()) {
                ErrorCodeEnum.codeValueMap.put(errorCodeEnum.mCodeValue, errorCodeEnum);
            }
        }

        /**
         * Looks the code up in the SparseArray filled by the static block: 9 gives
         * LICENSE_EXPIRED, while a code with no constant, such as 40, gives null.
         */
        public static ErrorCodeEnum fromCodeValue(int codeValue) {
            return codeValueMap.get(codeValue);
        }
    }

    @AnnotationMatchers.Exclude
    private int type;
    @AnnotationMatchers.Exclude
    public int errorCode;
    @AnnotationMatchers.Exclude
    public Object content;

    /**
     * Builds a message carrying the device, the JWT, the parameters and the entities
     * @param typeEnum Message TypeEnum
     */
    public MessageDTO(MessageTypeEnum typeEnum, Map<String, Object> parameters, Object entities, Object deletedEntities) {
        // getMessageType reverses this with values()[type], so an ordinal outside the enum throws
        // ArrayIndexOutOfBoundsException.
        type = typeEnum.ordinal();
        this.errorCode = ErrorCodeEnum.NONE.mCodeValue;
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        // The device is refreshed and saved before it is wrapped, so the stored device and the one
        // sent agree; when the caller passes a map, the DEVICE entry is put into that map.
        DeviceDTO deviceDto = AppSession.getInstance().getDevice();
        deviceDto.refreshDeviceInfo();
        AppSession.getInstance().saveDevice();
        parameters.put("DEVICE", EntitySync.wrapEntityList(DeviceDTO.class, deviceDto));
        Map<String, Object> composite = new HashMap<>();
        JwtDTO jwtDto = JwtHolder.getInstance().getJwt();
        // The JWT entry is present but null when no token is held.
        composite.put("JWT", jwtDto != null ? jwtDto.jwtString : null);
        // Only the parameters are encrypted; the entities and deleted entities go in as given.
        composite.put("PARAMETERS", EntitySync.encryptPayload(parameters));
        composite.put("ENTITIES", entities);
        composite.put("DELETED_ENTITIES", deletedEntities);
        content = composite;
    }

    public MessageTypeEnum getMessageType() {
        return MessageTypeEnum.values()[type];
    }
}
