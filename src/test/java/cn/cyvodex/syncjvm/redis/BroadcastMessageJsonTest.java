/*
 * Round-trips BroadcastMessage through Json.toJson and SyncJVMServiceImpl.JsonMapper. It checks
 * that primitive, String and array parameter types survive, and that a JSON description of a
 * parameterized type yields list elements of the real class.
 */
package cn.cyvodex.syncjvm.redis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.cyvodex.syncjvm.model.BroadcastMessage;
import cn.cyvodex.syncjvm.utils.Json;

import java.lang.reflect.Type;
import java.util.List;

import org.junit.Test;

public class BroadcastMessageJsonTest {
	/**
	 * Public static with public fields, so Jackson can create and fill it from JSON.
	 */
	public static class Line {
		public int from;
		public int to;
	}

	@Test
	public void readsBackWhatIsWritten() throws Exception {
		BroadcastMessage msg = new BroadcastMessage();
		msg.setBmid("id-1");
		msg.setClassName("x.Board");
		msg.setMethodName("draw");
		msg.setParam(new Object[] { 7, "pen", new String[] { "a", "b" } });
		msg.setParamType(new Type[] { int.class, String.class, String[].class });

		BroadcastMessage read = SyncJVMServiceImpl.JsonMapper.readValue(Json.toJson(msg), BroadcastMessage.class);

		assertEquals("id-1", read.getBmid());
		assertEquals("x.Board", read.getClassName());
		assertEquals("draw", read.getMethodName());
		// getParamClassTypes maps the read types back to Classes, which checks that int, String
		// and String[] were written and read as types.
		assertArrayEquals(new Class[] { int.class, String.class, String[].class }, read.getParamClassTypes());
		assertEquals(7, read.getParam()[0]);
		assertEquals("pen", read.getParam()[1]);
		// The cast succeeds only if the reader built a String[] from the declared type rather than
		// a generic list.
		assertArrayEquals(new String[] { "a", "b" }, (String[]) read.getParam()[2]);
	}

	@Test
	public void readsParameterizedTypeWithRealElements() throws Exception {
		// paramType is written by hand with BParameterType's property names: rawType
		// java.util.List with the nested Line class as its one type argument.
		String json = "{\"bmid\":\"id-2\",\"className\":\"x.Board\",\"methodName\":\"drawAll\","
				+ "\"paramType\":[{\"rawType\":\"java.util.List\",\"actualTypeArguments\":[\"" + Line.class.getName() + "\"]}],"
				+ "\"param\":[[{\"from\":1,\"to\":2}]]}";

		BroadcastMessage read = SyncJVMServiceImpl.JsonMapper.readValue(json, BroadcastMessage.class);

		assertArrayEquals(new Class[] { List.class }, read.getParamClassTypes());
		// A ClassCastException here would mean the element was left as a map instead of being read
		// as Line.
		Line line = ((List<Line>) read.getParam()[0]).get(0);
		assertEquals(2, line.to);
	}
}
