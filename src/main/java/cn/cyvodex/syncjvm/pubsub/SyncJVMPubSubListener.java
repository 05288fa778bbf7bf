/*
 * Splits each Redis message of the form publisherHash-payload and hands the payload to the
 * IPubListener. The message is flagged true when the hash equals that listener's own hashCode.
 */
package cn.cyvodex.syncjvm.pubsub;

import cn.cyvodex.syncjvm.IPubListener;

import redis.clients.jedis.JedisPubSub;

/**
 * redis 订阅者, 收到消息("发布者hashCode-内容")后交给IPubListener处理
 *
 */
public class SyncJVMPubSubListener extends JedisPubSub {
	IPubListener pubsub;

	@Override
	public void onMessage(String channel, String message) {
		// hashCode 可能为负数, 从第二个字符开始找分隔符
		int split = message.indexOf('-', 1);
		// For example, "-42-{}" finds the dash at index 3, which gives hash "-42" and payload
		// "{}". With no dash after index 0, split is -1 and substring throws.
		String hash = message.substring(0, split);
		pubsub.subscribe(message.substring(split + 1), hash.equals(String.valueOf(pubsub.hashCode())));
	}

	public void setPubsub(IPubListener pubsub) {
		this.pubsub = pubsub;
	}
}
