// Stand-in for the host platform (kd.bos): the form metadata, which this host takes from the scenario.
package kd.bos.form;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }
}
