package kd.fi.ai.mservice.builder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.fi.ai.builder.GLVoucherUnionType;

/**
 * The bills of one source bill type chosen for a book: their ids, how they are gathered into
 * vouchers, and the templates they may use, in the order they are tried.
 */
public class SelectedSourceBill {
    private String entityNumber;
    private Set<Object> billIds = new LinkedHashSet<>();
    private GLVoucherUnionType unionType = GLVoucherUnionType.Single;
    private String unionFields;
    private List<Long> templateIds = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Object> billIds) {
        this.billIds = billIds;
    }

    public GLVoucherUnionType getUnionType() {
        return unionType;
    }

    public void setUnionType(GLVoucherUnionType unionType) {
        this.unionType = unionType;
    }

    public String getUnionFields() {
        return unionFields;
    }

    public void setUnionFields(String unionFields) {
        this.unionFields = unionFields;
    }

    public List<Long> getTemplateIds() {
        return templateIds;
    }

    public void setTemplateIds(Collection<Long> templateIds) {
        this.templateIds = new ArrayList<>(templateIds);
    }
}
