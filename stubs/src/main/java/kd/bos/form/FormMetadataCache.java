// Stand-in for the platform's form metadata cache, read from standin.Meta.
package kd.bos.form;

import standin.Meta;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(Meta.of(formId).entity());
    }
}
