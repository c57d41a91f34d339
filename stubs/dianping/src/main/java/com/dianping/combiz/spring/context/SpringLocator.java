/*
 * Stand-in for com.dianping.combiz.spring.context.SpringLocator (the com.dianping.combiz library, not
 * published): declared as a bean in the web application's Spring context, it keeps that context
 * and looks beans up in it by name.
 */
package com.dianping.combiz.spring.context;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringLocator implements ApplicationContextAware {

    private static ApplicationContext context;

    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static Object getBean(String name) {
        if (context == null) {
            throw new IllegalStateException("no Spring context: declare a SpringLocator bean");
        }
        return context.getBean(name);
    }
}
