package kd.fi.ai.mservice.builder;

/**
 * Builds the vouchers of a generation scheme.
 */
public interface BuildVchService {
    /** Builds the scheme's vouchers; returns the id of the run, under which its report is kept. */
    String BuildVoucher(BuildVchScheme scheme);
}
