// Stand-in for the platform (kd.bos), not the real one: ANDs the rows of a FilterCondition.
package kd.bos.entity.filter;

import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean buildAll) {
        this.condition = condition;
    }

    public void buildFilter(boolean buildAll) {
        qFilter = QFilter.of("1=1");
        for (Map<String, Object> row : condition.filterRow) {
            qFilter.and(new QFilter((String) row.get("field"), (String) row.get("compare"), row.get("value")));
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
