/*
 * Checked exception with no fields or messages of its own.
 */
package at.anext.nxi;

public class NXNotReadyException extends Exception {

    private static final long serialVersionUID = -3860957985890329226L;

}
