// Stand-in for the platform (kd.bos), not the real one: a saved filter, as rows of
// {"field": property path, "compare": operator of QFilter, "value": value}.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterCondition {

    public List<Map<String, Object>> filterRow = new ArrayList<>();
}
