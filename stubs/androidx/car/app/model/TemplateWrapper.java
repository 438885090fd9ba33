// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app.model;

import java.util.UUID;

public final class TemplateWrapper {
    private final Template mTemplate;
    private final String mId;

    private TemplateWrapper(Template template, String id) {
        mTemplate = template;
        mId = id;
    }

    public static TemplateWrapper wrap(Template template) { return new TemplateWrapper(template, UUID.randomUUID().toString()); }

    public Template getTemplate() { return mTemplate; }
    public String getId() { return mId; }
}
