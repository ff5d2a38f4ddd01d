package kd.fi.v2.fah.constant;

/**
 * Ids of the developer portal that the accounting event library lives in.
 */
public class FormBuilderConstant {
    /** The finance cloud. */
    public static final String CLOUD_FI_ID = "fi_cloud";
    /** The accounting event library app, under the finance cloud. */
    public static final String BIZ_APP_ID = "fah_app";
}
