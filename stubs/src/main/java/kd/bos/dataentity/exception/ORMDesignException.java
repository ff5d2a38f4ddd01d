// Stand-in for the host platform (kd.bos): a row or query does not fit the entity's design (an unknown field…).
package kd.bos.dataentity.exception;

public class ORMDesignException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ORMDesignException(String message) {
        super(message);
    }
}
