package kd.fi.ai;

/**
 * How the entries of a built voucher are sorted (see {@link VchTplEntryOrderOption} for the orders).
 */
public class VchTplEntryNewSortOption extends VchTplEntryOrderOption {
}
