package cn.cyvodex.syncjvm.model;

/**
 * 标记同步方法的返回值为null
 *
 */
public class VoidResult {

}
