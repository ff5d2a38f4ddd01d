package kd.fi.ai;

/**
 * How the entries of a built voucher are merged and ordered (see {@link VchTplEntryOrderOption} for the orders).
 */
public class VchTplEntryMergeOption extends VchTplEntryOrderOption {
}
