/*
 * Holds one integer constant in a class that cannot be instantiated.
 */
package coil.base;

public final class R$id {
    public static final int a = 2131296501;

    private R$id() {
    }
}
