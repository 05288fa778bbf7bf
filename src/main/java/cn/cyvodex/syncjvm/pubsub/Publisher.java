/*
 * Carries sync messages over Redis pub/sub: publish sends on a channel derived from the listener's
 * class, and listen subscribes that listener on a background thread, re-subscribing after the
 * connection drops. Both borrow a Jedis connection through execute, which gives it back to the
 * pool, or discards it as broken on a connection error.
 */
package cn.cyvodex.syncjvm.pubsub;

import cn.cyvodex.syncjvm.IPubListener;
import cn.cyvodex.syncjvm.IPublisher;
import cn.cyvodex.syncjvm.redis.IRedisPool;

import org.springframework.beans.factory.annotation.Autowired;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * redis pubsub mode
 *
 */
public class Publisher implements IPublisher {
	@Autowired IRedisPool redisPool;
	final static String CHANNEL_PREFIX = "syncjvm:";
	final static long RESUBSCRIBE_WAIT_TIME = 1000L;
	
	@Override
	public void publish(final IPubListener pubsub, final String message) {
		execute(new invokeMethod() {
			
			@Override
			public void invoke(Jedis jedis) {
				String channel = getChannelName(pubsub);
				// The payload is the listener's hashCode, a dash, then the message, e.g.
				// 12345-{...}.
				jedis.publish(channel, pubsub.hashCode() + "-" + message);
			}
		});
	}

	static String getChannelName(IPubListener pubsub) {
		// Simple class name only, e.g. SyncJVMServiceImpl gives syncjvm:SyncJVMServiceImpl, so
		// same-named listener classes share one channel.
		return CHANNEL_PREFIX + pubsub.getClass().getSimpleName();
	}

	@Override
	public void listen(final IPubListener pubsub) {
		new Thread(new Runnable() {
			public void run() {
				execute(new invokeMethod() {
					@Override
					public void invoke(Jedis jedis) {
						SyncJVMPubSubListener syncListener = new SyncJVMPubSubListener();
						syncListener.setPubsub(pubsub);

						String channelName = getChannelName(pubsub);
						// subscribe blocks this thread until the subscription ends or the
						// connection fails.
						jedis.subscribe(syncListener, channelName);
					}
				});
				// 订阅连接断开后, 稍等重新订阅
				try {
					Thread.sleep(RESUBSCRIBE_WAIT_TIME);
				} catch (InterruptedException e) {
					return;
				}
				// Starts a fresh thread and lets this one finish; an interrupt during the sleep
				// stops re-subscribing for good.
				listen(pubsub);
			}
		}).start();
	}
	
	public void execute(invokeMethod method) {
		Jedis jedis = null;
		try {
			jedis = redisPool.getResource();
			method.invoke(jedis);
		} catch (JedisConnectionException e) {
			e.printStackTrace();
			// 断开的连接不能再回到连接池
			this.redisPool.returnBrokenResource(jedis);
			// Cleared so the finally block does not also hand the broken connection back to the
			// pool.
			jedis = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (jedis != null) {
				this.redisPool.returnResource(jedis);
			}
		}
	}
	
	interface invokeMethod {
		void invoke(Jedis jedis);
	}
}
