/*
 * Jedis connection pool for one host and port, also typed as IRedisPool.
 */
package cn.cyvodex.syncjvm.redis;

import redis.clients.jedis.JedisPool;

/**
 * redis 连接池(jedis)
 *
 */
public class RedisPool extends JedisPool implements IRedisPool {
	public RedisPool(String host, int port) {
		super(host, port);
	}
}
