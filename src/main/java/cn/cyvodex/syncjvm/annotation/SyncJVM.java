package cn.cyvodex.syncjvm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于类或方法的注解. 标识这些需要在JVM之间在同步一致性.当调用某个方法时,将这个操作通过redis pub/sub
 * 广播给所有订阅的JVM(包括本JVM)进行同步操作.<br>
 * 如果SyncJVM标识的方法有返回值, 则只有本次调用的返回值有效(其他系统redis层面分发的操作, 其返回值都不会返回)
 *
 *
 */
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface SyncJVM {
}
