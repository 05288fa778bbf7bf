/*
 * Serialises objects to JSON with one shared Jackson ObjectMapper. It turns the checked
 * IOException into an unchecked JsonRuntimeException.
 */
package cn.cyvodex.syncjvm.utils;

import cn.cyvodex.syncjvm.exception.JsonRuntimeException;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * json 工具
 *
 */
public class Json {
	static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * 对象转为json字符串
	 * @param obj
	 * @return
	 */
	public static String toJson(Object obj) {
		try {
			return mapper.writeValueAsString(obj);
		} catch (IOException e) {
			// The message includes obj's toString, and the original exception is kept as the
			// cause.
			throw new JsonRuntimeException("toJson error: " + obj, e);
		}
	}
}
