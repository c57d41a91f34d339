/*
 * Decides for each request whether the on/off switch sends it straight down the filter chain. A
 * lazily created singleton reads the switch through the inherited getter. When the switch is off,
 * the request is passed on and the caller is told it was handled.
 */
package com.evtevia.isc.ualogin.client.util;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * isc权限控制者
 * 
 */
public class ISCAuthRouter extends ISCAuthPowerGetter {

	private static ISCAuthRouter router;

	/**
	 * 私有构造器
	 * 
	 */
	private ISCAuthRouter() {

	}

	/**
	 * 构造单例
	 * 
	 */
	public static ISCAuthRouter getRouter() {
		if (ISCAuthRouter.router == null) {
			router = new ISCAuthRouter();
		}

		return ISCAuthRouter.router;
	}

	/**
	 * 检测是否去本地工具 <br/>
	 * iscAuthPower为off时直接交给过滤链处理
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @param filterChain
	 * @return true 表示去了本地工具
	 */
	public boolean isRouteToLocal(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
		throws IOException, ServletException {
		Lock lockObj = new ReentrantLock();
		lockObj.lock();
		try {
			// 获取权限
			String power = this.getIscAuthPower(servletRequest);
			// Any value other than off, including on or an unexpected string, returns false
			// without calling the chain.
			if (!ISCAuthRouteSettings.ISC_AUTH_POWER_OFF.equals(power)) {
				return false;
			}

			filterChain.doFilter(servletRequest, servletResponse);
		} finally {
			lockObj.unlock();
		}

		return true;
	}
}
