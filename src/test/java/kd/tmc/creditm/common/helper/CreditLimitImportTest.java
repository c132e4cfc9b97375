/*
 * Runs CreditLimitImportHelper over rows shaped as an import delivers them, with amounts as text
 * and base data and entry rows as JSON. One test runs setData, verifyData and buildTree in that
 * order on a valid row and checks the fields they add. The other breaks a valid row one rule at a
 * time and expects a KDBizException with a set message.
 */
package kd.tmc.creditm.common.helper;

import static kd.tmc.creditm.common.helper.Data.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;

/** J15 importing credit limits from rows. */
class CreditLimitImportTest {

    static {
        // Runs once when the class loads, so both numbers resolve in every test. IMP-ALL is
        // comprehensive and IMP-LOAN is not, so rows built on IMP-LOAN reach the type-row rules.
        saved("cfm_credittype", "number", "IMP-ALL", "iscomprehensive", true);
        saved("cfm_credittype", "number", "IMP-LOAN", "iscomprehensive", false);
    }

    /** A row as the import hands it over: texts and JSON. */
    private static Map<String, Object> row(String creditType, String typeEntries) {
        // Each call returns a new map with newly parsed JSON, so one case can change its row
        // without affecting another. The org row names O1, the same as the limit's org, and the
        // guarantee row has a ratio of 25 but no amount.
        Map<String, Object> row = new HashMap<>();
        row.put("org", JSON.parseObject("{\"number\":\"O1\"}"));
        row.put("totalamt", "1000");
        row.put("orgsharetype", OrgShareTypeEnum.APPOINTSHARE.getValue());
        row.put("credittype", JSON.parseObject("{\"number\":\"" + creditType + "\"}"));
        row.put("entry_org", JSON.parseArray("[{\"o_org\":{\"number\":\"O1\"}}]"));
        row.put("entry_type", JSON.parseArray(typeEntries));
        row.put("entry_gcontract", JSON.parseArray("[{\"gratio\":\"25\"}]"));
        return row;
    }

    /**
     * The cast always holds, because every entry the builder puts in the map is a JSONArray.
     */
    private static JSONArray array(Map<String, Object> row, String entry) {
        return (JSONArray) row.get(entry);
    }

    @Test
    void fillsValidatesAndBuildsTheTreesOfAnImportedRow() {
        // A comprehensive type accepts several type rows, and the first row names two numbers in
        // one comma-separated cell.
        Map<String, Object> row = row("IMP-ALL", "[{\"t_credittype\":{\"number\":\"IMP-ALL,IMP-LOAN\"}},"
                + "{\"t_credittype\":{\"number\":\"IMP-LOAN\"}}]");

        CreditLimitImportHelper.setData(row);
        CreditLimitImportHelper.verifyData(row);
        CreditLimitImportHelper.buildTree(row);

        // The row has no isgrouplimit value, so after the calls it reads FALSE, and the org has
        // been copied to createorg.
        assertEquals(row.get("org"), row.get("createorg"));
        assertEquals(Boolean.FALSE, row.get("isgrouplimit"));
        // The guarantee amount is derived from the total and the ratio: 1000 times 25 percent
        // gives 250. It comes back with six decimals, and assertEquals on BigDecimal compares that
        // scale too.
        assertEquals(new BigDecimal("250.000000"), array(row, "entry_gcontract").getJSONObject(0).get("gamount"));
        JSONObject top = array(row, "entry_type").getJSONObject(0);
        assertNotNull(top.getLong("id"));
        // buildTree gives the first type row an id and links the second row to it through pid,
        // while the single org row gets pid 0.
        assertEquals(top.getLong("id"), array(row, "entry_type").getJSONObject(1).getLong("pid"));
        assertEquals(0L, array(row, "entry_org").getJSONObject(0).getLong("pid"));
    }

    private static void assertImportError(String message, Consumer<Map<String, Object>> change) {
        // The base row is valid for a non-comprehensive type: one type row naming the same single
        // number, and one org row matching the limit's org.
        Map<String, Object> row = row("IMP-LOAN", "[{\"t_credittype\":{\"number\":\"IMP-LOAN\"}}]");
        change.accept(row);
        // Both calls sit inside the lambda, so the expected message may come from either one.
        assertEquals(message, assertThrows(KDBizException.class, () -> {
            CreditLimitImportHelper.setData(row);
            CreditLimitImportHelper.verifyData(row);
        }).getMessage());
    }

    @Test
    void rejectsEachKindOfInvalidRow() {
        assertImportError("总授信额度非法", row -> row.put("totalamt", "many"));
        assertImportError("担保比例非法", row -> array(row, "entry_gcontract").getJSONObject(0).put("gratio", "x"));
        assertImportError("担保比例不能为空", row -> array(row, "entry_gcontract").getJSONObject(0).remove("gratio"));
        assertImportError("授信类别不能为空", row -> row.remove("credittype"));
        assertImportError("授信类别【NONE】不存在", row -> row.put("credittype", JSON.parseObject("{\"number\":\"NONE\"}")));
        // These four cases depend on IMP-LOAN not being comprehensive. Each covers one way the
        // type rows can be wrong: empty, duplicated, naming two numbers, or naming another type.
        assertImportError("授信类别为专项授信时，类别共享分录不能为空", row -> array(row, "entry_type").clear());
        assertImportError("授信类别为专项授信时，类别共享分录不能有多条", row -> array(row, "entry_type").add(array(row, "entry_type").get(0)));
        assertImportError("授信类别为专项授信时，类别共享分录的授信类别只能单选",
                row -> array(row, "entry_type").getJSONObject(0).getJSONObject("t_credittype").put("number", "IMP-LOAN,IMP-ALL"));
        assertImportError("授信类别为专项授信时，类别共享分录的授信类别必须和授信类别一致",
                row -> array(row, "entry_type").getJSONObject(0).getJSONObject("t_credittype").put("number", "IMP-ALL"));
        assertImportError("组织共享分录不能为空", row -> array(row, "entry_org").clear());
        assertImportError("非集团授信，只能添加一条组织共享记录", row -> array(row, "entry_org").add(array(row, "entry_org").get(0)));
        assertImportError("非集团授信,组织共享记录的资金组织必须和授信主体相同",
                row -> array(row, "entry_org").getJSONObject(0).getJSONObject("o_org").put("number", "O2"));
        // The multi-number check on an org row is reached here with isgrouplimit true and down
        // sharing together.
        assertImportError("集团授信并且组织共享方式为向下共享时,组织共享记录的资金组织只能单选", row -> {
            row.put("isgrouplimit", true);
            row.put("orgsharetype", OrgShareTypeEnum.DOWNSHARE.getValue());
            array(row, "entry_org").getJSONObject(0).getJSONObject("o_org").put("number", "O1,O2");
        });
    }
}
