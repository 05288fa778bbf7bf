/*
 * Holds one broadcast method call: the target class name, the method name, the argument values and
 * their declared types. It turns the declared types into Class objects so that the method can be
 * looked up.
 */
package cn.cyvodex.syncjvm.model;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 广播的一次方法调用: 类名, 方法名, 参数及参数类型
 *
 */
public class BroadcastMessage {
	private String bmid; // 广播一致性id
	private String className;
	private String methodName;
	private Object[] param;
	private Type[] paramType;

	/**
	 * 参数类型的Class(泛型参数取其原始类型), 用于查找方法
	 * @return
	 */
	public Class[] getParamClassTypes() {
		// paramType must be set before this is called, or a NullPointerException is thrown. The
		// result has one entry per declared type, in the same order as param.
		Class[] classTypes = new Class[paramType.length];
		for (int i = 0; i < paramType.length; i++) {
			Type type = paramType[i];
			// For example, {int.class, a ParameterizedType for List<Line>} gives {int.class,
			// List.class}. A Type that is neither a Class nor has a Class raw type makes the cast
			// throw ClassCastException.
			classTypes[i] = (Class) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
		}
		return classTypes;
	}

	public String getBmid() {
		return bmid;
	}

	public void setBmid(String bmid) {
		this.bmid = bmid;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public Object[] getParam() {
		return param;
	}

	public void setParam(Object[] param) {
		this.param = param;
	}

	public Type[] getParamType() {
		return paramType;
	}

	public void setParamType(Type[] paramType) {
		this.paramType = paramType;
	}
}
