package kd.fi.v2.fah.models.event.acctrule;

import java.io.Serializable;

import kd.fi.v2.fah.storage.IKeyedItem;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * The configuration of one accounting purpose in an accounting rule (stored as an accounting
 * group, fah_evt_acctgroup): the purpose, its position among the rule's purposes, and its parts
 * ({@link AcctInfo}) by seq.
 */
public class AcctPurposeCollection implements IKeyedItem<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long acctPurposeId;
    private int seq;
    private String name;
    private final BaseMutableArrayMapStorage<Integer, AcctInfo> infos = new BaseMutableArrayMapStorage<>();

    @Override
    public Long fetchKey() {
        return acctPurposeId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAcctPurposeId() {
        return acctPurposeId;
    }

    public void setAcctPurposeId(Long acctPurposeId) {
        this.acctPurposeId = acctPurposeId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The part with the seq (0 the public info), or null. */
    public AcctInfo get(int seq) {
        return infos.get(seq);
    }

    /** Adds the part, or replaces the one with the same seq. */
    public void add(AcctInfo info) {
        infos.add(info);
    }

    /** The parts in the order they were added; null when there are none. */
    public AcctInfo[] getValues() {
        return infos.getValues();
    }
}
