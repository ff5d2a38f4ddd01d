package kd.fi.ai.mservice.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.fi.ai.AcctBook;
import kd.fi.ai.GenVoucherMemoryMergeTask;

/**
 * One voucher generation run of the wizard: the books with their source bills, the operation and
 * build type, the ids under which its progress and failures are kept, and the in-memory vouchers
 * waiting to be merged.
 */
public class BuildVchScheme {
    private String transId;
    private String batchCacheId;
    private String asyncId;
    private String opr;
    private String buildType;
    private List<SelectedAcctBook> selectedBooks = new ArrayList<>();
    private GenVoucherMemoryMergeTask gvMemory;
    private Map<Long, Set<AcctBook>> acctOrg2acctOrgCache = new HashMap<>();
    private Map<String, Set<AcctBook>> bizBook2AcctBookCache = new HashMap<>();

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public String getBatchCacheId() {
        return batchCacheId;
    }

    public void setBatchCacheId(String batchCacheId) {
        this.batchCacheId = batchCacheId;
    }

    /** The id that the run's progress is kept under (the page that started it). */
    public String getAsyncId() {
        return asyncId;
    }

    public void setAsyncId(String asyncId) {
        this.asyncId = asyncId;
    }

    public String getOpr() {
        return opr;
    }

    public void setOpr(String opr) {
        this.opr = opr;
    }

    public String getBuildType() {
        return buildType;
    }

    public void setBuildType(String buildType) {
        this.buildType = buildType;
    }

    public List<SelectedAcctBook> getSelectedBooks() {
        return selectedBooks;
    }

    public void setSelectedBooks(List<SelectedAcctBook> selectedBooks) {
        this.selectedBooks = selectedBooks;
    }

    @JSONField(serialize = false, deserialize = false)
    public GenVoucherMemoryMergeTask getGvMemory() {
        return gvMemory;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setGvMemory(GenVoucherMemoryMergeTask gvMemory) {
        this.gvMemory = gvMemory;
    }

    /** Per business unit, the accounting books its bills' vouchers go into. */
    public Map<Long, Set<AcctBook>> getAcctOrg2acctOrgCache() {
        return acctOrg2acctOrgCache;
    }

    public void setAcctOrg2acctOrgCache(Map<Long, Set<AcctBook>> acctOrg2acctOrgCache) {
        this.acctOrg2acctOrgCache = acctOrg2acctOrgCache;
    }

    /** Per business book of a bill type, the accounting books it is kept in. */
    public Map<String, Set<AcctBook>> getBizBook2AcctBookCache() {
        return bizBook2AcctBookCache;
    }

    public void setBizBook2AcctBookCache(Map<String, Set<AcctBook>> bizBook2AcctBookCache) {
        this.bizBook2AcctBookCache = bizBook2AcctBookCache;
    }
}
