// Stand-in for jfuzzydate's FuzzyDateFormatter (not served by Maven Central): the distance of a
// date from now in words, handed on to org.ocpsoft.prettytime.
package net.sf.jfuzzydate;

import java.util.Date;
import java.util.Locale;

public interface FuzzyDateFormatter {
    String formatDistance(Date date, Locale locale);
}
