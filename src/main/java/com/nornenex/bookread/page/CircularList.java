package com.nornenex.bookread.page;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 环形链表类，继承自LinkedList，实现了循环访问功能
 * 
 * @param <E>
 *            列表元素类型
 */
public class CircularList<E> extends LinkedList<E> {
	// 头部指针位置
	private int head = 0;

	// 列表容量
	private int capacity;

	/**
	 * 构造函数
	 * 
	 * @param capacity
	 *            列表容量
	 */
	public CircularList(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * 将索引值包装在有效范围内
	 * 
	 * @param index
	 *            原始索引
	 * @return 包装后的索引
	 */
	private int wrap(int index) {
		// Adds size() to a negative index, then reduces modulo capacity. With capacity 3 and size
		// 3, wrap(-1) is 2 and wrap(4) is 1.
		if (index < 0) {
			index = size() + index;
		}
		return index % capacity;
	}

	/**
	 * 获取当前元素
	 * 
	 * @return 当前元素，如果索引超出范围则返回null
	 */
	public E current() {
		int index = wrap(head);
		// Returns null when the slot lies past the filled size. next() and prev() call get()
		// directly, so they throw instead.
		return index < size() ? get(index) : null;
	}

	public int getHeadIndex() {
		return head;
	}

	/**
	 * 获取下一个元素
	 * 
	 * @return 下一个元素
	 */
	public E next() {
		return get(wrap(head + 1));
	}

	/**
	 * 获取上一个元素
	 * 
	 * @return 上一个元素
	 */
	public E prev() {
		return get(wrap(head - 1));
	}

	/**
	 * 移动到下一个位置
	 */
	public void moveNext() {
		head = wrap(head + 1);
	}

	/**
	 * 移动到上一个位置
	 */
	public void movePrev() {
		head = wrap(head - 1);
	}

	/**
	 * 获取从头部开始到其他所有元素
	 * 
	 * @return 元素列表
	 */
	public List<E> nextAll() {
		ArrayList<E> elements = new ArrayList();
		// Returns size() - 1 elements in forward order, starting after the head and excluding it.
		for (int i = 1; i < size(); i++) {
			elements.add(get(wrap(head + i)));
		}
		return elements;

	}

	/**
	 * 获取从头部开始到其他所有元素（反向）
	 * 
	 * @return 元素列表
	 */
	public List<E> prevAll() {
		ArrayList<E> elements = new ArrayList();
		for (int i = 1; i < size(); i++) {
			elements.add(get(wrap(head - i)));
		}
		return elements;
	}

	public void setHead(int head) {
		// Stores the value as given, without wrap().
		this.head = head;
	}

}
