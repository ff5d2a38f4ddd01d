/*
 * Picks, at compile time, one inner value handler for a voucher entry's account based on the
 * template's source type, then forwards each row's evaluation to it. Compile must run before
 * GetVchFldValue, because the handler and the variable map are only built there. An empty or
 * unknown source type leaves no handler, and every row then yields null. The variable map collects
 * the bill fields the chosen handler reads, copied up from it after it compiles itself.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;

/**
 * 凭证分录的科目取数器。编译时按科目的取值来源选出取数器：固定值（fix）取模板的科目 id，
 * 科目映射（mapping）、表达式（exp，结果为科目 id 或科目编码）、条件表达式（conditionexp）、
 * 业财映射（commonmapping）。
 */
public class AcctGetHandle extends AbstractGetValueHandle<Object> {
    private final VchTplAccts vchTempAccts;
    private AbstractGetValueHandle<Object> handler;

    public AcctGetHandle(ISingleTaskContext taskContext, VchTplAccts vchTempAccts) {
        super(taskContext);
        // A null template becomes an empty one, so Compile can read its source type without a null
        // check; with no source type set, no handler is chosen.
        this.vchTempAccts = vchTempAccts == null ? new VchTplAccts() : vchTempAccts;
    }

    public VchTplAccts getVchTempAccts() {
        return vchTempAccts;
    }

    /** 编译出的取数器；取值来源为空或不认识时为 null */
    public AbstractGetValueHandle<Object> getHandler() {
        return handler;
    }

    @Override
    public void Compile() {
        String sourceType = vchTempAccts.getSourcetype();
        // Reset first, so a second Compile after the template changed does not keep the previous
        // handler.
        handler = null;
        if ("fix".equalsIgnoreCase(sourceType)) {
            handler = new FixHandle(taskContext, vchTempAccts.getConstid());
        } else if ("mapping".equalsIgnoreCase(sourceType)) {
            handler = new AccountGetFromMapHandle(taskContext, vchTempAccts);
        } else if ("exp".equalsIgnoreCase(sourceType)) {
            handler = new FormulaHandle(taskContext, vchTempAccts.getExp());
        } else if ("conditionexp".equalsIgnoreCase(sourceType)) {
            handler = new DirectoryHandle(taskContext, new AccountDirectoryGetHandle(taskContext, vchTempAccts.getVchTplAcccounts()));
        } else if ("commonmapping".equalsIgnoreCase(sourceType)) {
            // Each factor's input is its source field key when set, otherwise its entity
            // expression; the list keeps factor order, which is the order the mapping joins the
            // input values in.
            List<String> inputs = new ArrayList<>();
            for (VchTplAcctFactorMap factor : vchTempAccts.getFactorMaps()) {
                inputs.add(factor.getSourceFieldKey() == null || factor.getSourceFieldKey().isEmpty() ? factor.getEntityExp() : factor.getSourceFieldKey());
            }
            Long mappingId = vchTempAccts.getFlexMappingId();
            // A missing mapping id is passed as 0.
            handler = new VchFlexMappingGetHandle(taskContext, mappingId == null ? 0L : mappingId, inputs);
        }
        // Cleared before copying, so the map holds only the fields of the handler compiled this
        // time.
        getVars().clear();
        if (handler != null) {
            handler.Compile();
            getVars().putAll(handler.getVars());
        }
    }

    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Map<String, Object> extVars) {
        return handler == null ? null : handler.GetVchFldValue(fldProperties, sourceRow, extVars);
    }

    /** 固定科目 */
    private static class FixHandle extends AbstractGetValueHandle<Object> {
        private final long accountId;

        FixHandle(ISingleTaskContext taskContext, long accountId) {
            super(taskContext);
            this.accountId = accountId;
        }

        @Override
        public void Compile() {
        }

        @Override
        public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Map<String, Object> extVars) {
            // Every row gets the same id; the row and variables are ignored.
            return accountId;
        }
    }

    /** 表达式的值：单据上的科目字段给出科目 id，文字给出科目编码 */
    private static class FormulaHandle extends AbstractGetValueHandle<Object> {
        private final String formula;
        private FormulaMode<Object> mode;

        FormulaHandle(ISingleTaskContext taskContext, String formula) {
            super(taskContext);
            this.formula = formula;
        }

        @Override
        public void Compile() {
            // Compile must precede GetVchFldValue, since mode is only set here.
            mode = compileFormula(formula);
        }

        @Override
        public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Map<String, Object> extVars) {
            Object value = mode.GetValue(fldProperties, sourceRow, extVars);
            // Numeric results other than Long are cut to a long, so a BigDecimal 1001 becomes
            // 1001L and 12.9 becomes 12; Long values and non-numeric values such as an account
            // number pass unchanged.
            if (value instanceof Number && !(value instanceof Long)) {
                return ((Number) value).longValue();
            }
            return value;
        }
    }

    /** 条件表达式选出的科目 id */
    private static class DirectoryHandle extends AbstractGetValueHandle<Object> {
        private final AccountDirectoryGetHandle directory;

        DirectoryHandle(ISingleTaskContext taskContext, AccountDirectoryGetHandle directory) {
            super(taskContext);
            this.directory = directory;
        }

        @Override
        public void Compile() {
            directory.Compile();
            // Copies the directory's variables so they reach AcctGetHandle's own map when it
            // copies this handler's.
            getVars().putAll(directory.getVars());
        }

        @Override
        public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Map<String, Object> extVars) {
            List<Object> account = directory.GetVchFldValue(fldProperties, sourceRow, extVars);
            // Only the first account the directory returns is used; an empty list gives null.
            return account.isEmpty() ? null : account.get(0);
        }
    }
}
