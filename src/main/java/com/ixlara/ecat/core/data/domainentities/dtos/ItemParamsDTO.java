/*
 * Defines the item-level params container, whose parent holds the app-wide defaults, and the keys
 * it accepts as coded ParamType values.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import android.util.SparseArray;

import com.ixlara.ecat.core.data.domainentities.ParamsContainerBase;

import unnamed.AppInitializer;

public class ItemParamsDTO extends ParamsContainerBase {

    /**
     * Builds a new container on each call, holding a copy of the app-wide default params (AppConfig.getParams).
     */
    @Override
    protected ParamsContainerBase getParent() {
        ParamsContainerBase pcb = new ParamsContainerBase();
        pcb.getParams().putAll(AppInitializer.getAppConfig().getParams().getParams());
        return pcb;
    }

    /**
     * Codes start at 1 and do not depend on declaration order.
     */
    public enum ParamType implements ParamsContainerBase.IParam {

        USE_DEFAULT_PARAMS(1),
        SHOW_IMAGE(2),
        SHOW_VIDEO(3),
        TRANSITION_EFFECT_CODE_VALUE(4),
        TRANSITION_DELAY_MILLIS(5),
        SLIDE_DELAY_MILLIS(6),
        SHOW_NAME(7),
        SHOW_DESCRIPTION(8),
        SHOW_PRICE(9);

        private int mCodeValue;

        /**
         * Filled by the static block below once every constant exists, mapping each code to its
         * constant.
         */
        private static SparseArray<ParamType> codeValueMap = new SparseArray<>(ParamType.values().length);

        ParamType(int codeValue) {
            mCodeValue = codeValue;
        }

        static {
            for (ParamType pet : ParamType.values()) {
                ParamType.codeValueMap.put(pet.mCodeValue, pet);
            }
        }

        /**
         * Keys are the decimal string of the code, so SHOW_PRICE is stored under "9"; changing a
         * code moves its stored key.
         */
        @Override
        public String getKey() {
            return String.valueOf(mCodeValue);
        }
    }
}
