/*
 * Turns a JSON tree into a BroadcastMessage. It copies className, methodName and bmid as text,
 * then rebuilds one Type per "paramType" entry: plain class names are loaded through the default
 * class loader, and generic entries become nested BParameterType objects. Each "param" entry is
 * then decoded by the shared ObjectMapper into the Type at the same index, so the two arrays are
 * matched by position.
 */
package cn.cyvodex.syncjvm.serializ;

import cn.cyvodex.syncjvm.model.BParameterType;
import cn.cyvodex.syncjvm.model.BroadcastMessage;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;

public class BroadcaseMessageDeserializer extends JsonDeserializer<BroadcastMessage>{

	static final Logger logger = LoggerFactory.getLogger(BroadcaseMessageDeserializer.class);
	
	/**
	 * Shared by every call of deserialize to build JavaTypes and read parameter values.
	 */
	public static  final  ObjectMapper mapper=new ObjectMapper();
	@Override
	public BroadcastMessage deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
			JsonNode node = jp.getCodec().readTree(jp);
			BroadcastMessage msg =new BroadcastMessage();
			msg.setClassName(node.get("className").asText());
			msg.setMethodName(node.get("methodName").asText());
			msg.setBmid(node.get("bmid").asText());
			Iterator<JsonNode> it=node.get("paramType").iterator();
		
			ArrayList<Type> typeList= new ArrayList<>();
			while (it.hasNext()) {
				JsonNode subnode=it.next();
				// The check runs on the node's whole JSON text, so a bare class-name string never
				// matches, but any object containing that key does.
				if(subnode.toString().contains("actualTypeArguments")){
					//泛型参数类型，单独解析
					typeList.add(this.doActualTypeArguments(subnode));
				}else{
					try {
						typeList.add(ClassUtils.forName(subnode.asText(),ClassUtils.getDefaultClassLoader()));
					} catch (ClassNotFoundException e) {
						// One unknown class name fails the whole message.
						throw new IOException(e);
					}
				}
				
			}
			Object[] objParam= new Object[typeList.size()];
			for (int i = 0; i < typeList.size(); i++) {
				// Matches the value to the type by index. For example, paramType
				// ["java.lang.String"] and param ["a"] give objParam {"a"}.
				JsonNode paramNode=node.get("param").get(i);
				JavaType javaType= mapper.constructType(typeList.get(i));
				objParam[i]=mapper.readValue(paramNode, javaType);
			}
			
			msg.setParamType(typeList.toArray(new Type[typeList.size()]));
			msg.setParam(objParam);
		return  msg;
	}

	 
	/**
	 * 解析泛型参数类型
	 * @param node
	 * @return 解析出的参数化类型，类找不到时为 null
	 */
	private BParameterType doActualTypeArguments(JsonNode node){
		BParameterType  bParameterType= new BParameterType();
		try {
			// Uses Class.forName with this class's loader, not the default loader used at the top
			// level.
			bParameterType.setRawType(Class.forName(node.get("rawType").asText()));
			Iterator<JsonNode> it=node.get("actualTypeArguments").iterator();
			ArrayList<Type> typeList=new ArrayList<>();
			while (it.hasNext()) {
				JsonNode paramNode = it.next();
				if(paramNode.toString().contains("actualTypeArguments")){
					// Recursion covers nesting such as Map<String, List<Integer>>.
					typeList.add(this.doActualTypeArguments(paramNode)); //递归
				}else{
					typeList.add(Class.forName(paramNode.asText()));
				}
			}
			// Owner type is never read from the JSON.
			bParameterType.setOwnerType(null);
			bParameterType.setActualTypeArguments(typeList.toArray(new Type[typeList.size()]));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			// Any missing class at any depth yields null, which the caller adds to its type list
			// unchanged.
			return null;
		}
		return bParameterType;
	}
}
