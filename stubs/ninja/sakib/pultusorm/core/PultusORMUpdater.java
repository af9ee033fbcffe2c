// Stand-in for PultusORM's updater, for this project's build and Robolectric runs: the columns to
// set and the condition that picks the rows.
package ninja.sakib.pultusorm.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PultusORMUpdater {
    private final PultusORMCondition condition;
    private final List<String> fields;
    private final List<Object> values;

    private PultusORMUpdater(PultusORMCondition condition, List<String> fields, List<Object> values) {
        this.condition = condition;
        this.fields = Collections.unmodifiableList(fields);
        this.values = Collections.unmodifiableList(values);
    }

    PultusORMCondition getCondition() {
        return condition;
    }

    List<String> getFields() {
        return fields;
    }

    List<Object> getValues() {
        return values;
    }

    public static class Builder {
        private PultusORMCondition condition;
        private final List<String> fields = new ArrayList<>();
        private final List<Object> values = new ArrayList<>();

        public Builder condition(PultusORMCondition condition) {
            this.condition = condition;
            return this;
        }

        public Builder set(String field, Object value) {
            fields.add(field);
            values.add(value);
            return this;
        }

        public PultusORMUpdater build() {
            return new PultusORMUpdater(condition, new ArrayList<>(fields), new ArrayList<>(values));
        }
    }
}
