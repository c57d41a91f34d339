/*
 * Result type for tokenAuthentication that declares no fields beyond those BaseDO supplies.
 */
package org.jasig.cas.adaptors.thebastshopsso.vo;

import com.thebeastshop.common.BaseDO;

public class SSOTokenAuthenticationOutput extends BaseDO {

    public SSOTokenAuthenticationOutput() {
    }
}
