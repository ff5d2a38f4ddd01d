/*
 * Serializable pair of strings naming a plugin class and its description.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;

/**
 * A relation of event rules made by a plugin: the plugin class and its description.
 */
public class EvtRuleRelationPluginDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String plugin;
    private String description;

    /**
     * Leaves both values null; the setters fill them later.
     */
    public EvtRuleRelationPluginDto() {
    }

    /**
     * Stores both values as given, with no checks, null included.
     */
    public EvtRuleRelationPluginDto(String plugin, String description) {
        this.plugin = plugin;
        this.description = description;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
