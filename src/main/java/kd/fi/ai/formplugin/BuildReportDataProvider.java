/*
 * Fills display columns for a page of log rows read through the ES data provider. getData takes
 * the page from the superclass and gathers the distinct period, account book and source-bill ids.
 * It resolves each group with one cache load into an id-to-text map and then writes period name,
 * book-type name, source-bill name and source-system name onto every row. A row whose id is not
 * found gets null in those columns.
 */
package kd.fi.ai.formplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.logbill.ESDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.model.common.PairTuple;

public class BuildReportDataProvider extends ESDataProvider {

    public BuildReportDataProvider(IFormView formView) {
        super(formView);
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection data = super.getData(start, limit);
        //补全数据。
        if (data.isEmpty())
            return data;
        // Sets remove duplicate ids, so a page of 50 rows that share 2 periods queries only 2
        // periods.
        Set<Long> periods = new HashSet<>();
        Set<Long> accountbooks = new HashSet<>();
        Set<String> srcbillnums = new HashSet<>();
        for (DynamicObject obj : data) {
            periods.add(obj.getLong("periodid"));
            accountbooks.add(obj.getLong("accountbookid"));
            srcbillnums.add(obj.getString("sourcebillnumber"));
        }
        Map<Object, DynamicObject> periodcol = BusinessDataServiceHelper.loadFromCache("bd_period", "id,name", new QFilter[]{new QFilter("id", "in", periods)});
        Map<Long, String> periodMap = new HashMap<>(periodcol.size());
        periodcol.values().stream().forEach(o -> {
            String s = periodMap.put(o.getLong("id"), o.getString("name"));
        });
        // The accountbook column shows the book type's name, read through the "bookstype.name"
        // path, rather than the book's own name.
        Map<Object, DynamicObject> accountbookcol = BusinessDataServiceHelper.loadFromCache("gl_accountbook", "id,bookstype.name", new QFilter[]{new QFilter("id", "in", accountbooks)});
        Map<Long, String> accountBookMap = new HashMap<>(accountbookcol.size());
        accountbookcol.values().stream().forEach(o -> {
            String s = accountBookMap.put(o.getLong("id"), o.getString("bookstype.name"));
        });
        Map<Object, DynamicObject> srcbills = BusinessDataServiceHelper.loadFromCache("bos_entityobject", "id,name,bizappid.name", new QFilter[]{new QFilter("id", "in", srcbillnums)});
        // Keys are entity-object id strings, matched against each row's "sourcebillnumber". Each
        // value pairs the entity name with its business app's name.
        Map<String, PairTuple<String, String>> srcbillMap = new HashMap<>(accountbookcol.size());
        srcbills.values().stream().forEach(o -> {
            PairTuple tuple = srcbillMap.put(o.getString("id"), new PairTuple<>(o.getString("name"),o.getString("bizappid.name")));
        });

        for (DynamicObject row : data) {
            row.set("period", periodMap.get(row.getLong("periodid")));
            row.set("accountbook", accountBookMap.get(row.getLong("accountbookid")));
            PairTuple<String, String> pair = srcbillMap.get(row.getString("sourcebillnumber"));
            // The pair's key becomes sourcebill and its value becomes sourcesys. Both stay null
            // when the source bill was not found.
            row.set("sourcebill", pair == null ? null : pair.getKey());
            row.set("sourcesys", pair == null ? null : pair.getValue());
        }
        return data;
    }
}
