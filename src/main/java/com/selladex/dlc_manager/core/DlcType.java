package com.selladex.dlc_manager.core;

/**
 * The kinds of DLC the manager handles. DlcTooltipLoader maps the info files' "type" text onto
 * these and back.
 */
public enum DlcType {
    MOD,
    RESOURCE_PACK,
    DATA_PACK,
    TACZ_PACK,
    UNKNOWN
}
