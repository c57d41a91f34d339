/*
 * Tells whether exactly one string in a list is non-empty, counting each entry with the
 * commons-lang emptiness check so null and "" are skipped.
 */
package org.jasig.cas.util;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * StringUtil : complément de {@link org.apache.commons.lang.StringUtils}.
 */
public class StringUtil {
    
    /**
     * onlyOneIsNotEmpty.
     * 
     * @param list list
     * 
     * @return boolean
     */
    public static boolean onlyOneIsNotEmpty(List<String> list) {
        int i = 0;
        for (String item : list) {
            if (StringUtils.isNotEmpty(item)) {
                i++;
            }
        }
        // For [null, "a", ""] the count is 1, giving true; zero or two non-empty entries give
        // false.
        if (i == 1) {
            return true;
        }
        return false;
    }
}
