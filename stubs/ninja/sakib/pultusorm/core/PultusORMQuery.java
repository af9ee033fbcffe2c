// Stand-in for PultusORM's query types, for this project's build and Robolectric runs.
package ninja.sakib.pultusorm.core;

public class PultusORMQuery {
    public enum Type {
        SAVE, UPDATE, DELETE
    }
}
