/*
 * Mutable ParameterizedType whose raw type, owner and type arguments are filled in through
 * setters, so that a generic parameter type such as List<Line> can be rebuilt from message fields.
 */
package cn.cyvodex.syncjvm.model;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 从广播消息中解析出的泛型参数类型, 如 List&lt;Line&gt;
 *
 */
public class BParameterType implements ParameterizedType {
	private Type rawType;
	private Type ownerType;
	/**
	 * Null until it is set, and getActualTypeArguments returns this array itself rather than a
	 * copy.
	 */
	private Type[] actualTypeArguments;

	@Override
	public Type getRawType() {
		return rawType;
	}

	public void setRawType(Type rawType) {
		this.rawType = rawType;
	}

	@Override
	public Type getOwnerType() {
		return ownerType;
	}

	public void setOwnerType(Type ownerType) {
		this.ownerType = ownerType;
	}

	@Override
	public Type[] getActualTypeArguments() {
		return actualTypeArguments;
	}

	public void setActualTypeArguments(Type[] actualTypeArguments) {
		this.actualTypeArguments = actualTypeArguments;
	}
}
