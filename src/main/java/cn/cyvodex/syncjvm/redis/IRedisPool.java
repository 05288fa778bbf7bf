/*
 * Jedis connection pool: borrow, give back healthy or broken connections, shut down.
 */
package cn.cyvodex.syncjvm.redis;

import redis.clients.jedis.Jedis;

public  interface  IRedisPool {
	public  Jedis getResource();
	public   void returnBrokenResource(Jedis jedis);
	public   void returnResource(Jedis jedis);
	public void destroy();
}
