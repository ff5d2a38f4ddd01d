// Stand-in for the host platform (kd.bos.ext): what the account version lookup needs: the org,
// the account's master id, the period and book type, the account itself and its assist group.
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;

public class AccountVersionReplaceParam {
    private final long orgId;
    private final long masterId;
    private final long accountTableId;
    private final long versionId;
    private final String versionNumber;
    private final DynamicObject period;
    private final long bookTypeId;
    private final DynamicObject account;
    private long assgrpId;

    public AccountVersionReplaceParam(long orgId, long masterId, long accountTableId, long versionId, String versionNumber,
                                      DynamicObject period, long bookTypeId, DynamicObject account, long assgrpId) {
        this.orgId = orgId;
        this.masterId = masterId;
        this.accountTableId = accountTableId;
        this.versionId = versionId;
        this.versionNumber = versionNumber;
        this.period = period;
        this.bookTypeId = bookTypeId;
        this.account = account;
        this.assgrpId = assgrpId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getMasterId() {
        return masterId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public long getVersionId() {
        return versionId;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public DynamicObject getPeriod() {
        return period;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public DynamicObject getAccount() {
        return account;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(long assgrpId) {
        this.assgrpId = assgrpId;
    }
}
