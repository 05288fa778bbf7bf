package cn.cyvodex.syncjvm;

/**
 * 自定义订阅发布管理者(在n台系统中), 收到消息后处理
 *
 */
public interface IPubListener {
	/**
	 * 处理一条信息
	 * @param msg
	 * @param isMySelf
	 */
	public void subscribe(String msg, boolean isMySelf);
}
