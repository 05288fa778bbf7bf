package cn.cyvodex.syncjvm;

/**
 * 发布消息, 监听消息 
 *
 */
public interface IPublisher {
	/**
	 * 广播一条消息
	 * @param pubsub
	 * @param message 消息内容
	 */
	public void publish(IPubListener pubsub, String message);
	
	/**
	 * 订阅消息
	 * @param pubsub
	 */
	void listen(IPubListener pubsub);
}
