// Stand-in for the platform (kd.bos), not the real one: ids from the store's one sequence, and
// statements of the form "update t_<entity> set f<field>=?, ... where f<field>=? and ..." run on the
// stored objects, each parameter row giving its affected-row count.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DB {

    private static final Pattern UPDATE = Pattern.compile("update\\s+t_(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(.+)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static long genLongId(String tableName) {
        return MemoryStore.newId();
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Matcher matcher = UPDATE.matcher(sql.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("unsupported statement: " + sql);
        }
        List<String> sets = fields(matcher.group(2).split(","));
        List<String> wheres = fields(matcher.group(3).split("(?i)\\s+and\\s+"));
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            Object[] row = params.get(i);
            for (DynamicObject obj : MemoryStore.stored(matcher.group(1))) {
                boolean matches = true;
                for (int w = 0; w < wheres.size(); w++) {
                    matches = matches && QFilter.compare(obj.get(wheres.get(w)), row[sets.size() + w]) == 0;
                }
                if (matches) {
                    for (int s = 0; s < sets.size(); s++) {
                        obj.set(sets.get(s), row[s]);
                    }
                    counts[i]++;
                }
            }
        }
        return counts;
    }

    /** "fxxx=?" gives the field xxx. */
    private static List<String> fields(String[] assignments) {
        List<String> fields = new ArrayList<>();
        for (String assignment : assignments) {
            fields.add(assignment.split("=")[0].trim().substring(1));
        }
        return fields;
    }
}
