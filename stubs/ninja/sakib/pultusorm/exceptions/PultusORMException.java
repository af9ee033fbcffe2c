// Stand-in for PultusORM's exception, for this project's build and Robolectric runs.
package ninja.sakib.pultusorm.exceptions;

public class PultusORMException extends Exception {
    public PultusORMException(String message, Throwable cause) {
        super(message, cause);
    }
}
