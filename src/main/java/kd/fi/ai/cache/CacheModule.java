package kd.fi.ai.cache;

/**
 * The modules of the app that keep values in the distributed cache; each has a region of its own.
 */
public enum CacheModule {
    aieventclass,
    aiBuildVchWizard,
    generationvoucherfail,
    /** Open previews of external data models and the progress of their building. */
    EXTDATAMODEL_PREVIEW
}
