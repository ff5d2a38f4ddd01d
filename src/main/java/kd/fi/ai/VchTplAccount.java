/*
 * Pairs one account's id, number and name with the expression that decides when that account
 * applies. VchTplAccounts keeps these in order.
 */
package kd.fi.ai;

/**
 * An account of a conditional account setting, with the condition under which it applies.
 */
public class VchTplAccount {
    /**
     * A primitive long, so an account with no id set reads as 0.
     */
    private long accountid;
    private String accountNumber;
    private String accountName;
    /**
     * Starts as an empty expression rather than null, so getFilterSet() returns null only after
     * setFilterSet(null).
     */
    private VchTplExpression filterSet = new VchTplExpression();

    public long getAccountid() {
        return accountid;
    }

    public void setAccountid(long accountid) {
        this.accountid = accountid;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        this.filterSet = filterSet;
    }
}
