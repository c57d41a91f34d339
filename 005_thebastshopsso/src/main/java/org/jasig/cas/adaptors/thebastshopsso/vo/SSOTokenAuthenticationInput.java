/*
 * Adds no members, so everything it has comes from BaseDO.
 */
package org.jasig.cas.adaptors.thebastshopsso.vo;

import com.thebeastshop.common.BaseDO;

public class SSOTokenAuthenticationInput extends BaseDO {
}
