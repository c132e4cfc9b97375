/*
 * Checks that resource enum entries give their message text, and that an argument is substituted
 * into a message with a placeholder.
 */
package kd.tmc.creditm.common.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** J20 localised messages. */
class CreditmComResourceEnumTest {

    @Test
    void givesAndFormatsItsMessages() {
        assertEquals("币种需要和上级框架中的币种一致。", CreditmComResourceEnum.CreditmValidateFrameHelper_7.loadKDString());
        // "F1" fills the placeholder inside the brackets.
        assertEquals("上级框架[F1]正在更新中，请稍后重试。", CreditmComResourceEnum.CreditFrameworkHelper_0.loadKDString("F1"));
    }
}
