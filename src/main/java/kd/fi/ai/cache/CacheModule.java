package kd.fi.ai.cache;

/**
 * The modules of the app that keep values in the distributed cache; each has a region of its own.
 */
public enum CacheModule {
    aieventclass,
    aiBuildVchWizard,
    generationvoucherfail
}
