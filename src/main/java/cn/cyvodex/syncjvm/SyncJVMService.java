package cn.cyvodex.syncjvm;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;

/**
 * 同步JVM的服务接口(广播一致)
 * 
 *
 */
public interface SyncJVMService extends IPubListener, MethodInterceptor {
	/**
	 * 标识某个bean需要同步
	 * 
	 * @param source
	 * @return
	 */
	Object setSyncObject(Object source);

	Object getProxyBean(Object arg);
	
	/**
	 * 方法快速检测
	 * @param methodPath
	 * @return
	 */
	boolean maybeSyncJVMMethod(String methodPath);
	
	/**
	 * 判断一个方法是否是同步方法
	 * @param method
	 * @return
	 */
	boolean isSyncJvmMethod(Method method);
	
	/**
	 * 判断一个对象是否是同步JVM对象的代理类
	 * @param source
	 * @return
	 */
	boolean isSyncJvmProxyObject(Object source);
}
