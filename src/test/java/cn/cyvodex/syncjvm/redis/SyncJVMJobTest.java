/*
 * Integration tests against a running Redis. start boots the example context once and waits for
 * its subscriber, and each test gets the NoteBoard bean and clears it first. Broadcasts are
 * detected by counting Redis PUBLISH calls from INFO commandstats. Remote calls are simulated by
 * publishing with a hash different from the service's. Timeout and reconnection are provoked by
 * removing the registered target or by killing subscriber connections.
 */
package cn.cyvodex.syncjvm.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.cyvodex.syncjvm.SyncJVMService;
import cn.cyvodex.syncjvm.aop.SyncJVMAnnotationProcessor;
import cn.cyvodex.syncjvm.example.ExampleMain;
import cn.cyvodex.syncjvm.example.NoteBoard;
import cn.cyvodex.syncjvm.model.BroadcastMessage;
import cn.cyvodex.syncjvm.utils.Json;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import redis.clients.jedis.Jedis;

/**
 * 通过 exampleContext.xml (引入 syncjvmContext.xml) 和真实的 redis 测试各个功能
 */
public class SyncJVMJobTest {
	static ClassPathXmlApplicationContext context;
	static Jedis jedis;
	static SyncJVMService service;
	NoteBoard board;

	@BeforeClass
	public static void start() throws Exception {
		context = ExampleMain.start();
		// One pooled connection kept for the whole class and used for the INFO, PUBLISH and CLIENT
		// commands.
		jedis = context.getBean(IRedisPool.class).getResource();
		service = context.getBean(SyncJVMService.class);
	}

	@Before
	public void clear() {
		board = context.getBean(NoteBoard.class);
		// clear is itself a @SyncJVM method. Each test therefore starts with an empty board and
		// takes its publish baseline after this call.
		board.clear();
	}

	static long publishCount() {
		// commandstats holds a line such as cmdstat_publish:calls=12, and the group yields 12.
		// Before any PUBLISH the line is absent and 0 is returned.
		Matcher m = Pattern.compile("cmdstat_publish:calls=(\\d+)").matcher(jedis.info("commandstats"));
		return m.find() ? Long.parseLong(m.group(1)) : 0;
	}

	@Test
	public void syncMethodIsBroadcastAndReturnsOwnResult() {
		long published = publishCount();
		// add returns this JVM's list size, which is 1 after the clear, and exactly one more
		// PUBLISH is expected.
		assertEquals(1, board.add("a"));
		assertEquals(published + 1, publishCount());
		assertEquals(Arrays.asList("a"), board.getNotes());
	}

	@Test
	public void exceptionReachesCaller() {
		try {
			// Expects NoteBoard's IllegalArgumentException to reach the caller with its message
			// intact.
			board.add("");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("note is empty", e.getMessage());
		}
	}

	@Test
	public void plainMethodRunsDirectly() {
		long published = publishCount();
		board.addLocal("b");
		// Expects no PUBLISH for the unannotated addLocal.
		assertEquals(published, publishCount());
		assertEquals(Arrays.asList("b"), board.getNotes());
	}

	static void publishFromAnotherJVM(String className, String methodName, String note) {
		BroadcastMessage msg = new BroadcastMessage();
		msg.setBmid("remote");
		msg.setClassName(className);
		msg.setMethodName(methodName);
		msg.setParam(new Object[] { note });
		msg.setParamType(new Type[] { String.class });
		// The prefix differs from service.hashCode(), so the message does not carry this service's
		// own hash.
		jedis.publish(ExampleMain.CHANNEL, (service.hashCode() + 1) + "-" + Json.toJson(msg));
	}

	@Test
	public void messageFromAnotherJVMRunsHere() throws Exception {
		publishFromAnotherJVM("x.Missing", "add", "missing");
		publishFromAnotherJVM(NoteBoard.class.getName(), "addLocal", "plain");
		publishFromAnotherJVM(NoteBoard.class.getName(), "add", "remote");
		// The unknown class and addLocal are published first. Waiting until any note appears, for
		// at most 100 × 20 ms = 2 s, and then expecting only "remote" checks that neither of them
		// added a note.
		for (int i = 0; i < 100 && board.getNotes().isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertEquals(Arrays.asList("remote"), board.getNotes());
	}

	@Test
	public void noAnswerTimesOut() {
		// With NoteBoard's entry removed from syncObjectMaps, add is expected to fail with the
		// timeout message. finally restores the entry for later tests.
		Object target = SyncJVMServiceImpl.syncObjectMaps.remove(NoteBoard.class.getName());
		try {
			board.add("late");
			fail();
		} catch (RuntimeException e) {
			assertEquals("SyncJVM Invoke Timeout! ", e.getMessage());
		} finally {
			SyncJVMServiceImpl.syncObjectMaps.put(NoteBoard.class.getName(), target);
		}
	}

	@Test
	public void resubscribesAfterConnectionDrops() throws Exception {
		// CLIENT LIST gives one line per connection. Those whose last command was subscribe are
		// killed by their addr field, which the regex extracts.
		for (String client : jedis.clientList().split("\n")) {
			if (client.contains("cmd=subscribe")) {
				jedis.clientKill(client.replaceAll(".* addr=(\\S+).*", "$1"));
			}
		}
		// Waits up to 250 × 20 ms = 5 s for a subscriber to reappear. A synchronised add must then
		// still return 1.
		for (int i = 0; i < 250 && ExampleMain.subscribers(jedis) == 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(1, board.add("again"));
	}

	@Test
	public void answersForProxyAndMethods() throws Exception {
		// The container's board is expected to count as a proxy, but a plain new NoteBoard() is
		// not. Method checks follow the @SyncJVM annotation, and maybeSyncJVMMethod takes only a
		// name.
		assertTrue(service.isSyncJvmProxyObject(board));
		assertFalse(service.isSyncJvmProxyObject(new NoteBoard()));
		assertTrue(service.isSyncJvmMethod(NoteBoard.class.getMethod("add", String.class)));
		assertFalse(service.isSyncJvmMethod(NoteBoard.class.getMethod("addLocal", String.class)));
		assertTrue(service.maybeSyncJVMMethod("clear"));
		assertFalse(service.maybeSyncJVMMethod("addLocal"));
		// Passing an already processed bean through postProcessBeforeInitialization is expected to
		// return the same object.
		assertSame(board, context.getBean(SyncJVMAnnotationProcessor.class).postProcessBeforeInitialization(board, "again"));
	}
}
