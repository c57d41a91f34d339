/*
 * Carries getApplicationList's result; the setter stores the given list reference and the getter
 * returns that same reference, uncopied.
 */
package org.jasig.cas.adaptors.thebastshopsso.vo;

import com.thebeastshop.common.BaseDO;

import java.util.List;

public class SSOApplicationOutput extends BaseDO {

    private List<SSOApplication> applications;

    public List<SSOApplication> getApplications() {
        return applications;
    }

    public void setApplications(List<SSOApplication> applications) {
        this.applications = applications;
    }
}
