/*
 * Stand-in for the ENT platform's Adapter (outside code that no registry serves): maps a list of
 * beans onto new beans of another class by copying the same-named properties (Spring's BeanUtils).
 */
package org.valnorex.socle.core.utils.adapter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;

public class Adapter {

    public <T> List<T> mapToList(List<?> sources, Class<T> classeCible) {
        List<T> cibles = new ArrayList<T>();
        for (Object source : sources) {
            T cible = BeanUtils.instantiate(classeCible);
            BeanUtils.copyProperties(source, cible);
            cibles.add(cible);
        }
        return cibles;
    }
}
