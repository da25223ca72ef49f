// Stand-in for Cloud Firestore's DocumentSnapshot: a copy of one document's fields.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final Map<String, Object> fields;

    DocumentSnapshot(Map<String, Object> fields) {
        this.fields = fields;
    }

    public boolean exists() {
        return fields != null;
    }

    /** The field's value, or null when the field or the document is missing. */
    public Object get(String field) {
        return fields == null ? null : fields.get(field);
    }
}
