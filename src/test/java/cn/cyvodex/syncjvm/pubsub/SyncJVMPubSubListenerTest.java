/*
 * Checks that SyncJVMPubSubListener strips the hash prefix and flags a message as its own only
 * when the prefix equals the listener's hashCode, for both positive and negative hashes.
 */
package cn.cyvodex.syncjvm.pubsub;

import static org.junit.Assert.assertEquals;

import cn.cyvodex.syncjvm.IPubListener;

import org.junit.Test;

public class SyncJVMPubSubListenerTest {
	String received;
	boolean mine;
	int hash;

	@Test
	public void tellsOwnMessageFromAnotherJVMs() {
		IPubListener pubsub = new IPubListener() {
			public void subscribe(String msg, boolean isMySelf) {
				received = msg;
				mine = isMySelf;
			}

			// Reads the test's hash field, so each loop pass changes which prefix counts as its
			// own.
			public int hashCode() {
				return hash;
			}
		};
		SyncJVMPubSubListener listener = new SyncJVMPubSubListener();
		listener.setPubsub(pubsub);

		for (int h : new int[] { 42, -42 }) {
			hash = h;
			// The payload itself contains "-1", which shows that only the first dash after index 0
			// splits the message.
			listener.onMessage("syncjvm:x", h + "-{\"a\":\"-1\"}");
			assertEquals("{\"a\":\"-1\"}", received);
			assertEquals(true, mine);
			// Flipping the sign, for example 42 to -42, makes the prefix differ.
			listener.onMessage("syncjvm:x", -h + "-{}");
			assertEquals("{}", received);
			assertEquals(false, mine);
		}
	}
}
