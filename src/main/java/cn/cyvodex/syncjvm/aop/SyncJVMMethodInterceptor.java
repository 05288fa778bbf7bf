/*
 * Advice attached to every sync proxy: each call on the proxy lands in invoke, which runs calls to
 * unregistered methods directly on the target and hands the rest to SyncJVMService.invoke, which
 * broadcasts them and waits for this JVM's result.
 */
package cn.cyvodex.syncjvm.aop;

import cn.cyvodex.syncjvm.SyncJVMService;

import java.lang.reflect.Method;

import javax.annotation.Resource;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 当调用被@SyncJVM管理的类或方法, 都会被重定向到此处来.<br>
 * 处理流程:
 * 1. 通过redis pub/sub广播该操作
 * 2. 所有订阅此channel消息的jvm(包括本jvm) 执行该操作
 * 3. 等待并返回本jvm的执行结果
 *
 *
 */
public class SyncJVMMethodInterceptor implements MethodInterceptor {
	private static Logger logger = LoggerFactory.getLogger(SyncJVMMethodInterceptor.class);
	@Resource(name = "syncJVMService")
	SyncJVMService syncJVMService;

	@Override
	public Object invoke(MethodInvocation methodInvo) throws Throwable {
		/**
		 * 非SyncJVM的方法, 不被代理的方法直接调用实现的该方法并返回之
		 */
		if (!syncJVMService.isSyncJvmMethod(methodInvo.getMethod())) {
			// isSyncJvmMethod matches the exact Method object cached by setSyncObject, so unmarked
			// methods and unmarked overloads skip the broadcast.
			return methodInvo.proceed();
		}

		/**
		 * processor SyncJVM 
		 */
		return syncJVMService.invoke(methodInvo);
	}

	/**
	 * 查找目标对象上与被调用方法同名同参数的实现方法
	 */
	private Method getImplMethod(MethodInvocation methodInvo) {
		// getMethod on the target's class finds public methods only; on either failure the trace
		// is printed and null is returned.
		Method interfacesMethod = methodInvo.getMethod();
		Method implMethod = null;
		try {
			implMethod = methodInvo.getThis().getClass()
					.getMethod(interfacesMethod.getName(),
							interfacesMethod.getParameterTypes());
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return implMethod;
	}

	protected static void debug(String msg) {
		if (logger.isDebugEnabled()) {
			logger.debug("SYNCJVM_DEBUG:" + msg);
		}
	}
}
