// Stand-in for the host platform (kd.bos): a formula that cannot be parsed.
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FormulaException(String message) {
        super(message);
    }
}
