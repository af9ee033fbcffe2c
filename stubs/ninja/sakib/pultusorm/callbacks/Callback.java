// Stand-in for PultusORM's query callback, for this project's build and Robolectric runs.
package ninja.sakib.pultusorm.callbacks;

import ninja.sakib.pultusorm.core.PultusORMQuery;
import ninja.sakib.pultusorm.exceptions.PultusORMException;

public interface Callback {
    void onSuccess(PultusORMQuery.Type type);

    void onFailure(PultusORMQuery.Type type, PultusORMException exception);
}
