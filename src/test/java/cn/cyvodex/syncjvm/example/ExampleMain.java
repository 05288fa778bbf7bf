/*
 * Runs a two-process demo. start loads the Spring context and blocks until this JVM's Redis
 * subscription is counted on the channel. main then either makes the "call" sequence or waits for
 * Enter, and finally prints this JVM's notes. add and clear are annotated @SyncJVM while addLocal
 * is not, so the two JVMs' printed notes show which calls crossed over.
 */
package cn.cyvodex.syncjvm.example;

import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import redis.clients.jedis.Jedis;

/**
 * 示例: 先在一个终端运行 wait, 再在另一个终端运行 call, 然后在第一个终端按回车
 *
 */
public class ExampleMain {
	public static final String CHANNEL = "syncjvm:SyncJVMServiceImpl";

	public static void main(String[] args) throws Exception {
		ClassPathXmlApplicationContext context = start();
		NoteBoard board = context.getBean(NoteBoard.class);
		if (args.length > 0 && "call".equals(args[0])) {
			board.clear();
			System.out.println("clear() -> done");
			System.out.println("add(\"hello\") -> " + board.add("hello"));
			try {
				// NoteBoard.add rejects an empty note, so the exception is printed instead of a
				// count.
				board.add("");
			} catch (IllegalArgumentException e) {
				System.out.println("add(\"\") -> " + e);
			}
			board.addLocal("only here");
			System.out.println("addLocal(\"only here\") -> done");
		} else {
			System.out.println("subscribed, press Enter to print the notes");
			System.in.read();
		}
		System.out.println("notes: " + board.getNotes());
		// exit ends the process even if other threads are still running.
		System.exit(0);
	}

	/**
	 * 启动spring, 并等待本JVM的订阅生效
	 */
	public static ClassPathXmlApplicationContext start() throws InterruptedException {
		Jedis jedis = new Jedis(System.getProperty("syncjvm.redis.host", "localhost"),
				Integer.getInteger("syncjvm.redis.port", 6379));
		// The count is read before the context starts, so the loop waits for it to grow. With no
		// other subscribers, before is 0 and the loop ends once this JVM's subscriber registers;
		// it polls every 20 ms with no time limit.
		long before = subscribers(jedis);
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("exampleContext.xml");
		while (subscribers(jedis) <= before) {
			Thread.sleep(20);
		}
		jedis.close();
		return context;
	}

	public static long subscribers(Jedis jedis) {
		Map<String, String> counts = jedis.pubsubNumSub(CHANNEL);
		// pubsubNumSub returns each count as a string keyed by channel name.
		return Long.parseLong(counts.get(CHANNEL));
	}
}
