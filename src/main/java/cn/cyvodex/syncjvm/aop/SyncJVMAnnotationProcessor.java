/*
 * Spring bean post-processor that replaces each bean whose class carries @SyncJVM, directly or
 * inherited from a superclass, with the proxy returned by syncJVMService.setSyncObject, before the
 * bean's init callbacks run. A bean that is already a registered sync proxy is passed through
 * unchanged.
 */
package cn.cyvodex.syncjvm.aop;

import cn.cyvodex.syncjvm.SyncJVMService;
import cn.cyvodex.syncjvm.annotation.SyncJVM;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * @SyncJVM注解处理器
 *          <p>
 *          将@SyncJVM标记的类生成代理对象,使代理对象能监听其注解的方法执行,并广播该方法, 并由另外的JVM来同步的执行这个方法
 *
 */
public class SyncJVMAnnotationProcessor implements BeanPostProcessor {
	static Logger logger = LoggerFactory
			.getLogger("SyncJVMAnnotationProcessor");
	@Resource(name = "syncJVMService")
	SyncJVMService syncJVMService;

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName)
			throws BeansException {
		// getAnnotation on the runtime class sees only a class-level @SyncJVM, so beans marked
		// only on methods are not proxied here; method marks are read later by setSyncObject.
		if (bean.getClass().getAnnotation(SyncJVM.class) != null) {
			// already proxied, maybe xxxContext.xml was imported more than once
			if (syncJVMService.isSyncJvmProxyObject(bean)) {
				logger.warn("Maybe import some xxxContext.xml more times, check out please");
				return bean;
			}

			System.err.println(bean.getClass()
					+ ", beanName:"
					+ beanName
					+ " use SyncJVM");
			return this.syncJVMService.setSyncObject(bean);
		}

		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName)
			throws BeansException {
		return bean;
	}
}
