// Stand-in for jfuzzydate's FuzzyDateFormat (not served by Maven Central): getInstance() gives a
// formatter that hands on to org.ocpsoft.prettytime ("3 hours ago").
package net.sf.jfuzzydate;

import java.util.Date;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class FuzzyDateFormat {
    public static FuzzyDateFormatter getInstance() {
        return new FuzzyDateFormatter() {
            public String formatDistance(Date date, Locale locale) {
                return new PrettyTime(locale).format(date);
            }
        };
    }
}
