// Stand-in for PultusORM's query condition, for this project's build and Robolectric runs:
// equality clauses joined by AND, their values bound as parameters.
package ninja.sakib.pultusorm.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PultusORMCondition {
    private final List<String> fields;
    private final List<Object> values;

    private PultusORMCondition(List<String> fields, List<Object> values) {
        this.fields = Collections.unmodifiableList(fields);
        this.values = Collections.unmodifiableList(values);
    }

    List<String> getFields() {
        return fields;
    }

    List<Object> getValues() {
        return values;
    }

    public static class Builder {
        private final List<String> fields = new ArrayList<>();
        private final List<Object> values = new ArrayList<>();

        public Builder eq(String field, Object value) {
            fields.add(field);
            values.add(value);
            return this;
        }

        public PultusORMCondition build() {
            return new PultusORMCondition(new ArrayList<>(fields), new ArrayList<>(values));
        }
    }
}
