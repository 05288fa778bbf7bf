/*
 * Keeps JVMs in step by replaying calls to @SyncJVM methods on each one through Redis pub/sub.
 * setSyncObject registers a bean by class name, caches its marked methods and wraps it in a proxy;
 * invoke serializes a marked call with a random id, publishes it and polls for the result.
 * subscribe, fed by the listener started in init, runs each message on the registered bean and,
 * for this JVM's own messages only, stores the outcome under that id. All maps and caches are
 * static and shared.
 */
package cn.cyvodex.syncjvm.redis;

import cn.cyvodex.syncjvm.IPublisher;
import cn.cyvodex.syncjvm.SyncJVMService;
import cn.cyvodex.syncjvm.annotation.SyncJVM;
import cn.cyvodex.syncjvm.aop.SyncJVMMethodInterceptor;
import cn.cyvodex.syncjvm.model.BroadcastMessage;
import cn.cyvodex.syncjvm.model.VoidResult;
import cn.cyvodex.syncjvm.serializ.BroadcaseMessageDeserializer;
import cn.cyvodex.syncjvm.utils.Json;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.aopalliance.intercept.MethodInvocation;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactoryBean;
import org.springframework.aop.framework.adapter.AdvisorAdapterRegistry;
import org.springframework.aop.framework.adapter.GlobalAdvisorAdapterRegistry;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.DigestUtils;

/**
 * 多个JVM订阅redis中的pub/sub实现同步
 * 
 * 
 */
public class SyncJVMServiceImpl implements SyncJVMService {
	static Logger logger = LoggerFactory.getLogger(SyncJVMServiceImpl.class);
	@Autowired
	SyncJVMMethodInterceptor syncJVMMethodInterceptor;
	private final AdvisorAdapterRegistry advisorAdapterRegistry = GlobalAdvisorAdapterRegistry.getInstance();

	static final long INVOKE_TIMEOUT = 3000L;
	static final long WAITE_RESULT_TIME = 5L; // 每次获取结果的等待时间
	/**
	 * Target beans keyed by fully qualified class name; registering a second bean of the same
	 * class replaces the first.
	 */
	static Map<String, Object> syncObjectMaps = new ConcurrentHashMap<String, Object>();
	/**
	 * Outcomes keyed by bmid: the return value, a VoidResult for null, or an
	 * InvocationTargetException; futureGet removes each entry it reads.
	 */
	static Map<String, Object> futureResultMaps = new ConcurrentHashMap<String, Object>();

	/**
	 * Names only, so overloads share one entry; used for the quick check in maybeSyncJVMMethod.
	 */
	static Set<String> cacheSyncMethodName = ConcurrentHashMap.newKeySet();
	static Set<Method> cacheSyncMethod = ConcurrentHashMap.newKeySet();

	static ObjectMapper JsonMapper = new ObjectMapper();
	static {
		SimpleModule module = new SimpleModule("BroadcastMessage", new Version(1, 0, 0, null));
		module.addDeserializer(BroadcastMessage.class, new BroadcaseMessageDeserializer());
		JsonMapper.registerModule(module);
	}

	@PostConstruct
	public void init() {
		// Runs after injection, so publisher is set; listen returns at once.
		publisher.listen(this);
	}

	@Override
	public void subscribe(String message, boolean isMySelf) {
		logger.debug("subscribe:{}, myself:{}", message, isMySelf);
		BroadcastMessage syncData = null;
		try {
			syncData = JsonMapper.readValue(message, BroadcastMessage.class);

			Class[] classType = syncData.getParamClassTypes();

			Object realObject = syncObjectMaps.get(syncData.getClassName());
			// No bean of that class name is registered here, so nothing is stored and a caller in
			// this JVM times out in futureGet.
			if (realObject == null) {
				logger.warn(
								"This sync msg will be lost (post by [{}].[{}]), maybe system has not start completed or no this class.method in this system. abort..",
								syncData.getClassName(), syncData.getMethodName());
				return;
			}

			Method method = realObject.getClass().getMethod(syncData.getMethodName(), classType);
			// A message naming an existing but unmarked method is dropped instead of run.
			if (!isSyncJvmMethod(method)) {
				logger.warn("This sync msg will be ignored, [{}].[{}] is not a SyncJVM method. abort..",
						syncData.getClassName(), syncData.getMethodName());
				return;
			}
			
			Object result = method.invoke(realObject, syncData.getParam());
			if (isMySelf) {
				// Only the originating JVM records a result; VoidResult stands in for null because
				// ConcurrentHashMap rejects null values.
				futureResultMaps.put(syncData.getBmid(), result == null ? new VoidResult() : result);
			}
		} catch (InvocationTargetException e) {
			if (isMySelf) {
				// The target threw; stored whole so futureGet rethrows the original exception.
				futureResultMaps.put(syncData.getBmid(), e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
			if (isMySelf && syncData != null) {
				// Wrapped so futureGet unwraps it the same way; if parsing failed there is no bmid
				// to store under.
				futureResultMaps.put(syncData.getBmid(), new InvocationTargetException(e));
			}
		}
	}

	/**
	 * 存储需要同步调用, 并返回其代理实例 return: 代理实例一旦调用， 就执行对应类中的这个方法, 并分布式通知其他jvm上的class发生同样操作,
	 * 保证分布式系统的数据一致性
	 */
	@Override
	public Object setSyncObject(Object source) {
		// class name is key
		syncObjectMaps.put(source.getClass().getName(), source);

		Class<?> clazz = source.getClass();
		for (Method method : clazz.getMethods()) {
			if (method.getAnnotation(SyncJVM.class) != null) {
				System.err.println(clazz.getName() + "." + method.getName()
						+ ", use SyncJVM");
				cacheSyncMethodName.add(method.getName());
				cacheSyncMethod.add(method);
			}
		}

		return getProxyBean(source);
	}

	/**
	 * 广播该方法调用并等待本jvm的执行结果. 性能注意点: 每调用一次，redis网络通信请求一次,
	 * 
	 * @throws Throwable
	 */
	@Override
	public Object invoke(MethodInvocation methodInvo) throws Throwable {
		/**
		 * 将该方法通过redis pub/sub模式广播...
		 */
		BroadcastMessage syncData = new BroadcastMessage();
		// Random id that pairs this call with the result subscribe stores for it.
		syncData.setBmid(UUID.randomUUID().toString());
		syncData.setClassName(methodInvo.getThis().getClass().getName());
		syncData.setMethodName(methodInvo.getMethod().getName());
		syncData.setParam(methodInvo.getArguments());
		syncData.setParamType(methodInvo.getMethod().getParameterTypes());

		String msg = Json.toJson(syncData);

		logger.debug("Broadcase:" + msg);

		this.publisher.publish(this, msg);
		/**
		 * 等待结果(阻塞)
		 */
		logger.debug("waitResult->[{}], className[{}]", syncData.getBmid(), syncData.getClassName());
		// Blocks the caller until this JVM's own subscriber receives and runs the message.
		return futureGet(syncData.getBmid());
	}

	@Autowired
	IPublisher publisher;

	/**
	 * 获取结果
	 * 
	 * @param bmid 广播一致性id
	 * @return
	 * @throws Throwable 执行时发生异常,则抛出
	 */
	Object futureGet(String bmid) throws Throwable {
		// Sleeps 5 ms before each check while counting 0, 5, ... 3000, so up to 601 checks and
		// about 3005 ms of sleep before the timeout exception.
		int waitedTime = 0;
		do {
			try {
				Thread.sleep(WAITE_RESULT_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw new RuntimeException("SyncJVM Future GET Waitting ERROR");
			}

			if (futureResultMaps.containsKey(bmid)) {
				Object result = futureResultMaps.remove(bmid);
				/**
				 * 处理调用结果, 返回值或异常
				 */
				if (result instanceof InvocationTargetException) {
					// Throws the exception the target method itself raised, or the wrapped local
					// failure.
					throw ((InvocationTargetException) result)
							.getTargetException();
				} else if (result instanceof VoidResult) {
					return null;
				} else {
					return result;
				}
			}

			waitedTime += WAITE_RESULT_TIME;
		} while (waitedTime <= INVOKE_TIMEOUT);

		logger.debug("SyncJVM Invoke Timeout! invokeId[{}]", bmid);
		throw new RuntimeException("SyncJVM Invoke Timeout! ");
	}

	@Override
	public Object getProxyBean(Object bean) {
		ProxyFactoryBean proxy = new ProxyFactoryBean();

		try {
			proxy.setProxyInterfaces(bean.getClass().getInterfaces());
			proxy.setProxyTargetClass(true);
			proxy.setTargetClass(bean.getClass());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		proxy.setTarget(bean);
		// wrap turns the interceptor into an advisor matching every method, so the interceptor
		// must filter non-sync calls itself.
		proxy.addAdvisor(advisorAdapterRegistry.wrap(syncJVMMethodInterceptor));
		return proxy.getObject();
	}

	@Override
	public boolean maybeSyncJVMMethod(String syncJVMMethodName) {
		// Name-only test, so it is also true for an unmarked overload of a marked method.
		return cacheSyncMethodName.contains(syncJVMMethodName);
	}

	@Override
	public boolean isSyncJvmMethod(Method method) {
		return cacheSyncMethod.contains(method);
	}

	String shortMethodFullName(Method method) {
		return DigestUtils.md5DigestAsHex(method.toGenericString().getBytes());
	}

	@Override
	public boolean isSyncJvmProxyObject(Object bean) {
		if (AopUtils.isAopProxy(bean)) {
			// True only for an AOP proxy whose target class name is registered.
			return syncObjectMaps.containsKey(AopUtils.getTargetClass(bean)
					.getName());
		}

		return false;
	}
}
