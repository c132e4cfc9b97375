// Stand-in for the treasury layer (kd.tmc.fbp), not the real one.
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {

    /** The date without its time of day when dropTime is set. */
    public static Date getDataFormat(Date date, boolean dropTime) {
        return dropTime ? Date.from(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
                .atStartOfDay(ZoneId.systemDefault()).toInstant()) : date;
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date getCurrentDate() {
        return new Date();
    }
}
