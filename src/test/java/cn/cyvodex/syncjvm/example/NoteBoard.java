/*
 * Per-JVM list of notes used by the example and the tests. add and clear carry @SyncJVM, while
 * addLocal and getNotes do not. The CopyOnWriteArrayList lets listener threads and callers use it
 * concurrently.
 */
package cn.cyvodex.syncjvm.example;

import cn.cyvodex.syncjvm.annotation.SyncJVM;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 示例: 每个JVM各有一份的留言板, @SyncJVM 方法在所有JVM上执行
 *
 */
@SyncJVM
public class NoteBoard {
	private List<String> notes = new CopyOnWriteArrayList<String>();

	/**
	 * 添加一条留言, 返回本JVM的留言数
	 * @param note 不能为空
	 * @return
	 */
	@SyncJVM
	public int add(String note) {
		// Null or empty notes throw before the list is touched, so a rejected call leaves the
		// notes unchanged.
		if (note == null || note.isEmpty()) {
			throw new IllegalArgumentException("note is empty");
		}
		notes.add(note);
		return notes.size();
	}

	@SyncJVM
	public void clear() {
		notes.clear();
	}

	/**
	 * 不同步: 只加在本JVM
	 * @param note
	 */
	public void addLocal(String note) {
		notes.add(note);
	}

	public List<String> getNotes() {
		// Returns the live list, so callers see later changes.
		return notes;
	}
}
