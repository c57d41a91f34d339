/*
 * Tells whether a request matches any exception pattern by plain substring matching. It checks the
 * resolved path first. Parameter values are checked too, but only for requests to the application
 * root.
 */
package com.evtevia.isc.ualogin.client.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * 判断请求地址或请求参数是否包含例外的uri
 */
public class IscWhitePageUtil {
	public static boolean isExceptUri(final HttpServletRequest req,final List<String> exceptUris){
		// 容器解析后的地址（不含路径参数、已去掉../），而非客户端原样传入的URI
		String url = req.getContextPath() + req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
		if(url==null){
			return false;
		}
		for(String str:exceptUris){
			if(url.contains(str)){
				return true;
			}
		}
		// 判断只传个参数 没传地址的情况（请求地址不是应用根路径时不看参数）
		if(url.length() > req.getContextPath().length() + 1){
			return false;
		}
		Map parameterMap=req.getParameterMap(); //url参数
		Set paramSet=parameterMap.entrySet();
		Iterator it=paramSet.iterator();
		while(it.hasNext()){
			Map.Entry element=(Map.Entry)it.next();
		    String[] values=(String[]) element.getValue();
		    for(int i=0;i<=values.length-1;i++){
		    	for(String str:exceptUris){
		    		if(values[i].contains(str)){
						return true;
					}
		    	}
		    }
		 }
		return false;
	}
}
